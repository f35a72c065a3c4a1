/*
 * Reads the whole body of an HTTP request to the given address into bytes, with a 500 ms connect
 * and 1 s read timeout. It reads through the stream helper inherited from Loader.
 */
package net.brinovan.android.frame.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.brinovan.android.frame.Loader;

public class NetworkLoader extends Loader {
    private static final String TAG = NetworkLoader.class.getName();

    public byte[] getUrlBytes(String address) throws IOException {
        URL url = new URL(address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(500);
        conn.setReadTimeout(1000);
        return getBytes(conn.getInputStream());
    }
}
