/*
 * Starts a FrameService before each test and destroys it after, then checks its HTTP API over
 * loopback using the FrameTests helpers. Tests cover uploads, thumbs, settings, playlist moves,
 * deletion, the QR code, the admin page, the TLS port, the notification and the TV channel. Each
 * photo is stored as files named id.width.height.jpg with a 13-character id, so tests split names
 * at index 13. Every upload leaves three files: the original, a preview and a thumb.
 */
package net.brinovan.android.frame.server;

import static net.brinovan.android.frame.FrameTests.getJson;
import static net.brinovan.android.frame.FrameTests.photo;
import static net.brinovan.android.frame.FrameTests.read;
import static net.brinovan.android.frame.FrameTests.request;
import static net.brinovan.android.frame.FrameTests.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.tv.TvContract;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.brinovan.android.frame.FrameTests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameServiceTest {

    /**
     * start() reassigns both fields, and one test calls it a second time after a restart.
     */
    private ServiceController<FrameService> service;
    private FrameServer server;

    @Before
    public void start() throws Exception {
        service = FrameTests.startService();
        server = service.get().getFrameServer();
    }

    @After
    public void stop() {
        service.destroy();
    }

    private String[] photoFiles() {
        // list gives names only, in no set order. Sorting makes the arrays comparable.
        String[] names = server.getPhotoDir().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void uploadedPhotosAppearWithPreviewsAndThumbs() throws Exception {
        assertEquals(1, upload(photo(1200, 800, Color.RED, Color.BLUE)).getJSONArray("thumbs").length());
        JSONArray thumbs = upload(photo(600, 900, Color.GREEN, Color.GREEN)).getJSONArray("thumbs");
        // New photos are added at the end of the list. Thumbs fit within 352 and previews within
        // 858: 1200x800 gives 352x235 (352 / 1.5 = 234.7, rounded) and 858x572, and 600x900 gives
        // 235x352 and 572x858.
        assertArrayEquals(thumbs.toString(), new String[]{".352.235.jpg", ".235.352.jpg"},
                new String[]{thumbs.getString(0).substring(13), thumbs.getString(1).substring(13)});
        assertEquals(thumbs.toString(), getJson("/api/thumbs").getJSONArray("thumbs").toString());

        String id = thumbs.getString(0).substring(0, 13);
        String other = thumbs.getString(1).substring(0, 13);
        // The sort is by string, so within one id "1200" sorts before "352", which sorts before
        // "858".
        assertArrayEquals(new String[]{id + ".1200.800.jpg", id + ".352.235.jpg", id + ".858.572.jpg",
                other + ".235.352.jpg", other + ".572.858.jpg", other + ".600.900.jpg"}, photoFiles());

        HttpURLConnection thumb = request("GET", "/photos/" + thumbs.getString(0), null);
        assertEquals("image/jpeg", thumb.getContentType());
        // 31536000 seconds is 365 days.
        assertEquals("max-age=31536000", thumb.getHeaderField("Cache-Control"));
        Bitmap bitmap = BitmapFactory.decodeStream(thumb.getInputStream());
        assertEquals(352, bitmap.getWidth());
        assertEquals(235, bitmap.getHeight());
        assertEquals(404, request("GET", "/photos/1.2.3.jpg", null).getResponseCode());
    }

    @Test
    public void emptyOrBrokenUploadFailsAndAddsNothing() throws Exception {
        // An empty body and a body that is not an image both give 500, and neither leaves any file
        // or thumb behind.
        assertEquals(500, request("POST", "/api/upload", new byte[0]).getResponseCode());
        assertEquals(500, request("POST", "/api/upload", "not a photo".getBytes()).getResponseCode());
        assertEquals(0, photoFiles().length);
        assertEquals(0, getJson("/api/thumbs").getJSONArray("thumbs").length());
    }

    @Test
    public void settingsPersistAndAreSanitised() throws Exception {
        // photoPeriod is in seconds, frameFill gets a value that is not a boolean, and the
        // transition has its slash URL-encoded. The reply keeps "30" as a string, decodes the
        // name, and drops frameFill.
        JSONObject data = getJson("/api/data?photoPeriod=30&showQr=false&frameFill=maybe&transition=other%2Feasteregg.glsl");
        assertEquals("30", data.getString("photoPeriod"));
        assertEquals("other/easteregg.glsl", data.getString("transition"));
        assertFalse(data.has("frameFill"));

        // A new FrameState built on the same server reads the settings back, with the period
        // stored in milliseconds: 30 becomes 30000.
        ActiveFrame frame = new FrameState(server).getFrame(null);
        assertEquals(30000, frame.data.getPhotoPeriod());
        assertFalse(frame.data.getShowQr());
    }

    private String current(String route) throws Exception {
        // Joins the size suffixes of the photos on show. A paired view gives two suffixes, such as
        // ".300.400.jpg.301.400.jpg".
        JSONArray current = getJson("/api/" + route + "?frameWidth=1920&frameHeight=1080").getJSONArray("current");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < current.length(); i++) {
            names.append(current.getString(i).substring(13));
        }
        return names.toString();
    }

    @Test
    public void castCurrentNextAndPreviousFollowThePlayList() throws Exception {
        upload(photo(400, 300, Color.RED, Color.RED));
        // After the second upload the list holds two thumbs, so index 1 is the portrait photo just
        // added.
        String portrait = upload(photo(300, 400, Color.RED, Color.RED)).getJSONArray("thumbs").getString(1).substring(0, 13);
        upload(photo(301, 400, Color.RED, Color.RED));

        // Starting at the first photo: next moves forward twice, previous moves back once, current
        // does not move, and progress moves forward just like next.
        assertEquals(".400.300.jpg", current("current"));
        assertEquals(".300.400.jpg", current("next"));
        assertEquals(".301.400.jpg", current("next"));
        assertEquals(".300.400.jpg", current("previous"));
        assertEquals(".300.400.jpg", current("current"));
        assertEquals(".301.400.jpg", current("progress"));

        // Filling a landscape frame pairs a portrait photo with the next portrait one
        getJson("/api/data?frameFill=true");
        // With frameFill on and a 1920x1080 frame, casting the 300x400 portrait pairs it with the
        // next portrait, 301x400. An unknown id gives 404.
        getJson("/api/cast/" + portrait);
        assertEquals(".300.400.jpg.301.400.jpg", current("current"));
        assertEquals(404, request("GET", "/api/cast/42", null).getResponseCode());
    }

    @Test
    public void deleteRemovesEveryFileOfAPhoto() throws Exception {
        String kept = upload(photo(1200, 800, Color.RED, Color.RED)).getJSONArray("thumbs").getString(0);
        // Index 1 is the second upload's thumb, so this is the id of the photo to delete.
        String id = upload(photo(900, 600, Color.RED, Color.RED)).getJSONArray("thumbs").getString(1).substring(0, 13);

        JSONArray thumbs = getJson("/api/delete/" + id).getJSONArray("thumbs");
        assertEquals(1, thumbs.length());
        assertEquals(kept, thumbs.getString(0));
        for (String name : photoFiles()) {
            assertFalse(name, name.startsWith(id));
        }
        // Only the three files of the kept photo remain.
        assertEquals(3, photoFiles().length);
        // Deleting an id that is already gone gives 404.
        assertEquals(404, request("GET", "/api/delete/" + id, null).getResponseCode());

        // The photo on show leaves the storage count too
        getJson("/api/cast/" + kept.substring(0, 13));
        // Once the photo on show is also deleted, the returned data reports storageUsed "0".
        assertEquals("0", getJson("/api/delete/" + kept.substring(0, 13)).getJSONObject("data").getString("storageUsed"));
    }

    @Test
    public void photosWithoutThumbShowTheirPreviewAndCanBeDeleted() throws Exception {
        String id = upload(photo(1200, 800, Color.RED, Color.RED)).getJSONArray("thumbs").getString(0).substring(0, 13);
        File dir = server.getPhotoDir();
        // Copies the original and preview under id "1" with no thumb, then adds 1 to the playlist
        // directly. The thumbs list then shows that photo's preview name in its place.
        Files.copy(new File(dir, id + ".1200.800.jpg").toPath(), new File(dir, "1.1200.800.jpg").toPath());
        Files.copy(new File(dir, id + ".858.572.jpg").toPath(), new File(dir, "1.858.572.jpg").toPath());
        server.getFrameState().getFrame(null).playlist.add(1);
        assertEquals("1.858.572.jpg", getJson("/api/thumbs").getJSONArray("thumbs").getString(1));

        // At the next start, neither photo has a thumb
        assertTrue(new File(dir, id + ".352.235.jpg").delete());
        service.destroy();
        start();
        // Deleting the uploaded photo leaves only photo 1, still shown by its preview.
        assertEquals("1.858.572.jpg", getJson("/api/delete/" + id).getJSONArray("thumbs").getString(0));
        getJson("/api/delete/1");
        // Deleting id 1 removes both copied files, so the folder ends empty.
        assertEquals(0, photoFiles().length);
    }

    @Test
    public void qrCodeLeadsToTheFrame() throws Exception {
        HttpURLConnection connection = request("GET", "/qr.png", null);
        assertEquals("image/png", connection.getContentType());
        Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        com.google.zxing.Result result = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
        assertEquals(server.getLanAddress(), result.getText());
        assertTrue(result.getText().startsWith("http://"));
    }

    @Test
    public void adminPageIsServed() throws Exception {
        HttpURLConnection root = request("GET", "/", null);
        // The 307 status is visible only because request does not follow redirects.
        assertEquals(307, root.getResponseCode());
        assertEquals("/admin/", root.getHeaderField("Location"));
        HttpURLConnection page = request("GET", "/admin/", null);
        assertEquals("text/html; charset=utf-8", page.getContentType());
        // The served page must refer to the upload endpoint, and a missing admin asset gives 404.
        assertTrue(read(page).contains("/api/upload"));
        assertEquals(404, request("GET", "/admin/missing.js", null).getResponseCode());
    }

    @Test
    public void tlsServerAnswers() throws Exception {
        // Accepts any certificate chain, and the verifier below accepts any host name. This lets
        // the handshake with the server on 9096 succeed whatever certificate it presents.
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, new TrustManager[]{trustAll}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:9096/api/data").openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        assertEquals(200, connection.getResponseCode());
        // A JSON object reply from /api/data shows the TLS listener reaches the same API.
        assertTrue(read(connection).startsWith("{"));
    }

    @Test
    public void notificationCarriesTheAddressAndStopEndsTheService() throws Exception {
        NotificationManager manager = service.get().getSystemService(NotificationManager.class);
        // The channel id and its user-visible name are both fixed strings.
        assertEquals("Photo frame web server", manager.getNotificationChannel("frameServiceChannel").getName());
        // Waits until the notification text equals the LAN address.
        FrameTests.await(() -> server.getLanAddress().equals(shadowOf(manager).getNotification(FrameService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT)));
        Notification notification = shadowOf(manager).getNotification(FrameService.NOTIFICATION_ID);
        // There are three actions, and the second is titled "Web admin".
        assertEquals(3, notification.actions.length);
        assertEquals("Web admin", notification.actions[1].title);

        // Broadcasting the STOP action must lead the service to stop itself.
        service.get().sendBroadcast(new Intent("net.brinovan.android.frame.STOP"));
        FrameTests.await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void channelHasOneProgramPerPhoto() throws Exception {
        ShadowContentResolver resolver = shadowOf(service.get().getContentResolver());
        // On start, the channel sync issues one delete and then inserts the channel row, which is
        // the first insert.
        FrameTests.await(() -> resolver.getDeleteStatements().size() == 1);
        ContentValues channel = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(TvContract.Channels.TYPE_PREVIEW, channel.getAsString(TvContract.Channels.COLUMN_TYPE));
        assertEquals("Photo Frame", channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));

        String thumb = upload(photo(1200, 800, Color.RED, Color.RED)).getJSONArray("thumbs").getString(0);
        // The upload adds one program insert, the second insert in all, and brings the delete
        // count to 2.
        FrameTests.await(() -> resolver.getInsertStatements().size() == 2);
        ContentValues program = resolver.getInsertStatements().get(1).getContentValues();
        String id = thumb.substring(0, 13);
        // Poster art points at the photo's 858x572 preview on loopback port 9095. The intent URI,
        // parsed back, carries the id as the long extra photoId.
        assertEquals("http://127.0.0.1:9095/photos/" + id + ".858.572.jpg", program.getAsString(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI));
        Intent intent = Intent.parseUri(program.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI), 0);
        assertEquals(Long.parseLong(id), intent.getLongExtra("photoId", -1));
        assertEquals(2, resolver.getDeleteStatements().size());

        getJson("/api/delete/" + id);
        // Deleting the photo adds one more delete and no insert.
        FrameTests.await(() -> resolver.getDeleteStatements().size() == 3);
        assertEquals(2, resolver.getInsertStatements().size());
    }
}
