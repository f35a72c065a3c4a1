package net.brinovan.android.frame.gfx.gl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the photo over the whole frame, the info panel in the top left corner and the QR panel in
 * the bottom right corner, each panel at its own pixel size.
 */
public class FrameRenderer implements GLSurfaceView.Renderer {

  private static final int MARGIN = 20;
  private static final int INFO_WIDTH = 1000, INFO_HEIGHT = 300;
  private static final int QR_WIDTH = 250, QR_HEIGHT = 300;

  private final GLSurfaceView view;
  private volatile BitmapRenderer photoRenderer, infoRenderer, qrRenderer;
  private volatile int width, height, maxTextureSize;
  private volatile boolean powerSave;

  public FrameRenderer(GLSurfaceView view) {
    this.view = view;
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    int[] size = new int[1];
    gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, size, 0);
    maxTextureSize = size[0];
    infoRenderer = new BitmapRenderer(view);
    qrRenderer = new BitmapRenderer(view);
    photoRenderer = new BitmapRenderer(view);
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    this.width = width;
    this.height = height;
    GLES20.glViewport(0, 0, width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    GLES20.glClearColor(0, 0, 0, 1);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    GLES20.glEnable(GLES20.GL_BLEND);
    // Android bitmaps carry premultiplied alpha
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    GLES20.glViewport(0, 0, width, height);
    boolean running = photoRenderer.draw();
    GLES20.glViewport(MARGIN, height - MARGIN - INFO_HEIGHT, INFO_WIDTH, INFO_HEIGHT);
    running |= infoRenderer.draw();
    GLES20.glViewport(width - MARGIN - QR_WIDTH, MARGIN, QR_WIDTH, QR_HEIGHT);
    running |= qrRenderer.draw();

    // In power save, frames are only drawn on request, so a running transition asks for the next
    if (running && powerSave) {
      view.requestRender();
    }
  }

  public BitmapRenderer getPhotoRenderer() {
    return photoRenderer;
  }

  public BitmapRenderer getInfoRenderer() {
    return infoRenderer;
  }

  public BitmapRenderer getQrRenderer() {
    return qrRenderer;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getMaxTextureSize() {
    return maxTextureSize;
  }

  /**
   * On, frames are drawn only while a transition runs; off, continuously.
   */
  public void setPowerSave(boolean powerSave) {
    this.powerSave = powerSave;
    view.setRenderMode(powerSave ? GLSurfaceView.RENDERMODE_WHEN_DIRTY : GLSurfaceView.RENDERMODE_CONTINUOUSLY);
  }
}
