package net.brinovan.android.frame.gfx.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import net.brinovan.android.frame.Data;

/**
 * Shows one picture in the current viewport and runs the transition from the picture before it.
 * Bitmaps come from any thread and become textures at the next draw, on the GL thread.
 */
public class BitmapRenderer {
  private static final String TAG = BitmapRenderer.class.getName();

  private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
      .asFloatBuffer().put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});

  private final GLSurfaceView view;
  private final long created = now();
  private final Map<String, Integer> programs = new HashMap<>();
  private volatile boolean visible;

  /** The picture waiting for the next draw, and its transition. */
  private Bitmap pendingBitmap;
  private String transition;
  private long start;
  private int period;
  private boolean shown;

  private int fromTexture, toTexture;

  public BitmapRenderer(GLSurfaceView view) {
    this.view = view;
  }

  /**
   * Starts a transition to this bitmap over the data's transition period and returns at once.
   */
  public synchronized void setBitmap(Bitmap bitmap, Data data) {
    pendingBitmap = bitmap;
    transition = data.getTransition();
    period = data.getTransitionPeriod();
    start = now();
    shown = true;
    view.requestRender();
  }

  public void setBitmapAndWait(Bitmap bitmap, Data data) {
    setBitmap(bitmap, data);
    try {
      while (getProgress() < 1) {
        Thread.sleep(10);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * 0 before any picture, then the running transition's share of its period, 1 once it is over.
   */
  public synchronized float getProgress() {
    if (!shown) {
      return 0;
    }
    if (period <= 0) {
      return 1;
    }
    return Math.min(1f, (now() - start) / (float) period);
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isVisible() {
    return visible;
  }

  /**
   * Draws into the current viewport and answers whether a transition is still running.
   */
  boolean draw() {
    Bitmap bitmap;
    String transition;
    float progress;
    synchronized (this) {
      bitmap = pendingBitmap;
      pendingBitmap = null;
      transition = this.transition;
      progress = getProgress();
    }
    if (bitmap != null) {
      GLES20.glDeleteTextures(1, new int[]{fromTexture}, 0);
      fromTexture = toTexture;
      toTexture = createTexture(bitmap);
      bitmap.recycle();
    }
    if (!visible || toTexture == 0) {
      return progress < 1;
    }

    int program = getProgram(transition);
    GLES20.glUseProgram(program);
    bindTexture(program, "from", 0, (fromTexture != 0) ? fromTexture : toTexture);
    bindTexture(program, "to", 1, toTexture);
    GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "progress"), progress);
    GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "time"), ((now() - created) % 3600000) / 1000f);
    int position = GLES20.glGetAttribLocation(program, "position");
    GLES20.glEnableVertexAttribArray(position);
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD.position(0));
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    return progress < 1;
  }

  private int getProgram(String transition) {
    Integer program = programs.get(transition);
    if (program == null) {
      try {
        program = ShaderLoader.createProgram(transition);
      } catch (IOException e) {
        Log.e(TAG, "No shader " + transition, e);
        program = 0;
      }
      programs.put(transition, program);
    }
    return program;
  }

  private static void bindTexture(int program, String name, int unit, int texture) {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit);
  }

  private static int createTexture(Bitmap bitmap) {
    int[] texture = new int[1];
    GLES20.glGenTextures(1, texture, 0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    return texture[0];
  }

  private static long now() {
    return System.nanoTime() / 1000000;
  }
}
