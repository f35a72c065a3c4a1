package net.brinovan.android.frame.server.handler.response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.brinovan.httpd.HttpResponse;

/**
 * Runs a device command and sends its output as text as it comes, until the command ends or the
 * client goes; then the command is ended.
 */
public class SystemCommandResponse extends HttpResponse {

	private final Process process;

	public SystemCommandResponse(String command) throws IOException {
		super(200, "text/plain; charset=utf-8", null);
		process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
	}

	@Override
	protected void writeBody(OutputStream out) throws IOException {
		try (InputStream in = process.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} finally {
			process.destroy();
		}
	}
}
