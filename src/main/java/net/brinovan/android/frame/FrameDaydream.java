/*
 * Runs the frame as a screensaver. Once attached to a window it shows a full-screen,
 * non-interactive GL view. When dreaming starts it builds a FrameController on that view's
 * renderer, starts the HTTP service in the foreground if it is not running, and broadcasts that
 * the frame started. Loading begins only when a SERVER_ACTIVE broadcast delivers the server port,
 * and a STOP broadcast ends the dream. The receiver lives from onCreate to onDestroy.
 */
package net.brinovan.android.frame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.service.dreams.DreamService;
import android.util.Log;

import androidx.core.content.ContextCompat;

import net.brinovan.android.frame.client.FrameController;
import net.brinovan.android.frame.gfx.gl.GLFrameView;
import net.brinovan.android.frame.server.FrameService;

public class FrameDaydream extends DreamService {
    public static final String TAG = FrameDaydream.class.getName();

    private Handler handler;

    private GLFrameView glSurfaceView;

    private Controller controller;

    /**
     * SERVER_ACTIVE is ignored while no controller exists, before dreaming starts or after it
     * stops. A missing port extra falls back to FrameService.HTTP_PORT.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Received broadcast: " + intent);
            if ("net.brinovan.android.frame.SERVER_ACTIVE".equals(intent.getAction())) {
                if (controller != null) {
                    int port = intent.getIntExtra("port", FrameService.HTTP_PORT);
                    controller.start(port);
                }
            } else if ("net.brinovan.android.frame.STOP".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The same receiver instance is registered twice, once for each action's filter.
        IntentFilter actionFilter = new IntentFilter("net.brinovan.android.frame.SERVER_ACTIVE");
        registerReceiver(broadcastReceiver, actionFilter);
        actionFilter = new IntentFilter("net.brinovan.android.frame.STOP");
        registerReceiver(broadcastReceiver, actionFilter);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        setInteractive(false);
        setFullscreen(true);

        handler = new Handler();
        glSurfaceView = new GLFrameView(this);
        glSurfaceView.setKeepScreenOn(true);
        setContentView(glSurfaceView);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();

        // Uses the renderer of the view created in onAttachedToWindow, so that callback must
        // already have run.
        controller = new FrameController(this, glSurfaceView.getRenderer());

        if (!FrameService.isHttpServiceRunning(this)) {
            Log.i(TAG, "Starting HttpService");
            Intent intent = new Intent(this, FrameService.class);
            ContextCompat.startForegroundService(this, intent);
        }

        Intent intent = new Intent("net.brinovan.android.frame.FRAME_STARTED");
        Log.i(TAG, "Sending broadcast: " + intent);
        sendBroadcast(intent);
    }

    @Override
    public void onDreamingStopped() {
        controller.shutdown();
        // With the controller nulled, a late SERVER_ACTIVE broadcast does nothing.
        controller = null;
        super.onDreamingStopped();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
