/*
 * Steps forward on user request with a fixed "cube-left.glsl" transition, then hands off to
 * CurrentPhotoHandler for the reply.
 */
package net.brinovan.android.frame.server.handler;

import java.io.IOException;

import net.brinovan.android.frame.server.ActiveFrame;
import net.brinovan.android.frame.server.FrameServer;
import net.brinovan.httpd.HttpRequest;
import net.brinovan.httpd.HttpResponse;

public class NextPhotoHandler extends CurrentPhotoHandler {

	public NextPhotoHandler(FrameServer server, ActiveFrame frame) {
		super(server, frame);
	}

	@Override
	public HttpResponse handle(HttpRequest request) throws IOException {
		frame.playlist.next(getData(request));
		frame.data.setTransition("cube-left.glsl");
		// The interactive period is divided by 1000 as a float, so 1500 becomes "1.5". It goes
		// into the query so that the base handler's getData carries it into the reply data.
		float transition = frame.data.getInteractiveTransitionPeriod() / 1000f;
		request.getQuery().put("transitionPeriod", Float.toString(transition));
		return super.handle(request);
	}
}
