/*
 * Resolves a photo id from the last path segment to its file and redirects to
 * "/photos/<filename>", which RootHandler serves from the photo directory.
 */
package net.brinovan.android.frame.server.handler;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.brinovan.android.frame.server.ActiveFrame;
import net.brinovan.android.frame.server.PhotoMeta;
import net.brinovan.httpd.HttpRequest;
import net.brinovan.httpd.HttpRequestHandler;
import net.brinovan.httpd.HttpResponse;
import net.brinovan.httpd.response.TempRedirectResponse;

public class ViewPhotoHandler implements HttpRequestHandler {

	private ActiveFrame frame;

	public ViewPhotoHandler(ActiveFrame frame) {
		this.frame = frame;
	}

	@Override
	public HttpResponse handle(HttpRequest request) throws IOException {
		try {
			// "/api/photo/42" yields "42"; a non-numeric segment throws NumberFormatException,
			// which is reported as "View failed".
			long id = Long.parseLong(request.path.substring(request.path.lastIndexOf("/") + 1));
			PhotoMeta photo = frame.playlist.getPhoto(id);
			if (photo == null)
				throw new FileNotFoundException("Photo not found");
			// The redirect sends the client to the cached static route instead of streaming the
			// file here.
			return new TempRedirectResponse("/photos/" + photo.filename);
		} catch (Exception e) {
			throw new IOException("View failed", e);
		}
	}
}
