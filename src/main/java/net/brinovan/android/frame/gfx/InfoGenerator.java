/*
 * Renders a translucent dark panel of fixed size holding an app icon, a bold title and any number
 * of body lines. The icon is loaded on every call. If loading fails, the text simply starts near
 * the left edge instead of after the icon.
 */
package net.brinovan.android.frame.gfx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;

import java.io.IOException;

import net.brinovan.android.frame.client.ResourceBitmapLoader;

public class InfoGenerator {
  private final int width, height;

  public InfoGenerator(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public Bitmap generateBitmap(String title, String... lines) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    Paint bgPaint = new Paint();
    bgPaint.setAntiAlias(true);
    bgPaint.setColor(0x50000000);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Rounded corners need the float-coordinate drawRoundRect from API 21, so older devices get
      // a square panel.
      canvas.drawRoundRect(0.0f, 0.0f, width, height, 35.0f, 35.0f, bgPaint);
    } else {
      canvas.drawRect(0.0f, 0.0f, width, height, bgPaint);
    }

    int textleft = 10;
    Paint textPaint = new Paint();
    textPaint.setColor(Color.WHITE);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setAntiAlias(true);

    try {
      ResourceBitmapLoader bitmapLoader = new ResourceBitmapLoader();
      Bitmap icon = bitmapLoader.getBitmap("icon.png");
      Rect rsrc = new Rect(0, 0, icon.getWidth(), icon.getHeight());
      // The icon is squeezed into a square as tall as the panel, and the text is shifted right by
      // that side.
      RectF rdst = new RectF(0.0f, 0.0f, height, height);
      canvas.drawBitmap(icon, rsrc, rdst, null);
      textleft += height;
    } catch (IOException e) {
      e.printStackTrace();
    }

    textPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
    textPaint.setTextSize(90);
    textPaint.setShadowLayer(8.0f, 3, 3, 0x99000000);
    canvas.drawText(title, textleft, 110, textPaint);

    textPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
    textPaint.setTextSize(50);
    textPaint.setShadowLayer(5.0f, 3, 3, 0x99000000);

    // Body baselines start at 180 and advance 70 pixels each. Any lines past the panel's height
    // are cut off at the bitmap edge.
    int textTop = 180;
    for (String line : lines) {
      canvas.drawText(line, textleft, textTop, textPaint);
      textTop += 70;
    }

    return bitmap;
  }
}
