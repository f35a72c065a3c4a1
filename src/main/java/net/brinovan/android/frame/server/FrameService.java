/*
 * Android service that keeps the frame's web server running in the foreground. onStartCommand
 * hands startWebServer to a single-thread executor, which posts the foreground notification,
 * builds and starts FrameServer, then checks the LAN address every second and updates the
 * notification text when it changes. Broadcasts link it to the frame activity: SERVER_ACTIVE
 * announces the ports, FRAME_STARTED asks for that announcement again, and STOP, also sent by the
 * notification's Stop action, ends the service. onDestroy stops the executor, server and TV
 * channel in that order.
 */
package net.brinovan.android.frame.server;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.brinovan.android.frame.FrameActivity;
import net.brinovan.android.frame.FrameChannel;
import net.brinovan.android.frame.R;

public class FrameService extends Service {

    private static final String TAG = FrameService.class.getName();

    /**
     * Plain HTTP port; FrameServer puts TLS on the next one, 9096.
     */
    public static final int HTTP_PORT = 9095;
    /**
     * A single id, so each update replaces the same foreground notification.
     */
    public static final int NOTIFICATION_ID = 1;

    private FrameServer server;
    private FrameChannel channel;
    /**
     * Single thread, so startWebServer and the address checks never run at the same time.
     */
    private ScheduledExecutorService exe;

    private Runnable startWebServer = new Runnable() {

        @Override
        public void run() {
            try {

                // Posting first makes the service a foreground service before the server is built.
                postNotification(FrameService.this, "Starting internal web server");

                server = new FrameServer(HTTP_PORT, FrameService.this);
                server.start();

                // Starts only once server exists, since updateAddress reads it; first check after
                // one second, then every second.
                exe.scheduleAtFixedRate(updateAddress, 1, 1, TimeUnit.SECONDS);

                notifyActive();

                // A TV channel failure is only logged, and the web server keeps running without
                // it.
                try {
                    channel = new FrameChannel(FrameService.this);
                    channel.initDefaultChannel();
                } catch (Throwable t) {
                    Log.w(TAG, "Failed to create channel for Android TV", t);
                }

            } catch (Throwable t) {
                Log.e(TAG, "Failed to start internal web server", t);
            }
        }
    };

    /**
     * address holds the last value seen, starting null. While getLanAddress keeps returning null
     * nothing is posted and the startup text stays; once it returns an address that is shown, and
     * if it later drops to null the text becomes "No network connection".
     */
    private Runnable updateAddress = new Runnable() {

        private String address;

        @Override
        public void run() {

            String newAddress = server.getLanAddress();

            if (!Objects.equals(newAddress, address)) {

                address = newAddress;

                if (newAddress == null) {
                    newAddress = "No network connection";
                }

                postNotification(FrameService.this, newAddress);
            }
        }
    };

    /**
     * FRAME_STARTED re-sends SERVER_ACTIVE so a frame started after the server still learns the
     * ports; STOP calls stopSelf, after which Android destroys the service through onDestroy.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, "Received broadcast: " + intent);

            if ("net.brinovan.android.frame.FRAME_STARTED".equals(intent.getAction())) {
                notifyActive();
            } else if ("net.brinovan.android.frame.STOP".equals(intent.getAction())) {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        Log.i(TAG, "HttpService onCreate called");
        super.onCreate();

        // Created here so it exists before any onStartCommand queues work on it.
        exe = Executors.newSingleThreadScheduledExecutor();

        IntentFilter filter1 = new IntentFilter("net.brinovan.android.frame.FRAME_STARTED");
        IntentFilter filter2 = new IntentFilter("net.brinovan.android.frame.STOP");

        // Notification channels exist from Android O on, and buildForegroundNotification posts to
        // this channel id. The receivers are registered exported, so these actions are accepted
        // from outside this app too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("frameServiceChannel", getString(R.string.server_name), NotificationManager.IMPORTANCE_LOW));
            registerReceiver(broadcastReceiver, filter1, Context.RECEIVER_EXPORTED);
            registerReceiver(broadcastReceiver, filter2, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter1);
            registerReceiver(broadcastReceiver, filter2);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "HttpService onBind called");
        return (null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "HttpService onStartCommand called");

        super.onStartCommand(intent, flags, startId);
        // Each start command queues another startWebServer run; START_NOT_STICKY keeps Android
        // from recreating the service after killing it.
        exe.execute(startWebServer);

        return (START_NOT_STICKY);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "HttpService onDestroy called");

        // shutdownNow drops the queued address checks and interrupts a running task before the
        // server is stopped.
        exe.shutdownNow();
        exe = null;

        if (server != null) {
            server.stop();
            server = null;
        }

        if (channel != null) {
            channel.stop();
            channel = null;
        }

        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Does nothing until a server exists; otherwise tells listeners the real HTTP and TLS ports.
     */
    private void notifyActive() {

        if (server == null) {
            return;
        }

        Intent intent = new Intent("net.brinovan.android.frame.SERVER_ACTIVE");
        intent.putExtra("port", server.getPort());
        intent.putExtra("tlsPort", server.getTlsPort());

        Log.i(TAG, "Sending broadcast: " + intent);
        sendBroadcast(intent);
    }

    public static boolean isHttpServiceRunning(Context context) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FrameService.class.getName().equals(service.service.getClassName())) {
                Log.i(TAG, "FrameService already running");
                return (true);
            }
        }

        return (false);
    }

    /**
     * A notification with this id already showing is just updated; otherwise startForeground posts
     * it and makes the service foreground, with the data-sync type from Android Q on.
     * getActiveNotifications needs Android M, so on older versions every call goes through
     * startForeground.
     */
    private void postNotification(Context context, String text) {

        NotificationManager platformManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        boolean showing = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] activeNotifications = platformManager.getActiveNotifications();
            for (StatusBarNotification status : activeNotifications) {
                if (status.getId() == NOTIFICATION_ID) {
                    showing = true;
                    break;
                }
            }
        }

        if (showing) {
            platformManager.notify(NOTIFICATION_ID, buildForegroundNotification(context, text));
        } else {

           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, buildForegroundNotification(context, text), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, buildForegroundNotification(context, text));
            }
        }
    }

    /**
     * Three actions: open the slideshow activity, open the web admin at the localhost address in a
     * viewer app, and send the STOP broadcast this service listens for; all pending intents are
     * immutable.
     */
    private Notification buildForegroundNotification(Context context, String text) {

        Intent activityIntent = new Intent(context, FrameActivity.class);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent serverIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getLocalhostServerAddress()));
        serverIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent serverPendingIntent = PendingIntent.getActivities(context, 0, new Intent[]{serverIntent}, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent broadcastIntent = new Intent("net.brinovan.android.frame.STOP");
        PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_IMMUTABLE);

        return (new NotificationCompat.Builder(context, "frameServiceChannel")
                .setContentTitle(getString(R.string.server_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_menu_slideshow, getString(R.string.app_name), activityPendingIntent)
                .addAction(android.R.drawable.ic_menu_preferences, getString(R.string.web_admin), serverPendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), broadcastPendingIntent)
                .build());
    }

    /**
     * Looks only at the top activity of the most recent task; if that is anything but
     * FrameActivity, FrameActivity is started, with NEW_TASK since the caller is a service. Any
     * failure, such as an empty task list, is logged and ignored.
     */
    public void startFrameActivityIfNotRunning() {
        try {

            ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> info = manager.getRunningTasks(1);

            if (!info.get(0).topActivity.getClassName().equals(FrameActivity.class.getName())) {

                Log.i(TAG, "Starting activity " + FrameActivity.class.getName());

                Intent intent = new Intent(this, FrameActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        } catch (Throwable t) {
            Log.i(TAG, "Failed to ensure frame activity is running");
        }
    }

    public FrameServer getFrameServer() {
        return (server);
    }

    public FrameChannel getFrameChannel() { return (channel); }

    /**
     * Built from the fixed HTTP_PORT, not the port the server reports.
     */
    private String getLocalhostServerAddress()
    {
        return("http://127.0.0.1:" + HTTP_PORT);
    }
}
