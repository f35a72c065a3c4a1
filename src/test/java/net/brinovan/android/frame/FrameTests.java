/*
 * Gives the Robolectric tests their shared helpers. startService builds FrameService and runs the
 * main looper through await until its frame channel exists. surface drives a FrameRenderer through
 * creation and sizing with a fake GL10. The HTTP helpers make real requests over loopback to the
 * service's server, so they only work while a started service is listening. photo makes the JPEG
 * bytes that tests upload.
 */
package net.brinovan.android.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import net.brinovan.android.frame.gfx.gl.BitmapRenderer;
import net.brinovan.android.frame.gfx.gl.FrameRenderer;
import net.brinovan.android.frame.server.FrameService;
import net.brinovan.httpd.util.StreamUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: the host's parts (starting the service, the GL surface) and HTTP calls.
 */
public class FrameTests {

    /**
     * Every request helper builds its URL from this loopback address and the service's HTTP port.
     */
    public static final String SERVER = "http://127.0.0.1:" + FrameService.HTTP_PORT;

    /** Starts the service as the system does and waits until its server and channel are up. */
    public static ServiceController<FrameService> startService() throws Exception {
        // Runs create and then startCommand with flags 0 and start id 1, the order the system
        // uses.
        ServiceController<FrameService> service = Robolectric.buildService(FrameService.class).create().startCommand(0, 1);
        // The frame channel appearing is taken as the sign that startup has finished, so callers
        // can send HTTP requests at once.
        await(() -> service.get().getFrameChannel() != null);
        return service;
    }

    /** Waits for the condition, running the main looper meanwhile as the system would. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives a 15 second deadline. The check runs before each idle, so a condition that never
        // becomes true fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs the tasks queued on the main looper, and the sleep lets the service's
            // other threads make progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Plays the GL surface's part: created with a texture limit of 4096, then sized. */
    public static void surface(FrameRenderer renderer, int width, int height) {
        // Every GL10 method becomes a no-op that returns null. The one exception is glGetIntegerv
        // for GL_MAX_TEXTURE_SIZE, which writes 4096 into the first slot of its output array.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glGetIntegerv") && (int) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
                ((int[]) args[1])[0] = 4096;
            }
            return null;
        });
        // Created comes before changed, as on a real surface. The EGLConfig is passed as null.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
    }

    /** The picture that waits for the renderer's next draw (no GL draws here). */
    public static Bitmap pendingBitmap(BitmapRenderer renderer) {
        // Reads the private field by reflection, so renaming that field breaks these tests.
        return ReflectionHelpers.getField(renderer, "pendingBitmap");
    }

    public static HttpURLConnection request(String method, String path, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so tests can see the 307 status and its Location header.
        connection.setInstanceFollowRedirects(false);
        // With a null body nothing is written, and the method alone decides the request.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    public static String read(HttpURLConnection connection) throws IOException {
        // HttpURLConnection throws from getInputStream on statuses of 400 and above, so those
        // bodies are read from the error stream.
        InputStream in = (connection.getResponseCode() < 400) ? connection.getInputStream() : connection.getErrorStream();
        return new String(StreamUtil.readFully(in), StandardCharsets.UTF_8);
    }

    public static JSONObject getJson(String path) throws Exception {
        HttpURLConnection connection = request("GET", path, null);
        // Fails the test on any status other than 200 before it tries to parse JSON.
        assertEquals(200, connection.getResponseCode());
        return new JSONObject(read(connection));
    }

    public static JSONObject upload(byte[] photo) throws Exception {
        // The raw JPEG bytes are the whole request body, with no form encoding.
        HttpURLConnection connection = request("POST", "/api/upload", photo);
        assertEquals(200, connection.getResponseCode());
        return new JSONObject(read(connection));
    }

    /** A JPEG photo whose upper half has one colour and lower half another. */
    public static byte[] photo(int width, int height, int top, int bottom) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(top);
        // Splits at height / 2 as a float. For example, photo(600, 900, ...) fills rows 0 to 450
        // with top and rows 450 to 900 with bottom.
        canvas.drawRect(0, 0, width, height / 2f, paint);
        paint.setColor(bottom);
        canvas.drawRect(0, height / 2f, width, height, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG quality 95 is lossy, so decoded pixels may differ slightly from the colours given.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
