/*
 * Draws a full-frame help screen on black with a large QR code of the LAN address. A scanning
 * illustration sits in the bottom-right corner with a faded small copy of the same code on it.
 * Three centered lines of localized text run beneath the code, the middle one ending in the
 * address. All sizes derive from the frame size and the large code's drawn height, so the layout
 * scales with the display.
 */
package net.brinovan.android.frame.gfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;

import java.io.IOException;

import net.brinovan.android.frame.Data;
import net.brinovan.android.frame.R;
import net.brinovan.android.frame.client.ResourceBitmapLoader;

public class HelpGenerator {
  private final Context context;
  private final Paint bmpPaint;

  public HelpGenerator(Context context) {
    this.context = context;

    bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    bmpPaint.setAntiAlias(true);
    bmpPaint.setDither(true);
    bmpPaint.setFilterBitmap(true);
  }

  public Bitmap generateBitmap(Data info) throws IOException {
    String lanAddress = info.getLanAddress();
    int width = info.getFrameWidth();
    int height = info.getFrameHeight();

    final float outfraction = 0.4f;
    float qrsize = outfraction * Math.min(width, height);
    // Example for 1920x1080: qrsize is 432, so the code spans x 744 to 1176 and y 216 to 648. That
    // centers it horizontally, with its center at 40 percent of the height.
    float qrx = width * 0.5f - qrsize / 2, qry = height * outfraction - qrsize / 2;

    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    // A default Paint is opaque black, so this clears the whole bitmap to black before anything
    // else is drawn.
    canvas.drawRect(0, 0, width, height, new Paint());

    // The code is rendered at 256 pixels and then stretched into the destination square when
    // drawn.
    QrCodeGenerator qregen = new QrCodeGenerator(256, 256);
    Bitmap code = qregen.generateBitmap(lanAddress, BarcodeFormat.QR_CODE);
    Rect rsrc = new Rect(0, 0, code.getWidth(), code.getHeight());
    RectF rdst = new RectF(qrx, qry, qrx + qrsize, qry + qrsize);
    Paint cpaint = new Paint();
    cpaint.setAlpha(255);
    canvas.drawBitmap(code, rsrc, rdst, null);

    ResourceBitmapLoader bmpload = new ResourceBitmapLoader();
    Bitmap foot = bmpload.getBitmap("scan-qr.png");
    Rect fsrc = new Rect(0, 0, foot.getWidth(), foot.getHeight());
    float footscale = ((float)fsrc.width() / fsrc.height());
    // The illustration keeps its own aspect and is anchored to the bottom-right corner. It takes
    // 40 percent of the height on landscape frames and 25 percent otherwise.
    float maxfraction = (width > height) ? outfraction : 0.25f;
    RectF fdst = new RectF(width - maxfraction * height * footscale,
        height - maxfraction * height, width, height);
    canvas.drawBitmap(foot, fsrc, fdst, bmpPaint);

    // Small copy of the QR code placed inside the scan illustration
    float cfactor = 0.17f, csize = 0.21f;
    // The small copy's offsets and size are fractions of the illustration's drawn rectangle, so it
    // stays in place however large the illustration is scaled.
    float underx = fdst.left + fdst.width() * cfactor;
    float undery = fdst.top + fdst.height() * 0.14f;
    float undersize = csize * fdst.width();
    RectF unddst = new RectF(underx, undery, underx + undersize, undery + undersize);
    cpaint.setAlpha(192);
    canvas.drawBitmap(code, rsrc, unddst, cpaint);

    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(Color.WHITE);
    paint.setTextAlign(Paint.Align.CENTER);

    // Font sizes are fractions of the large code's side: 1/10, 1/13 and 1/15. For a 432-pixel code
    // the first size is 43, and its baseline sits 86 pixels below the code.
    int fontsize1 = (int)(rdst.height() / 10);
    paint.setTextSize(fontsize1);
    int x1 = width / 2;
    float y1 = rdst.bottom + fontsize1 * 2;
    // Integer division sets the shadow blur and offset, for example 4 and 2 for size 43.
    paint.setShadowLayer(fontsize1/10, fontsize1/20, fontsize1/20, 0xFF999999);
    canvas.drawText(context.getString(R.string.scan_help_1), x1, y1, paint);

    int fontsize2 = (int)(rdst.height() / 13);
    paint.setTextSize(fontsize2);
    int x2 = x1;
    float y2 = y1 + fontsize1 * 1.2f;
    paint.setShadowLayer(fontsize2/10, fontsize2/20, fontsize2/20, 0xFF999999);
    canvas.drawText(context.getString(R.string.scan_help_2) + " " + lanAddress, x2, y2, paint);

    int fontsize3 = (int)(rdst.height() / 15);
    paint.setColor(0xFFAAAAAA);
    paint.setTextSize(fontsize3);
    int x3 = x1;
    float y3 = y2 + fontsize2 * 1.7f;
    paint.setShadowLayer(fontsize3/10, fontsize3/20, fontsize3/20, 0xFF999999);
    canvas.drawText(context.getString(R.string.scan_help_3), x3, y3, paint);

    return bmp;
  }
}
