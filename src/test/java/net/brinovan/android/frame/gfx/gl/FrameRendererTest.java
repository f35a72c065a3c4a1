/*
 * Checks FrameRenderer through a GLFrameView made on the Robolectric application, with no real GL.
 * It covers surface size and texture limit, power-save render modes, transition progress over
 * time, the hand-off of a pending bitmap on draw, and loading of each transition shader. The photo
 * renderer exists only after FrameTests.surface has run.
 */
package net.brinovan.android.frame.gfx.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.brinovan.android.frame.Data;
import net.brinovan.android.frame.FrameTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameRendererTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh view and renderer.
     */
    private final GLFrameView view = new GLFrameView(RuntimeEnvironment.getApplication());
    private final FrameRenderer renderer = view.getRenderer();

    /**
     * Builds settings with only the transition period in milliseconds set.
     */
    private static Data transition(int millis) {
        Data data = new Data();
        data.setTransitionPeriod(millis);
        return data;
    }

    @Test
    public void surfaceGivesTheFrameItsSizeAndTextureLimit() {
        // Stays null until the surface is created.
        assertNull(renderer.getPhotoRenderer());
        FrameTests.surface(renderer, 1920, 1080);
        assertEquals(1920, renderer.getWidth());
        assertEquals(1080, renderer.getHeight());
        assertEquals(4096, renderer.getMaxTextureSize());

        // Power save off draws continuously, and power save on draws only when asked.
        renderer.setPowerSave(false);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        renderer.setPowerSave(true);
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
    }

    @Test
    public void transitionsFollowTheClock() throws Exception {
        FrameTests.surface(renderer, 1920, 1080);
        BitmapRenderer photo = renderer.getPhotoRenderer();
        assertEquals(0, photo.getProgress(), 0);

        photo.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), transition(1000));
        // Measured 200 ms into a 1000 ms transition, progress must lie strictly between 0 and 1.
        Thread.sleep(200);
        float progress = photo.getProgress();
        assertTrue(String.valueOf(progress), progress > 0 && progress < 1);

        long start = System.nanoTime();
        // setBitmapAndWait blocks until the 400 ms transition ends. Nanoseconds are divided by
        // 1,000,000 to compare in milliseconds.
        photo.setBitmapAndWait(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), transition(400));
        assertTrue((System.nanoTime() - start) / 1000000 >= 400);
        assertEquals(1, photo.getProgress(), 0);

        // A zero period finishes the transition at once.
        photo.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), transition(0));
        assertEquals(1, photo.getProgress(), 0);
    }

    @Test
    public void drawingHandsTheBitmapToGl() {
        FrameTests.surface(renderer, 1920, 1080);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        renderer.getPhotoRenderer().setVisible(true);
        renderer.getPhotoRenderer().setBitmap(bitmap, transition(0));
        assertSame(bitmap, FrameTests.pendingBitmap(renderer.getPhotoRenderer()));

        // Drawing with a null GL still takes the pending bitmap, clears the field and recycles the
        // bitmap.
        renderer.onDrawFrame(null);
        assertNull(FrameTests.pendingBitmap(renderer.getPhotoRenderer()));
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void everyTransitionTheCodeNamesHasAShader() throws Exception {
        Set<String> transitions = new HashSet<>();
        // 200 random picks are expected to reach each of exactly three names.
        for (int i = 0; i < 200; i++) {
            transitions.add(ShaderLoader.getRandomTransition());
        }
        assertEquals(new HashSet<>(Arrays.asList("fade.glsl", "cube.glsl", "cube-left.glsl")), transitions);
        // The easter-egg shader is never picked at random, so it is added by hand.
        transitions.add("other/easteregg.glsl");
        for (String name : transitions) {
            // Each source must declare the "to" sampler, and building its program must give a
            // nonzero id.
            assertTrue(name, ShaderLoader.getSource(name).contains("uniform sampler2D to;"));
            assertNotEquals(name, 0, ShaderLoader.createProgram(name));
        }
    }
}
