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

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Arrays;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameServiceTest {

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
        String[] names = server.getPhotoDir().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void uploadedPhotosAppearWithPreviewsAndThumbs() throws Exception {
        long landscape = upload(photo(1200, 800, Color.RED, Color.BLUE)).getJSONArray("thumbs").length();
        assertEquals(1, landscape);
        JSONArray thumbs = upload(photo(600, 900, Color.GREEN, Color.GREEN)).getJSONArray("thumbs");
        assertArrayEquals(thumbs.toString(), new String[]{".352.235.jpg", ".235.352.jpg"},
                new String[]{thumbs.getString(0).substring(13), thumbs.getString(1).substring(13)});
        assertEquals(thumbs.toString(), getJson("/api/thumbs").getJSONArray("thumbs").toString());

        String id = thumbs.getString(0).substring(0, 13);
        String other = thumbs.getString(1).substring(0, 13);
        assertArrayEquals(new String[]{id + ".1200.800.jpg", id + ".352.235.jpg", id + ".858.572.jpg",
                other + ".235.352.jpg", other + ".572.858.jpg", other + ".600.900.jpg"}, photoFiles());

        HttpURLConnection thumb = request("GET", "/photos/" + thumbs.getString(0), null);
        assertEquals("image/jpeg", thumb.getContentType());
        assertEquals("max-age=31536000", thumb.getHeaderField("Cache-Control"));
        Bitmap bitmap = BitmapFactory.decodeStream(thumb.getInputStream());
        assertEquals(352, bitmap.getWidth());
        assertEquals(235, bitmap.getHeight());
        assertEquals(404, request("GET", "/photos/1.2.3.jpg", null).getResponseCode());
    }

    @Test
    public void emptyOrBrokenUploadFailsAndAddsNothing() throws Exception {
        assertEquals(500, request("POST", "/api/upload", new byte[0]).getResponseCode());
        assertEquals(500, request("POST", "/api/upload", "not a photo".getBytes()).getResponseCode());
        assertEquals(0, photoFiles().length);
        assertEquals(0, getJson("/api/thumbs").getJSONArray("thumbs").length());
    }

    @Test
    public void settingsPersistAndAreSanitised() throws Exception {
        JSONObject data = getJson("/api/data?photoPeriod=30&showQr=false&frameFill=maybe&transition=other%2Feasteregg.glsl");
        assertEquals("30", data.getString("photoPeriod"));
        assertEquals("other/easteregg.glsl", data.getString("transition"));
        assertFalse(data.has("frameFill"));

        ActiveFrame frame = new FrameState(server).getFrame(null);
        assertEquals(30000, frame.data.getPhotoPeriod());
        assertFalse(frame.data.getShowQr());
    }

    private String current(String route) throws Exception {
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
        String portrait = upload(photo(300, 400, Color.RED, Color.RED)).getJSONArray("thumbs").getString(1).substring(0, 13);
        upload(photo(301, 400, Color.RED, Color.RED));

        assertEquals(".400.300.jpg", current("current"));
        assertEquals(".300.400.jpg", current("next"));
        assertEquals(".301.400.jpg", current("next"));
        assertEquals(".300.400.jpg", current("previous"));
        assertEquals(".300.400.jpg", current("current"));
        assertEquals(".301.400.jpg", current("progress"));

        // Filling a landscape frame pairs a portrait photo with the next portrait one
        getJson("/api/data?frameFill=true");
        getJson("/api/cast/" + portrait);
        assertEquals(".300.400.jpg.301.400.jpg", current("current"));
        assertEquals(404, request("GET", "/api/cast/42", null).getResponseCode());
    }

    @Test
    public void deleteRemovesEveryFileOfAPhoto() throws Exception {
        String kept = upload(photo(1200, 800, Color.RED, Color.RED)).getJSONArray("thumbs").getString(0);
        String id = upload(photo(900, 600, Color.RED, Color.RED)).getJSONArray("thumbs").getString(1).substring(0, 13);

        JSONArray thumbs = getJson("/api/delete/" + id).getJSONArray("thumbs");
        assertEquals(1, thumbs.length());
        assertEquals(kept, thumbs.getString(0));
        for (String name : photoFiles()) {
            assertFalse(name, name.startsWith(id));
        }
        assertEquals(3, photoFiles().length);
        assertEquals(404, request("GET", "/api/delete/" + id, null).getResponseCode());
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
        assertEquals(307, root.getResponseCode());
        assertEquals("/admin/", root.getHeaderField("Location"));
        HttpURLConnection page = request("GET", "/admin/", null);
        assertEquals("text/html; charset=utf-8", page.getContentType());
        assertTrue(read(page).contains("/api/upload"));
        assertEquals(404, request("GET", "/admin/missing.js", null).getResponseCode());
    }
}
