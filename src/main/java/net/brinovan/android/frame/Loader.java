/*
 * Reads a classpath resource, resolved relative to this class, fully into bytes; subclasses reuse
 * getBytes for other streams.
 */
package net.brinovan.android.frame;

import java.io.IOException;
import java.io.InputStream;

import net.brinovan.httpd.util.StreamUtil;

public class Loader {
    public byte[] getResourceBytes(String resourceName) throws IOException {
        return getBytes(getClass().getResourceAsStream(resourceName));
    }

    protected byte[] getBytes(InputStream in) throws IOException {
        return StreamUtil.readFully(in);
    }

}
