/*
 * Supplies photo bytes from classpath resources under /images/ instead of the network, through the
 * inherited resource reader.
 */
package net.brinovan.android.frame.client;

import android.util.Log;

import java.io.IOException;

import net.brinovan.android.frame.BitmapLoader;

public class ResourceBitmapLoader extends BitmapLoader {
    private static final String TAG = ResourceBitmapLoader.class.getName();

    @Override
    public byte[] getBitmapBytes(String filename) throws IOException {
        String resourceName = "/images/" + filename;
        Log.i(TAG, "Loading " + resourceName);
        return getResourceBytes(resourceName);
    }
}
