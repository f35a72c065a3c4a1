/*
 * Advances the playlist with a random transition and no transitionPeriod override, then answers
 * like CurrentPhotoHandler.
 */
package net.brinovan.android.frame.server.handler;

import java.io.IOException;

import net.brinovan.android.frame.gfx.gl.ShaderLoader;
import net.brinovan.android.frame.server.ActiveFrame;
import net.brinovan.android.frame.server.FrameServer;
import net.brinovan.httpd.HttpRequest;
import net.brinovan.httpd.HttpResponse;

public class ProgressPhotoHandler extends CurrentPhotoHandler {

	public ProgressPhotoHandler(FrameServer server, ActiveFrame frame) {
		super(server, frame);
	}

	@Override
	public HttpResponse handle(HttpRequest request) throws IOException {
		frame.playlist.next(getData(request));
		// Runs before super.handle, which then uses this transition when no photo id is given and
		// the period has not yet elapsed.
		frame.data.setTransition(ShaderLoader.getRandomTransition());
		return super.handle(request);
	}
}
