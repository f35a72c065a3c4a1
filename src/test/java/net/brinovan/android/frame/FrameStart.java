package net.brinovan.android.frame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import net.brinovan.android.frame.gfx.gl.GLFrameView;
import net.brinovan.android.frame.server.FrameService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start, not a test: runs the app in its host, Robolectric, for -Dseconds=N (60 if
 * not given), so that the admin page at http://127.0.0.1:9095/ can be used meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameStart {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // The launcher starts the activity, which starts the service; the host runs the service
        ActivityController<FrameActivity> activity = Robolectric.buildActivity(FrameActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ServiceController<FrameService> service = Robolectric.buildService(FrameService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The GL surface's part: created once, 1920x1080
        GLFrameView view = (GLFrameView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        FrameTests.surface(view.getRenderer(), 1920, 1080);

        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        activity.pause().stop().destroy();
        service.destroy();
    }
}
