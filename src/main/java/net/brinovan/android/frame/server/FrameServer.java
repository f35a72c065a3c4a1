/*
 * Runs the frame's web server: one RootHandler answers both a plain HTTP listener and a TLS
 * listener on the next port, serving the photos directory under the service's files directory. The
 * constructor prepares the directory, FrameState and logging, then creates and starts both
 * servers; start must follow to run each server on its own named thread, and stop shuts both down.
 * Handlers reach the service, the shared FrameState and the photo directory through the getters.
 */
package net.brinovan.android.frame.server;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brinovan.android.frame.server.handler.RootHandler;
import net.brinovan.httpd.SimpleHttpServer;
import net.brinovan.httpd.SimpleTlsHttpServer;
import net.brinovan.httpd.util.NiceLogFormatter;

public class FrameServer {

    private static final Logger log = Logger.getLogger(FrameServer.class.getName());

    private final FrameService service;
    private final File photoDir;
    private final FrameState frameState;
    private final SimpleHttpServer httpServer;
    private final SimpleTlsHttpServer tlsHttpServer;

    public FrameServer(int port, FrameService service) throws IOException {

        this.service = service;

        // mkdirs leaves an existing directory as it is, so restarts keep earlier photos.
        photoDir = new File(service.getFilesDir(), "photos");
        photoDir.mkdirs();

        // FrameState builds each frame's play list on its first request, so no photos are read
        // here.
        frameState = new FrameState(this);

        setupLogging();

        // One handler instance serves both listeners, so plain and TLS requests work on the same
        // frames and photos.
        RootHandler rootHandler = new RootHandler(this);

        httpServer = new SimpleHttpServer(port, rootHandler);
        httpServer.start();

        for (final String serverAddress : httpServer.getServerAddresses()) {
            log.info("Listening to " + serverAddress);
        }

        // Port plus one: with 9095 for HTTP, TLS listens on 9096.
        // If the TLS server fails, the plain server is closed again, so its port is not left bound.
        try {
            tlsHttpServer = new SimpleTlsHttpServer(port + 1, rootHandler);
            tlsHttpServer.start();
        } catch (IOException | RuntimeException e) {
            httpServer.stop();
            throw e;
        }

        for (final String serverAddress : tlsHttpServer.getServerAddresses()) {
            log.info("Listening to " + serverAddress + " (TLSv1.2)");
        }
    }

    public FrameService getService() {
        return (service);
    }

    public FrameState getFrameState() {
        return (frameState);
    }

    public String getLanAddress() {
        return (httpServer.getLanAddress());
    }

    /**
     * Each server runs as a Runnable on its own thread; the constructor has already thrown if
     * either one failed to start.
     */
    public void start() {

        final Thread httpServerThread = new Thread(httpServer);
        httpServerThread.setName("http-server");
        httpServerThread.start();

        final Thread tlsHttpServerThread = new Thread(tlsHttpServer);
        tlsHttpServerThread.setName("tls-http-server");
        tlsHttpServerThread.start();
    }

    public void stop() {
        httpServer.stop();
        tlsHttpServer.stop();
    }

    /**
     * Lowers the root logger and its first handler to FINE, which needs the root logger to have at
     * least one handler, else getHandlers()[0] throws. Runs on every FrameServer construction.
     */
    private static void setupLogging() {

        Logger logger = Logger.getLogger("");
        logger.setLevel(Level.FINE);
        logger.getHandlers()[0].setLevel(Level.FINE);

        logger = Logger.getLogger("net.brinovan");
        NiceLogFormatter formatter = new NiceLogFormatter();
        LogConversion handler = new LogConversion();

        handler.setFormatter(formatter);
        handler.setLevel(Level.FINE);

        // net.brinovan records go only to LogConversion, so they are not also printed by the root
        // handlers. A later server reuses the handler that the first one added.
        logger.setUseParentHandlers(false);
        if (logger.getHandlers().length == 0) {
            logger.addHandler(handler);
        }
    }

    public File getPhotoDir() {
        return (photoDir);
    }

    /**
     * These are the ports the servers actually report, which the service broadcasts to the frame.
     */
    public int getPort() {
        return(httpServer.getPort());
    }

    public int getTlsPort() {
        return(tlsHttpServer.getPort());
    }
}
