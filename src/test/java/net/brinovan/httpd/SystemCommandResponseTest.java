/*
 * Runs SystemCommandResponse with an echo command and checks the raw bytes it writes. It must
 * write a 200 text/plain head without Content-Length, followed by the command's output as the
 * body.
 */
package net.brinovan.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import net.brinovan.android.frame.server.handler.response.SystemCommandResponse;

import org.junit.Test;

public class SystemCommandResponseTest {

    @Test
    public void commandOutputIsStreamedAsText() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpResponse command = new SystemCommandResponse("echo screensaver");
        command.write(out);
        String response = out.toString("UTF-8");
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\nContent-Type: text/plain"));
        assertFalse(response, response.contains("Content-Length"));
        // The body starts 4 bytes after the first blank line, CRLF CRLF. echo ends its output with
        // a newline.
        assertEquals("screensaver\n", response.substring(response.indexOf("\r\n\r\n") + 4));
    }
}
