/*
 * Renders a translucent dark card with a QR code of a URL near the top and one centered caption
 * below it. The QR square and its generator are fixed at construction from the width. The color
 * setters must be called before generateBitmap to affect the next image.
 */
package net.brinovan.android.frame.gfx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;

import com.google.zxing.BarcodeFormat;

public class QrAndActionGenerator {
  private final int width, height;
  private final Rect qrPos;
  private final QrCodeGenerator qrGen;
  private int white;

  public QrAndActionGenerator(int width, int height) {
    this.width = width;
    this.height = height;
    qrPos = new Rect();
    // Example for width 500: the margin is 50, so the code occupies 50 to 450 on both axes.
    int sidemargin = width / 10;
    qrPos.left = sidemargin;
    qrPos.right = width - sidemargin;
    qrPos.top = sidemargin;
    qrPos.bottom = qrPos.top + qrPos.width();
    // Text uses 0x99FFFFFF, while the QR light modules use 0x80FFFFFF.
    white = 0x99FFFFFF;
    qrGen = new QrCodeGenerator(qrPos.width(), qrPos.height());
    qrGen.setWhite(0x80FFFFFF);
    qrGen.setBlack(0x50000000);
  }

  /**
   * Sets both the QR light modules and the caption color, whereas setBlack changes only the QR
   * dark modules.
   */
  public void setWhite(int white) {
    qrGen.setWhite(white);
    this.white = white;
  }

  public void setBlack(int black) {
    qrGen.setBlack(black);
  }

  public Bitmap generateBitmap(String url, String actionContent) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    Paint bgPaint = new Paint();
    bgPaint.setAntiAlias(true);
    bgPaint.setColor(0x50000000);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      canvas.drawRoundRect(0.0f, 0.0f, width, height, 35.0f, 35.0f, bgPaint);
    } else {
      canvas.drawRect(0.0f, 0.0f, width, height, bgPaint);
    }

    // The caption size is the height left below a width-sized block and one padding. For a 500x600
    // card it is 69, with its baseline at 450 plus 69 plus 31, which is 550.
    int fontsize = height - width - (width / 16);
    int fontpad = width / 16;

    Paint textPaint = new Paint();
    textPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
    textPaint.setColor(white);
    textPaint.setShadowLayer(4.0f, 3, 3, 0x44000000);
    textPaint.setTextSize(fontsize);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setAntiAlias(true);

    Bitmap qrcode = qrGen.generateBitmap(url, BarcodeFormat.QR_CODE);
    // The code was generated at the square's exact size, so it is drawn unscaled at the square's
    // top-left corner.
    canvas.drawBitmap(qrcode, qrPos.left, qrPos.top, null);
    int x = width / 2, y = qrPos.bottom + fontsize + fontpad;
    canvas.drawText(actionContent, x, y, textPaint);
    return bitmap;
  }
}
