package net.brinovan.android.frame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import net.brinovan.android.frame.client.FrameController;
import net.brinovan.android.frame.gfx.gl.GLFrameView;
import net.brinovan.android.frame.server.FrameService;

/**
 * The frame as an app: the daydream's screen, plus the remote control and photos cast from the
 * TV home screen.
 */
public class FrameActivity extends Activity {
    public static final String TAG = FrameActivity.class.getName();

    private GLFrameView glSurfaceView;

    private FrameController controller;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Received broadcast: " + intent);
            if ("net.brinovan.android.frame.STOP".equals(intent.getAction())) {
                finish();
            } else if (controller != null) {
                controller.start(intent.getIntExtra("port", FrameService.HTTP_PORT));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        glSurfaceView = new GLFrameView(this);
        glSurfaceView.setKeepScreenOn(true);
        setContentView(glSurfaceView);
        hideSystemUI();

        IntentFilter actionFilter = new IntentFilter("net.brinovan.android.frame.SERVER_ACTIVE");
        actionFilter.addAction("net.brinovan.android.frame.STOP");
        registerReceiver(broadcastReceiver, actionFilter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        controller = new FrameController(this, glSurfaceView.getRenderer());
        glSurfaceView.onResume();

        // A program on the TV home screen opens the frame with the photo to show
        long photoId = getIntent().getLongExtra("photoId", -1);
        if (photoId > -1) {
            controller.cast(photoId);
            getIntent().removeExtra("photoId");
        }

        if (!FrameService.isHttpServiceRunning(this)) {
            Log.i(TAG, "Starting HttpService");
            ContextCompat.startForegroundService(this, new Intent(this, FrameService.class));
        }

        Intent intent = new Intent("net.brinovan.android.frame.FRAME_STARTED");
        Log.i(TAG, "Sending broadcast: " + intent);
        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        controller.shutdown();
        controller = null;
        glSurfaceView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                controller.next();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                controller.previous();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                controller.progressNow();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Hides the system bars; the controller calls it from its own thread.
     */
    public void threadSafeHideSystemUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideSystemUI();
            }
        });
    }

    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
