/* Stand-in for the net.brinovan.httpd web server library, which no registry serves. */
package net.brinovan.httpd;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * The same server over TLSv1.2, with the self-signed certificate of keystore.p12 beside it.
 */
public class SimpleTlsHttpServer extends SimpleHttpServer {

    private static final char[] PASSWORD = "frameserver".toCharArray();

    public SimpleTlsHttpServer(int port, HttpRequestHandler handler) {
        super(port, handler);
    }

    @Override
    protected ServerSocket createServerSocket() throws IOException {
        try (InputStream in = SimpleTlsHttpServer.class.getResourceAsStream("keystore.p12")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(keyManagers.getKeyManagers(), null, null);
            SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
            socket.setEnabledProtocols(new String[]{"TLSv1.2"});
            return socket;
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to set up TLS", e);
        }
    }

    @Override
    protected String getScheme() {
        return "https";
    }
}
