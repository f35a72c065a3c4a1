/* Stand-in for the net.brinovan.httpd web server library, which no registry serves. */
package net.brinovan.httpd;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plain HTTP/1.1 server: one request per connection, each served on a worker thread.
 */
public class SimpleHttpServer implements Runnable {

    private static final Logger log = Logger.getLogger("net.brinovan.httpd");

    private final int port;
    private final HttpRequestHandler handler;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;

    public SimpleHttpServer(int port, HttpRequestHandler handler) {
        this.port = port;
        this.handler = handler;
    }

    /**
     * Binds the listening socket on all interfaces.
     */
    public void start() throws IOException {
        serverSocket = createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
    }

    protected ServerSocket createServerSocket() throws IOException {
        return new ServerSocket();
    }

    protected String getScheme() {
        return "http";
    }

    @Override
    public void run() {
        try {
            while (!serverSocket.isClosed()) {
                final Socket socket = serverSocket.accept();
                workers.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            }
        } catch (IOException e) {
            log.fine("Server socket closed: " + e);
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            log.fine("Failed to close server socket: " + e);
        }
        workers.shutdownNow();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            in.readFully(body);

            log.info(requestLine[0] + " " + requestLine[1]);
            HttpResponse response;
            try {
                response = handler.handle(new HttpRequest(this, requestLine[0], requestLine[1], body));
            } catch (Exception e) {
                log.log(Level.WARNING, "Failed " + requestLine[0] + " " + requestLine[1], e);
                byte[] message = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
                response = new HttpResponse(isNotFound(e) ? 404 : 500, "text/plain; charset=utf-8", message);
            }
            response.write(socket.getOutputStream());
        } catch (IOException | RuntimeException e) {
            log.fine("Connection failed: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                log.fine("Failed to close connection: " + e);
            }
        }
    }

    private static boolean isNotFound(Throwable e) {
        for (; e != null; e = e.getCause()) {
            if (e instanceof FileNotFoundException) {
                return true;
            }
        }
        return false;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private List<InetAddress> getAddresses() {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            addresses.add(address);
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Failed to list network interfaces", e);
        }
        return addresses;
    }

    public List<String> getServerAddresses() {
        List<String> serverAddresses = new ArrayList<>();
        for (InetAddress address : getAddresses()) {
            serverAddresses.add(toServerAddress(address));
        }
        return serverAddresses;
    }

    /**
     * The first address that other devices can reach, or null without a network.
     */
    public String getLanAddress() {
        for (InetAddress address : getAddresses()) {
            if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                return toServerAddress(address);
            }
        }
        return null;
    }

    private String toServerAddress(InetAddress address) {
        return getScheme() + "://" + address.getHostAddress() + ":" + getPort();
    }
}
