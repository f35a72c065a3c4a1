/*
 * Reads and updates the frame's stored settings. A request with any query parameters merges them
 * over the current values, sanitises the result, writes it back into the frame and saves it under
 * the name "default". The reply is always the frame's stored data as JSON.
 */
package net.brinovan.android.frame.server.handler;

import java.io.IOException;

import net.brinovan.android.frame.Data;
import net.brinovan.android.frame.DataPersistence;
import net.brinovan.android.frame.server.ActiveFrame;
import net.brinovan.android.frame.server.FrameServer;
import net.brinovan.httpd.HttpRequest;
import net.brinovan.httpd.HttpRequestHandler;
import net.brinovan.httpd.HttpResponse;
import net.brinovan.httpd.response.JsonMapResponse;

public class DataHandler implements HttpRequestHandler {

	private final ActiveFrame frame;
	private final FrameServer server;

	public DataHandler(ActiveFrame frame, FrameServer server) {
		this.frame = frame;
		this.server = server;
	}

	@Override
	public HttpResponse handle(HttpRequest request) throws IOException {
		// An empty query is a pure read: nothing is merged or saved.
		if (request.getQuery().size() > 0) {
			Data data = new Data();
			data.putAll(frame.data);
			// The storage figures are added before the merge, so they are copied into frame.data
			// and saved along with the query values.
			data.put("storageUsed", String.valueOf(frame.playlist.getStorageUsed()));
			data.put("storageFree", String.valueOf(frame.playlist.getStorageFree()));
			data.putAll(request.getQuery());
			data.sanitise();
			frame.data.putAll(data);
			DataPersistence.save(server.getService(), "default", frame.data);
		}
		// After an update this returns the merged and saved values, not the query alone.
		return new JsonMapResponse(frame.data);
	}
}
