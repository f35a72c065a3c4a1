package net.brinovan.android.frame.gfx.gl;

import android.opengl.GLES20;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import net.brinovan.android.frame.Loader;

/**
 * Transitions are fragment shaders in the classpath folder shaders/, each drawn with one fixed
 * vertex shader over the whole viewport.
 */
public class ShaderLoader {

  private static final String[] TRANSITIONS = {"fade.glsl", "cube.glsl", "cube-left.glsl"};

  private static final String VERTEX_SHADER =
      "attribute vec2 position;\n"
      + "varying vec2 uv;\n"
      + "void main() {\n"
      + "  uv = position * 0.5 + 0.5;\n"
      + "  gl_Position = vec4(position, 0.0, 1.0);\n"
      + "}\n";

  private static final Random random = new Random();

  public static String getRandomTransition() {
    return TRANSITIONS[random.nextInt(TRANSITIONS.length)];
  }

  public static String getSource(String name) throws IOException {
    return new String(new Loader().getResourceBytes("/shaders/" + name), StandardCharsets.UTF_8);
  }

  /**
   * Compiles and links the named transition; must run on the GL thread.
   */
  public static int createProgram(String name) throws IOException {
    int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
    GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, getSource(name)));
    GLES20.glLinkProgram(program);
    int[] status = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
    if (status[0] == 0) {
      throw new IOException("Failed to link " + name + ": " + GLES20.glGetProgramInfoLog(program));
    }
    return program;
  }

  private static int compile(int type, String source) throws IOException {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] status = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    if (status[0] == 0) {
      throw new IOException("Failed to compile shader: " + GLES20.glGetShaderInfoLog(shader));
    }
    return shader;
  }
}
