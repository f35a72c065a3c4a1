package net.brinovan.android.frame;

import static net.brinovan.android.frame.FrameTests.await;
import static net.brinovan.android.frame.FrameTests.getJson;
import static net.brinovan.android.frame.FrameTests.photo;
import static net.brinovan.android.frame.FrameTests.upload;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.ViewGroup;

import net.brinovan.android.frame.gfx.gl.FrameRenderer;
import net.brinovan.android.frame.gfx.gl.GLFrameView;
import net.brinovan.android.frame.server.FrameService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameActivityTest {

    private ServiceController<FrameService> service;
    private ActivityController<FrameActivity> activity;
    private GLFrameView view;

    @Before
    public void startService() throws Exception {
        service = FrameTests.startService();
        getJson("/api/data?transitionPeriod=0&interactiveTransitionPeriod=0");
    }

    @After
    public void stop() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        service.destroy();
    }

    /** The screen's GL view, given a 1920x1080 surface as the system would. */
    private FrameRenderer surface(Activity window) {
        view = (GLFrameView) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        FrameTests.surface(view.getRenderer(), 1920, 1080);
        return view.getRenderer();
    }

    private FrameRenderer launch(Intent intent) {
        activity = Robolectric.buildActivity(FrameActivity.class, intent).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FrameService.class.getName(), started.getComponent().getClassName());
        return surface(activity.get());
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), FrameActivity.class);
    }

    /** Waits until the photo renderer has a picture with this colour at this point. */
    private static void awaitPixel(FrameRenderer renderer, int x, int y, int colour) throws Exception {
        await(() -> {
            Bitmap bitmap = FrameTests.pendingBitmap(renderer.getPhotoRenderer());
            return bitmap != null && bitmap.getWidth() == 1920 && close(bitmap.getPixel(x, y), colour);
        });
    }

    private static boolean close(int pixel, int colour) {
        return Color.alpha(pixel) == Color.alpha(colour) && Math.abs(Color.red(pixel) - Color.red(colour)) < 40
                && Math.abs(Color.green(pixel) - Color.green(colour)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40;
    }

    @Test
    public void uploadedPhotosReachThePhotoRendererAndKeysMoveOn() throws Exception {
        upload(photo(400, 300, Color.RED, Color.BLUE));
        upload(photo(400, 300, Color.GREEN, Color.GREEN));
        assertEquals("Add photos", RuntimeEnvironment.getApplication().getString(R.string.qr_add_photos));
        FrameRenderer renderer = launch(launcherIntent());

        // The photo fits the frame's height, centred, mirrored for GL: its lower half on top
        awaitPixel(renderer, 960, 100, Color.BLUE);
        awaitPixel(renderer, 960, 980, Color.RED);
        awaitPixel(renderer, 100, 540, Color.TRANSPARENT);

        activity.get().onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        awaitPixel(renderer, 960, 100, Color.GREEN);
        activity.get().onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        awaitPixel(renderer, 960, 100, Color.BLUE);
        activity.get().onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        awaitPixel(renderer, 960, 100, Color.GREEN);
    }

    @Test
    public void aPhotoIdIntentShowsThatPhoto() throws Exception {
        upload(photo(400, 300, Color.RED, Color.RED));
        String thumb = upload(photo(400, 300, Color.GREEN, Color.GREEN)).getJSONArray("thumbs").getString(1);
        long id = Long.parseLong(thumb.substring(0, 13));
        awaitPixel(launch(launcherIntent().putExtra("photoId", id)), 960, 540, Color.GREEN);
    }

    @Test
    public void withoutPhotosTheHelpScreenOrTheAnimatedBlankIsShown() throws Exception {
        FrameRenderer renderer = launch(launcherIntent());
        awaitPixel(renderer, 0, 0, Color.BLACK);

        getJson("/api/data?showQr=false");
        awaitPixel(renderer, 0, 0, Color.TRANSPARENT);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
    }

    @Test
    public void theDaydreamShowsPhotosOnceTheServerIsActiveAndFinishesOnStop() throws Exception {
        upload(photo(400, 300, Color.GREEN, Color.GREEN));
        FrameDaydream dream = Robolectric.buildService(FrameDaydream.class).create().get();
        Activity window = Robolectric.buildActivity(Activity.class).setup().get();
        ReflectionHelpers.setField(dream, "mWindow", window.getWindow());
        dream.onAttachedToWindow();
        FrameRenderer renderer = surface(window);
        dream.onDreamingStarted();
        awaitPixel(renderer, 960, 540, Color.GREEN);

        dream.sendBroadcast(new Intent("net.brinovan.android.frame.STOP"));
        await(() -> shadowOf(dream).isStoppedBySelf());
        dream.onDreamingStopped();
    }
}
