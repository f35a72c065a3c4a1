/*
 * Renders a 640x640 PNG with a QR code for the frame's LAN address and a localised caption on a
 * solid blue background. The address comes from the "lanAddress" query parameter, falling back to
 * the server's own address.
 */
package net.brinovan.android.frame.server.handler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.brinovan.android.frame.R;
import net.brinovan.android.frame.gfx.QrAndActionGenerator;
import net.brinovan.android.frame.server.FrameServer;
import net.brinovan.httpd.HttpRequest;
import net.brinovan.httpd.HttpRequestHandler;
import net.brinovan.httpd.HttpResponse;
import net.brinovan.httpd.response.ByteArrayResponse;

public class QrImageHandler implements HttpRequestHandler {

	private FrameServer server;

	public QrImageHandler(FrameServer server) {
		this.server = server;
	}

	@Override
	public HttpResponse handle(HttpRequest request) throws IOException {
		// Opaque black and white are set explicitly so that the QR modules contrast fully against
		// the blue card.
		QrAndActionGenerator qr = new QrAndActionGenerator(500, 600);
		qr.setBlack(0xff000000);
		qr.setWhite(0xffffffff);
		// The query lets a caller advertise a different address than the one the server reports.
		String addr = request.getQuery().get("lanAddress");
		if (addr == null)
			addr = server.getLanAddress();
		Bitmap bitmap = qr.generateBitmap(addr, server.getService().getString(R.string.qr_add_photos));

		Bitmap comboImage = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(comboImage);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xff3d94ff);
		canvas.drawRect(0, 0, 640, 640, paint);

		// The QR bitmap is placed at offset (70, 20) on the background; a null Paint draws it
		// unmodified.
		canvas.drawBitmap(bitmap, 70, 20, null);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		comboImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return new ByteArrayResponse(stream.toByteArray(), "image/png");
	}
}
