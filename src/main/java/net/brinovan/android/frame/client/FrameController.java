/*
 * Decides and renders what the frame shows. Each request (current, next, previous or progress)
 * runs on one scheduled background thread. It queries the server's /api route with the frame group
 * and size, and redraws only when the result differs from the last rendered state. Photos are
 * tessellated into one bitmap; with none, a help screen or an empty effect screen is shown, and
 * then the info and QR overlays are updated. Every load reschedules the next periodic check, so
 * start must be called once to begin the cycle, and shutdown ends it.
 */
package net.brinovan.android.frame.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import net.brinovan.android.frame.Controller;
import net.brinovan.android.frame.Data;
import net.brinovan.android.frame.DataPersistence;
import net.brinovan.android.frame.FrameActivity;
import net.brinovan.android.frame.R;
import net.brinovan.android.frame.gfx.BitmapTessellation;
import net.brinovan.android.frame.gfx.HelpGenerator;
import net.brinovan.android.frame.gfx.InfoGenerator;
import net.brinovan.android.frame.gfx.QrAndActionGenerator;
import net.brinovan.android.frame.gfx.gl.BitmapRenderer;
import net.brinovan.android.frame.gfx.gl.FrameRenderer;
import net.brinovan.android.frame.server.PhotoMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameController implements Controller {
    private static final String TAG = FrameController.class.getName();

    /**
     * One thread runs every load, check and info fade-out in turn, so loads never overlap.
     */
    private final ScheduledExecutorService exe;

    private final Context context;

    private final NetworkLoader loader;

    private final JsonParser parser;

    private FrameRenderer renderer;

    private String defaultFrameServer;

    /**
     * The pending periodic check; scheduleCheck cancels it before scheduling a new one, so only
     * the latest stays pending.
     */
    private ScheduledFuture<?> scheduledCheck;

    private Data data;

    /**
     * Key of the content last rendered. It is null until the first full render, so the first load
     * always draws.
     */
    private String currentState;

    private ScheduledFuture<?> fadeOutInfo;

    /**
     * Photo id requested through cast, where -1 means none; load adds it to one request and then
     * resets it to -1.
     */
    private long photoId = -1;

    /**
     * Address and frame size last drawn on the info overlay, used to skip redrawing it when
     * unchanged.
     */
    private String infoAddress;
    private int infoFrameWidth;
    private int infoFrameHeight;

    /**
     * LAN address last encoded into the QR overlay.
     */
    private String qrAddress;

    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            load("current");
            scheduleCheck();
        }
    };

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing infoAddress makes the next load that reaches updateInfoIfRequired redraw
            // the info overlay, provided a LAN address is set.
            infoAddress = null;
            load("progress");
            scheduleCheck();
        }
    };

    private Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            load("next");
            scheduleCheck();
        }
    };

    private Runnable previousRunnable = new Runnable() {
        @Override
        public void run() {
            load("previous");
            scheduleCheck();
        }
    };

    private Runnable fadeOutInfoTask = new Runnable() {
        @Override
        public void run() {
            fadeOutInformation();
        }
    };

    public FrameController(Context context, FrameRenderer renderer) {
        this.context = context;
        this.renderer = renderer;

        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Allow ssl for local modules
                if (isLocalModuleAddress(hostname)) return true;
                return defaultVerifier.verify(hostname, session);
            }
        });

        exe = Executors.newSingleThreadScheduledExecutor();

        loader = new NetworkLoader();
        parser = new JsonParser(loader);

        // Starts empty and is refilled from persistence at the start of every load.
        data = new Data();
    }

    private static boolean isLocalModuleAddress(String hostname) {
        if (hostname == null) return false;
        // The -1 limit keeps trailing empty strings, so a trailing dot leaves an empty part that
        // the loop rejects.
        String[] parts = hostname.split("\\.", -1);
        if (parts.length != 4) return false;
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            // The length and digit checks run before parseInt, so it cannot throw, and signs or
            // spaces are refused.
            if (parts[i].isEmpty() || parts[i].length() > 3) return false;
            for (char c : parts[i].toCharArray()) {
                if (c < '0' || c > '9') return false;
            }
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255) return false;
        }
        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168);
    }

    /**
     * Targets the local HTTP service on the given port and runs the first check at once; that
     * check schedules the following ones.
     */
    public void start(int port) {
        defaultFrameServer = "http://127.0.0.1:" + port;
        exe.execute(checkRunnable);
    }

    /**
     * Only stored; the id goes out with whichever load runs next.
     */
    public void cast(long photoId) {
        this.photoId = photoId;
    }

    /**
     * A nulled renderer makes queued loads return at once. shutdownNow interrupts the thread, so a
     * load waiting in its sleep loop exits through the InterruptedException handler.
     */
    public void shutdown() {
        renderer = null;
        exe.shutdownNow();
    }

    @Override
    public void progressNow() {
        exe.execute(progressRunnable);
    }

    @Override
    public void next() {
        exe.execute(nextRunnable);
    }

    @Override
    public void previous() {
        exe.execute(previousRunnable);
    }

    /**
     * Every exception is caught and logged here, so the runnable that called load still reaches
     * scheduleCheck and the periodic cycle continues.
     */
    private void load(String route) {
        try {
            // Copies the field so the null check and the photo renderer lookup use the same
            // reference; after shutdown the load is skipped.
            FrameRenderer renderer = this.renderer;
            if (renderer == null) {
                return;
            }

            BitmapRenderer photoRenderer = renderer.getPhotoRenderer();
            if (photoRenderer == null) {
                return;
            }

            photoRenderer.setVisible(true);

            // Polls every 10 ms while a transition runs; a progress of exactly 0 or 1 counts as
            // idle.
            float progress = photoRenderer.getProgress();
            while (progress > 0 && progress < 1) {
                Thread.sleep(10);
                progress = photoRenderer.getProgress();
            }

            // Stored settings supply the server, group and check period; the live frame size and
            // texture limit then overwrite the stored ones.
            DataPersistence.load(context, "default", data);
            data.setFrameWidth(this.renderer.getWidth());
            data.setFrameHeight(this.renderer.getHeight());
            data.setMaxTextureSize(this.renderer.getMaxTextureSize());

            String frameServer = data.getFrameServer(defaultFrameServer);
            String address = frameServer + "/api/" + route;
            address += "?frameGroup=" + data.getFrameGroup();
            address += "&frameWidth=" + data.getFrameWidth();
            address += "&frameHeight=" + data.getFrameHeight();
            if (photoId > -1) {
                address += "&photoId=" + photoId;
                photoId = -1;
            }

            JSONObject jsonObject = parser.getJsonObjectFromUrl(address);

            LinkedList<PhotoMeta> photoMetas = parseCurrent(jsonObject);

            JSONObject frameData = jsonObject.optJSONObject("data");
            // Server settings are parsed into a separate Data so they can feed the state key
            // before the shared settings change.
            Data data = DataPersistence.fromJson(frameData);

            String state = buildStateKey(photoMetas, data);
            // currentState is set only at the end, so a render that threw is retried on the next
            // check.
            if (state.equals(currentState)) {
                return;
            }

            ensureFullscreen();

            this.data.putAll(data);
            // The overlays get copies so the help branch can hide them without changing the shared
            // flags.
            Data infoData = new Data(this.data);
            Data qrData = new Data(this.data);

            // With photos, they are tessellated and shown with the merged settings. With none and
            // QR enabled, the help screen appears instantly and both overlays are hidden.
            // Otherwise an empty frame-sized bitmap is shown with the effect transition and power
            // save off.
            if (photoMetas.size() > 0) {
                NetworkBitmapLoader bitmapLoader = new NetworkBitmapLoader(frameServer);
                BitmapTessellation tessellation = new BitmapTessellation(bitmapLoader, true);
                Bitmap bitmap = tessellation.tessellate(photoMetas, this.data);
                photoRenderer.setBitmapAndWait(bitmap, this.data);
                this.renderer.setPowerSave(true);
            } else if (this.data.getShowQr()) {
                Log.i(TAG, "No photos. Showing help screen.");
                HelpGenerator generator = new HelpGenerator(context);
                Bitmap bitmap = generator.generateBitmap(this.data);

                Data transitionData = new Data();
                transitionData.setTransition("fade.glsl");
                transitionData.setTransitionPeriod(0);

                // Flipped vertically before upload, like the overlay bitmaps below.
                photoRenderer.setBitmapAndWait(flipVertical(bitmap), transitionData);
                this.renderer.setPowerSave(true);

                infoData.setShowInfo(false);
                qrData.setShowQr(false);
            } else {
                Bitmap bitmap = Bitmap.createBitmap(this.data.getFrameWidth(), this.data.getFrameHeight(), Bitmap.Config.ARGB_8888);

                Data transitionData = new Data();
                transitionData.setTransition("other/easteregg.glsl");
                transitionData.setTransitionPeriod(0);

                // The only branch that turns power save off.
                this.renderer.setPowerSave(false);
                photoRenderer.setBitmapAndWait(bitmap, transitionData);
            }

            updateInfoIfRequired(infoData);
            updateQrCodeIfRequired(qrData);

            currentState = state;
        } catch (InterruptedException e) {
            Log.e(TAG, "Controller interrupted");
        } catch (Throwable e) {
            Log.e(TAG, "Controller failed", e);
        }
    }

    /**
     * The finally block recycles the input even if createBitmap throws, so callers must not reuse
     * the bitmap they pass.
     */
    private Bitmap flipVertical(Bitmap bitmap) {
        try {
            // Returns a vertically mirrored copy; the source bitmap is recycled
            Matrix flip = new Matrix();
            flip.preScale(1f, -1f);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    flip, false);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Joins the values without separators. Only the first photo counts, so a change confined to
     * later tessellated photos does not cause a redraw.
     */
    private String buildStateKey(LinkedList<PhotoMeta> photoMetas, Data data) {
        StringBuilder sb = new StringBuilder();
        if (photoMetas.size() > 0) {
            sb.append(photoMetas.get(0).filename);
        }
        sb.append(data.getLanAddress());
        sb.append(data.getShowInfo());
        sb.append(data.getShowQr());
        sb.append(data.getFrameFill());
        return sb.toString();
    }

    /**
     * A missing current array throws JSONException, which load logs; an empty array gives an empty
     * list.
     */
    private LinkedList<PhotoMeta> parseCurrent(JSONObject jsonObject) throws JSONException {
        LinkedList<PhotoMeta> photoMetas = new LinkedList<>();
        JSONArray arr = jsonObject.getJSONArray("current");
        for (int i = 0; i < arr.length(); i++) {
            String filename = arr.getString(i);
            photoMetas.add(new PhotoMeta(filename));
        }
        return photoMetas;
    }

    /**
     * The delay is the check period from the shared data in milliseconds, so a period changed by
     * the server applies at the next reschedule.
     */
    private synchronized void scheduleCheck() {
        if (scheduledCheck != null) {
            scheduledCheck.cancel(false);
        }
        scheduledCheck = exe.schedule(checkRunnable, data.getCheckPeriod(), TimeUnit.MILLISECONDS);
    }

    private void ensureFullscreen() {
        if (context instanceof FrameActivity) {
            ((FrameActivity) context).threadSafeHideSystemUI();
        }
    }

    /**
     * Shows or hides the QR overlay from the flag. It regenerates the code only when the LAN
     * address differs from the last one drawn, and hiding leaves qrAddress as it is.
     */
    private void updateQrCodeIfRequired(Data qrCodeData) throws IOException, JSONException {
        renderer.getQrRenderer().setVisible(qrCodeData.getShowQr());
        if (!renderer.getQrRenderer().isVisible()) {
            return;
        }

        String address = qrCodeData.getLanAddress();
        if (Objects.equals(address, qrAddress)) { /* no change */
            return;
        }

        qrAddress = address;
        updateQrCode(address);
    }

    private void updateInfoIfRequired(Data data) throws JSONException {
        renderer.getInfoRenderer().setVisible(data.getShowInfo());
        if (!renderer.getInfoRenderer().isVisible()) {
            return;
        }

        // Redraws only when the address or frame size changed since the last draw.
        if (Objects.equals(infoAddress, data.getLanAddress()) && infoFrameWidth == data.getFrameWidth() && infoFrameHeight == data.getFrameHeight()) { /* no change */
            return;
        }

        infoAddress = data.getLanAddress();
        infoFrameWidth = data.getFrameWidth();
        infoFrameHeight = data.getFrameHeight();

        fadeInInformation(infoAddress, data);
    }

    private void updateQrCode(String address) {
        String text = context.getString(R.string.qr_add_photos);
        Bitmap bitmap = new QrAndActionGenerator(250, 300).generateBitmap(address, text);

        Data data = new Data();
        data.setTransition("fade.glsl");
        data.setTransitionPeriod(500);
        /* Swap it for the QrCode renderer */
        BitmapRenderer renderer = this.renderer.getQrRenderer();
        renderer.setBitmap(flipVertical(bitmap), data);
    }

    private void fadeInInformation(String address, Data data) {
        String frameSize = data.getFrameWidth() + " x " + data.getFrameHeight();

        // For a 4096 x 2160 frame with a limit of 4096 the label stays 4096 x 2160; with a limit
        // of 2048 it shows the limit instead.
        if (infoFrameWidth > data.getMaxTextureSize() || infoFrameHeight > data.getMaxTextureSize()) {
            frameSize = "GL_MAX_TEXTURE_SIZE = " + data.getMaxTextureSize();
        }

        Bitmap bitmap = new InfoGenerator(1000, 300).generateBitmap("4kFrame", data.getLanAddress(), frameSize);
        Data transitionData = new Data();
        transitionData.setTransition("fade.glsl");
        transitionData.setTransitionPeriod(500);
        /* Swap it for the Info renderer */
        BitmapRenderer renderer = this.renderer.getInfoRenderer();
        renderer.setBitmap(flipVertical(bitmap), transitionData);

        // Restarting the timer makes the overlay fade out 10 seconds after the latest redraw.
        if (fadeOutInfo != null) {
            fadeOutInfo.cancel(false);
        }
        fadeOutInfo = exe.schedule(fadeOutInfoTask, 10, TimeUnit.SECONDS);
    }

    private void fadeOutInformation() {
        BitmapRenderer infoRenderer = this.renderer.getInfoRenderer();
        clear(infoRenderer, 2000);
    }

    /**
     * Fades the renderer to a blank 16 by 16 bitmap over the given period and blocks until it
     * finishes.
     */
    private void clear(BitmapRenderer renderer, int transitionPeriod) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        Data data = new Data();
        data.setTransition("fade.glsl");
        data.setTransitionPeriod(transitionPeriod);
        renderer.setBitmapAndWait(bitmap, data);
    }

}
