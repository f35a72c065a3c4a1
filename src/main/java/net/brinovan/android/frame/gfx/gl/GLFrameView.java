package net.brinovan.android.frame.gfx.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The frame's surface: an OpenGL ES 2.0 context drawn by one FrameRenderer.
 */
public class GLFrameView extends GLSurfaceView {

  private final FrameRenderer renderer;

  public GLFrameView(Context context) {
    super(context);
    setEGLContextClientVersion(2);
    renderer = new FrameRenderer(this);
    setRenderer(renderer);
  }

  public FrameRenderer getRenderer() {
    return renderer;
  }
}
