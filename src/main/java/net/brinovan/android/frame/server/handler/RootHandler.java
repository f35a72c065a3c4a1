/*
 * Routes every HTTP request by path to a handler. The ActiveFrame is looked up from the
 * "frameGroup" query parameter before routing, so each frame-specific handler works on that
 * frame's playlist and data. A fresh handler is created per request. Paths that match no route
 * fall through to static files under "/webroot" on the classpath, and a trailing slash maps to
 * index.html.
 */
package net.brinovan.android.frame.server.handler;

import net.brinovan.android.frame.server.ActiveFrame;
import net.brinovan.android.frame.server.FrameServer;
import net.brinovan.android.frame.server.handler.response.SystemCommandResponse;
import net.brinovan.httpd.Headers;
import net.brinovan.httpd.HttpRequest;
import net.brinovan.httpd.HttpRequestHandler;
import net.brinovan.httpd.HttpResponse;
import net.brinovan.httpd.handler.ClassPathRequestHandler;
import net.brinovan.httpd.handler.FileRequestHandler;
import net.brinovan.httpd.response.TempRedirectResponse;

public class RootHandler implements HttpRequestHandler {

	private FrameServer server;

	public RootHandler(FrameServer server) {
		this.server = server;
	}

	@Override
	public HttpResponse handle(HttpRequest request) throws Exception {
		// The lookup runs for every request, including routes that never use the frame.
		String frameId = request.getQuery().get("frameGroup");
		ActiveFrame frame = server.getFrameState().getFrame(frameId);
		
		// The root redirects to "/admin/", which comes back and is served as "/admin/index.html"
		// by the classpath fallback.
		if (request.path.equals("/"))
			return new TempRedirectResponse("/admin/");

		// Most routes use prefix matching and are tested in order, so "/api/data" also matches
		// "/api/dataX". A new route must not share a prefix with an earlier one.
		if (request.path.startsWith("/api/upload"))
			return new UploadHandler(server, frame).handle(request);

		if (request.path.startsWith("/api/thumbs"))
			return new ThumbListHandler(frame).handle(request);

		if (request.path.startsWith("/api/data"))
			return new DataHandler(frame, server).handle(request);
		
		if (request.path.startsWith("/api/cast/"))
			return new CastPhotoHandler(server, frame).handle(request);

		if (request.path.startsWith("/api/photo/"))
			return new ViewPhotoHandler(frame).handle(request);

		if (request.path.startsWith("/api/preview/"))
			return new ViewPreviewHandler(frame).handle(request);

		if (request.path.startsWith("/api/delete/"))
			return new DeletePhotoHandler(server, frame).handle(request);
		
		if (request.path.startsWith("/api/current"))
			return new CurrentPhotoHandler(server, frame).handle(request);

		if (request.path.startsWith("/api/progress"))
			return new ProgressPhotoHandler(server, frame).handle(request);

		if (request.path.startsWith("/api/next"))
			return new NextPhotoHandler(server, frame).handle(request);

		if (request.path.startsWith("/api/previous"))
			return new PreviousPhotoHandler(server, frame).handle(request);

		if (request.path.startsWith("/qr.png"))
			return new QrImageHandler(server).handle(request);

		// Photo files are served from the photo directory with a cache lifetime of 31536000
		// seconds, which is 365 days.
		if (request.path.startsWith("/photos/")) {
			Headers headers = new Headers();
			headers.put("Cache-Control", "max-age=31536000");
			return new FileRequestHandler("/photos/", server.getPhotoDir(), headers).handle(request);
		}

		// These two use exact matches, so any suffix falls through to the static files.
		if (request.path.equals("/api/logcat"))
			return new SystemCommandResponse("logcat -v time");

		if (request.path.equals("/api/screensaver"))
			return new SystemCommandResponse("settings get secure screensaver_components");

		// "/admin/" becomes "/admin/index.html" before the classpath lookup.
		if (request.path.endsWith("/"))
			request.path += "index.html";

		return new ClassPathRequestHandler("/", "/webroot").handle(request);
	}
}
