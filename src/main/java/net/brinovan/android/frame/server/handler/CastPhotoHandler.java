/*
 * Casts one photo to the frame: the id comes from the last path segment, the playlist selects it
 * using per-request display data, the frame gets a random transition and the frame activity is
 * started if needed. The reply is the same thumbnail listing that ThumbListHandler produces.
 */
package net.brinovan.android.frame.server.handler;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.brinovan.android.frame.Data;
import net.brinovan.android.frame.gfx.gl.ShaderLoader;
import net.brinovan.android.frame.server.ActiveFrame;
import net.brinovan.android.frame.server.FrameServer;
import net.brinovan.httpd.HttpRequest;
import net.brinovan.httpd.HttpRequestHandler;
import net.brinovan.httpd.HttpResponse;

public class CastPhotoHandler implements HttpRequestHandler {

	private FrameServer server;
	private ActiveFrame frame;

	public CastPhotoHandler(FrameServer server, ActiveFrame frame) {
		this.server = server;
		this.frame = frame;
	}

	@Override
	public HttpResponse handle(HttpRequest request) throws IOException {
		try {
			// For "/api/cast/17" the last slash is at index 9, so "17" is parsed; a trailing slash
			// leaves an empty string and a NumberFormatException.
			long id = Long.parseLong(request.path.substring(request.path.lastIndexOf("/") + 1));
			// A false result from select is turned into FileNotFoundException, so an unknown id
			// fails the request instead of leaving the previous photo showing silently.
			if (!frame.playlist.select(id, getData(request)))
				throw new FileNotFoundException("Photo not found");
			frame.data.setTransition(ShaderLoader.getRandomTransition());
			server.getService().startFrameActivityIfNotRunning();
		} catch (Exception e) {
			throw new IOException("Cast failed", e);
		}
		return new ThumbListHandler(frame).handle(request);
	}

	/**
	 * Layers the frame's stored data, then the server's LAN address, then the query string, so
	 * query values win over stored ones before sanitise runs.
	 */
	protected Data getData(HttpRequest request) {
		Data data = new Data();
		data.putAll(frame.data);
		data.setLanAddress(request.server.getLanAddress());
		data.putAll(request.getQuery());
		data.sanitise();
		return data;
	}
}
