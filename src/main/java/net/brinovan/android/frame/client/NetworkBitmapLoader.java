/*
 * Loads photo bytes over HTTP from the server address given at construction, requesting /photos/
 * followed by the filename.
 */
package net.brinovan.android.frame.client;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.brinovan.android.frame.BitmapLoader;

public class NetworkBitmapLoader extends BitmapLoader {
    private static final String TAG = NetworkBitmapLoader.class.getName();

    private String serverAddress;

    public NetworkBitmapLoader(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    @Override
    public byte[] getBitmapBytes(String filename) throws IOException {
        String address = serverAddress + "/photos/" + filename;
        Log.i(TAG, "Loading " + address);
        URL url = new URL(address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // A 500 ms connect and 1 s read timeout make an unreachable server fail fast. An error
        // status throws IOException from getInputStream.
        conn.setConnectTimeout(500);
        conn.setReadTimeout(1000);
        return getBytes(conn.getInputStream());
    }
}
