/*
 * Composes one or two photos into a single bitmap sized to the display frame. tessellate first
 * clamps the frame size to the texture limit. It then picks a horizontal or vertical layout from
 * the photo count, the fill setting and the aspects. Both layouts load each photo through the
 * shared loader, scale it with a matrix and draw it with the one filtered paint, optionally
 * mirrored top to bottom.
 */
package net.brinovan.android.frame.gfx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;

import net.brinovan.android.frame.BitmapLoader;
import net.brinovan.android.frame.Data;
import net.brinovan.android.frame.server.PhotoMeta;

public class BitmapTessellation {
  private static final String TAG = BitmapTessellation.class.getName();

  private final BitmapLoader loader;
  private final Paint bmpPaint;
  /**
   * When set, every photo is drawn mirrored top to bottom within its own slot, and the slot's
   * position does not change.
   */
  private final boolean flipVertical;

  public BitmapTessellation(BitmapLoader loader, boolean flipVertical) {
    this.loader = loader;
    this.flipVertical = flipVertical;

    bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    bmpPaint.setAntiAlias(true);
    bmpPaint.setDither(true);
    bmpPaint.setFilterBitmap(true);
  }

  /**
   * Returns null unless the list holds exactly one or two photos. With two, only the frame's
   * orientation decides the stacking, and the photo aspects play no part in that choice.
   */
  public Bitmap tessellate(LinkedList<PhotoMeta> photos, Data info) throws IOException {
    int width = info.getFrameWidth();
    int height = info.getFrameHeight();
    float frameAspect = width / (float) height;

    // Keep the output within the maximum texture size, preserving the frame aspect
    if (width > info.getMaxTextureSize()) {
      width = info.getMaxTextureSize();
      height = (int)(width / frameAspect);
    }
    // Example: a 4000x2000 frame with a 2048 limit becomes 2048x1024 in the first step. This
    // second check therefore only acts when the height still exceeds the limit, as with tall
    // portrait frames.
    if (height > info.getMaxTextureSize()) {
      height = info.getMaxTextureSize();
      width = (int)(height * frameAspect);
    }

    if (photos.size() == 1) {
      PhotoMeta photo = photos.getFirst();
      // Fit mode scales a wider photo to the full width and a taller one to the full height,
      // leaving bars. Fill mode swaps the choice, so the photo covers the frame and the overflow
      // is cut off at the bitmap edge.
      if (!info.getFrameFill()) {
        if (photo.aspect >= frameAspect) {
          Log.d(TAG, "Fitting frame with wider photo");
          return tileHorizontal(photos, width, height);
        } else {
          Log.d(TAG, "Fitting frame with taller photo");
          return tileVertical(photos, width, height);
        }
      } else {
        if (photo.aspect >= frameAspect) {
          Log.d(TAG, "Filling frame with wider photo");
          return fillVertical(photos, width, height);
        } else {
          Log.d(TAG, "Filling frame with taller photo");
          return fillHorizontal(photos, width, height);
        }
      }
    } else if (photos.size() == 2) {
      if (frameAspect >= 1) {
        Log.d(TAG, "Filling frame with 2 horizontally stacked photos");
        return tileHorizontal(photos, width, height);
      } else {
        Log.d(TAG, "Filling frame with 2 vertically stacked photos");
        return tileVertical(photos, width, height);
      }
    }

    return null;
  }

  /**
   * Filling is done by scaling to the full height in the vertical layout. With a single wider
   * photo, the drawn width exceeds the frame and the canvas clips it.
   */
  private Bitmap fillVertical(LinkedList<PhotoMeta> photos, int width, int height) throws IOException {
    return tileVertical(photos, width, height);
  }

  private Bitmap fillHorizontal(LinkedList<PhotoMeta> photos, int width, int height) throws IOException {
    return tileHorizontal(photos, width, height);
  }

  private Bitmap tileHorizontal(LinkedList<PhotoMeta> photos, int width, int height) throws IOException {
    Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // Example for two photos and width 1000: the margin is 5 and each slot is 495 wide. The first
    // photo is drawn at x 0 and the second at 505, so the right one ends at 1000 with a 10-pixel
    // gap between them.
    float margin = (photos.size() > 1) ? width * 0.005f : 0;
    Canvas canvas = new Canvas(out);
    float curx = 0, photoWidth = width / photos.size() - margin;
    for (PhotoMeta photo: photos) {
      Bitmap pbmp = loader.getBitmap(photo.filename);
      // The scale comes from the bitmap's real width, while vertical centering uses photo.aspect,
      // so that value is expected to match the bitmap's width over height.
      float scale = photoWidth / pbmp.getWidth();
      float photoHeight = photoWidth / photo.aspect;
      float cury = (height - photoHeight) / 2f;
      Matrix matrix = new Matrix();
      if (flipVertical) {
        // The negative y-scale mirrors the image above its origin. It is therefore translated down
        // by its own height so it lands back in the slot from cury to cury plus photoHeight.
        matrix.preScale(scale, -scale);
        matrix.postTranslate(curx, cury + photoHeight);
      } else {
        matrix.preScale(scale, scale);
        matrix.postTranslate(curx, cury);
      }
      canvas.drawBitmap(pbmp, matrix, bmpPaint);
      curx += photoWidth + 2 * margin;
    }
    return out;
  }

  private Bitmap tileVertical(LinkedList<PhotoMeta> photos, int width, int height) throws IOException {
    Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // The same layout turned on its side: slots stack top to bottom with a gap of twice the
    // margin, and each photo is centered horizontally.
    float margin = (photos.size() > 1) ? height * 0.005f : 0;
    Canvas canvas = new Canvas(out);
    float cury = 0, photoHeight = height / photos.size() - margin;
    for (PhotoMeta photo: photos) {
      Bitmap pbmp = loader.getBitmap(photo.filename);
      float scale = photoHeight / pbmp.getHeight();
      float photoWidth = photo.aspect * photoHeight;
      float curx = (width - photoWidth) / 2f;
      Matrix matrix = new Matrix();
      if (flipVertical) {
        matrix.preScale(scale, -scale);
        matrix.postTranslate(curx, cury + photoHeight);
      } else {
        matrix.preScale(scale, scale);
        matrix.postTranslate(curx, cury);
      }
      canvas.drawBitmap(pbmp, matrix, bmpPaint);
      cury += photoHeight + 2 * margin;
    }
    return out;
  }
}
