/*
 * Encodes text with ZXing into a bitmap of a fixed size, painting set modules in the dark color
 * and clear modules in the light color. Encoding uses a two-module quiet zone and medium error
 * correction. It names UTF-8 as the character set only when the text needs it.
 */
package net.brinovan.android.frame.gfx;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeGenerator {
  private static final String TAG = QrCodeGenerator.class.getName();

  private final int width, height;
  /**
   * These are ARGB colors, and both setters change the colors used by later calls to
   * generateBitmap.
   */
  private int white = 0xFFFFFFFF, black = 0xFF000000;

  public QrCodeGenerator(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void setWhite(int white) {
    this.white = white;
  }

  public void setBlack(int black) {
    this.black = black;
  }

  public Bitmap generateBitmap(String data, BarcodeFormat format) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
    hints.put(EncodeHintType.MARGIN, 2);
    hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
    String encoding = guessAppropriateEncoding(data);
    if (encoding != null) {
      hints.put(EncodeHintType.CHARACTER_SET, encoding);
    }
    MultiFormatWriter writer = new MultiFormatWriter();
    try {
      BitMatrix result = writer.encode(data, format, width, height, hints);
      int matwidth = result.getWidth();
      int matheight = result.getHeight();
      // Each cell of the returned matrix becomes one pixel, written row by row from the bitmap's
      // top-left corner.
      int[] pixels = new int[matwidth * matheight];
      for (int y = 0; y < matheight; y++) {
        int offset = y * matwidth;
        for (int x = 0; x < matwidth; x++) {
          pixels[offset + x] = result.get(x, y) ? black : white;
        }
      }
      bitmap.setPixels(pixels, 0, matwidth, 0, 0, matwidth, matheight);
    } catch (Exception e) {
      Log.w(TAG, "Failed to generate QR Code.", e);
    }
    return bitmap;
  }

  /**
   * Returns UTF-8 as soon as a character lies above 0xFF. Otherwise it returns null, so no
   * character-set hint is passed and the writer's default applies.
   */
  private static String guessAppropriateEncoding(CharSequence s) {
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) > 0xFF) {
        return "UTF-8";
      }
    }
    return null;
  }
}
