package net.brinovan.android.frame.server.handler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.brinovan.android.frame.server.ActiveFrame;
import net.brinovan.android.frame.server.FrameServer;
import net.brinovan.httpd.HttpRequest;
import net.brinovan.httpd.HttpRequestHandler;
import net.brinovan.httpd.HttpResponse;

/**
 * Takes one image file as the request body and stores it as ID.WIDTH.HEIGHT.jpg, with a preview
 * and a thumb where it is larger than those.
 */
public class UploadHandler implements HttpRequestHandler {

	private static final int PREVIEW_SIZE = 858;
	private static final int THUMB_SIZE = 352;

	private static long lastIdentity;

	private FrameServer server;
	private ActiveFrame frame;

	public UploadHandler(FrameServer server, ActiveFrame frame) {
		this.server = server;
		this.frame = frame;
	}

	@Override
	public HttpResponse handle(HttpRequest request) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeByteArray(request.body, 0, request.body.length);
		if (bitmap == null)
			throw new IOException("Upload is not an image");
		long id = newIdentity();
		try (FileOutputStream out = new FileOutputStream(getFile(id, bitmap))) {
			out.write(request.body);
		}
		writeScaled(id, bitmap, PREVIEW_SIZE);
		writeScaled(id, bitmap, THUMB_SIZE);
		frame.playlist.add(id);
		try {
			server.getService().getFrameChannel().requestProgramUpdate();
		} catch (Exception e) {
			throw new IOException("Upload failed", e);
		}
		return new ThumbListHandler(frame).handle(request);
	}

	private void writeScaled(long id, Bitmap bitmap, int size) throws IOException {
		float scale = size / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale >= 1)
			return;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
		try (FileOutputStream out = new FileOutputStream(getFile(id, scaled))) {
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private File getFile(long id, Bitmap bitmap) {
		return new File(server.getPhotoDir(), id + "." + bitmap.getWidth() + "." + bitmap.getHeight() + ".jpg");
	}

	/**
	 * The upload time in milliseconds, one later than the last where two come at once.
	 */
	private static synchronized long newIdentity() {
		lastIdentity = Math.max(lastIdentity + 1, System.currentTimeMillis());
		return lastIdentity;
	}
}
