package net.brinovan.android.frame;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.os.Build;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.brinovan.android.frame.server.FrameServer;
import net.brinovan.android.frame.server.FrameService;
import net.brinovan.android.frame.server.PhotoMeta;

/**
 * The app's preview channel on the Android TV home screen, with the frame's photos as programs.
 */
public class FrameChannel {
    private static final String TAG = FrameChannel.class.getName();

    private final FrameService service;
    private final ExecutorService exe = Executors.newSingleThreadExecutor();
    private volatile long channelId = -1;

    private Runnable updatePrograms = new Runnable() {
        @Override
        public void run() {
            try {
                updatePrograms();
            } catch (Throwable t) {
                Log.w(TAG, "Failed to update programs", t);
            }
        }
    };

    public FrameChannel(FrameService service) {
        this.service = service;
    }

    /**
     * Finds this app's preview channel or adds it, then fills it with the photos.
     */
    public void initDefaultChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        ContentResolver resolver = service.getContentResolver();
        try (Cursor cursor = resolver.query(TvContract.Channels.CONTENT_URI, new String[]{TvContract.Channels._ID, TvContract.Channels.COLUMN_TYPE}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (TvContract.Channels.TYPE_PREVIEW.equals(cursor.getString(1))) {
                    channelId = cursor.getLong(0);
                }
            }
        }
        if (channelId == -1) {
            ContentValues values = new ContentValues();
            values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, service.getString(R.string.app_name));
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, new Intent(service, FrameActivity.class).toUri(Intent.URI_INTENT_SCHEME));
            channelId = ContentUris.parseId(resolver.insert(TvContract.Channels.CONTENT_URI, values));
        }
        TvContract.requestChannelBrowsable(service, channelId);
        requestProgramUpdate();
    }

    public void requestProgramUpdate() {
        exe.execute(updatePrograms);
    }

    public void stop() {
        exe.shutdownNow();
    }

    /**
     * Replaces the channel's programs with one per photo of the default frame.
     */
    private void updatePrograms() throws Exception {
        FrameServer server = service.getFrameServer();
        if (channelId == -1 || server == null) {
            return;
        }
        ContentResolver resolver = service.getContentResolver();
        resolver.delete(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null);
        for (PhotoMeta preview : server.getFrameState().getFrame("default").playlist.getPreviews()) {
            Intent intent = new Intent(service, FrameActivity.class).putExtra("photoId", preview.identity);
            ContentValues values = new ContentValues();
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_CLIP);
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, DateFormat.getDateTimeInstance().format(new Date(preview.identity)));
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, "http://127.0.0.1:" + server.getPort() + "/photos/" + preview.filename);
            values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
            resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, values);
        }
    }
}
