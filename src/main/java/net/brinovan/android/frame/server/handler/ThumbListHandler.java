/*
 * Builds the JSON listing of thumbnail filenames together with a copy of the frame data plus
 * storage usage. Cast and delete return it as their reply.
 */
package net.brinovan.android.frame.server.handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brinovan.android.frame.Data;
import net.brinovan.android.frame.server.ActiveFrame;
import net.brinovan.android.frame.server.PhotoMeta;
import net.brinovan.httpd.HttpRequest;
import net.brinovan.httpd.HttpRequestHandler;
import net.brinovan.httpd.HttpResponse;
import net.brinovan.httpd.response.JsonMapResponse;

public class ThumbListHandler implements HttpRequestHandler {

	private ActiveFrame frame;

	public ThumbListHandler(ActiveFrame frame) {
		this.frame = frame;
	}

	@Override
	public HttpResponse handle(HttpRequest request) throws IOException {
		Data data = new Data();
		// A copy is used so that the storage fields reach the reply without being written into the
		// frame's stored data.
		data.putAll(frame.data);
		data.put("storageUsed", String.valueOf(frame.playlist.getStorageUsed()));
		data.put("storageFree", String.valueOf(frame.playlist.getStorageFree()));

		List<String> files = new ArrayList<String>();
		// Filenames appear in the order getThumbs returns them.
		for (PhotoMeta photo : frame.playlist.getThumbs())
			files.add(photo.filename);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("thumbs", files);
		map.put("data", data);
		return new JsonMapResponse(map);
	}
}
