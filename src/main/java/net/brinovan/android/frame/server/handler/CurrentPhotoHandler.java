/*
 * Serves the frame's current photo list and display data, and is the base for the next, previous
 * and progress handlers. Each call merges the stored frame data with the query into a per-request
 * Data. Under a lock on the frame, the call then either selects an explicitly requested photo or
 * lets the slideshow clock decide whether to advance. It reads the active list while still holding
 * that lock and builds the JSON reply from a snapshot of filenames afterwards.
 */
package net.brinovan.android.frame.server.handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.brinovan.android.frame.Data;
import net.brinovan.android.frame.gfx.gl.ShaderLoader;
import net.brinovan.android.frame.server.ActiveFrame;
import net.brinovan.android.frame.server.FrameServer;
import net.brinovan.android.frame.server.PhotoMeta;
import net.brinovan.httpd.HttpRequest;
import net.brinovan.httpd.HttpRequestHandler;
import net.brinovan.httpd.HttpResponse;
import net.brinovan.httpd.response.JsonMapResponse;

public class CurrentPhotoHandler implements HttpRequestHandler {

	protected final FrameServer server;
	protected final ActiveFrame frame;

	public CurrentPhotoHandler(FrameServer server, ActiveFrame frame) {
		this.server = server;
		this.frame = frame;
	}

	@Override
	public HttpResponse handle(HttpRequest request) throws IOException {
		LinkedList<PhotoMeta> photos;
		Data data = getData(request);
		// Selection, the advance check and reading the active list happen under one lock, so
		// concurrent polls cannot advance the playlist twice for the same period.
		synchronized (frame) {
			// A photo id of -1 means none was requested, so the timed slideshow logic runs; any
			// other id jumps straight to that photo.
			if (data.getPhotoId() == -1)
				maybeUpdatePhoto(data);
			else {
				String transition = ShaderLoader.getRandomTransition();
				data.setTransition(transition);
				// The same transition is written to the reply data and to the stored frame data,
				// so both sides agree on the effect.
				frame.data.setTransition(transition);
				frame.data.setFrameWidth(data.getFrameWidth());
				frame.data.setFrameHeight(data.getFrameHeight());
				frame.playlist.select(data.getPhotoId(), data);
			}
			photos = frame.playlist.getActive();
		}

		// The filenames are copied outside the lock from the list reference taken inside it.
		List<String> files = new ArrayList<String>();
		for (PhotoMeta photo : photos)
			files.add(photo.filename);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("current", files);
		map.put("data", data);
		return new JsonMapResponse(map);
	}

	protected Data getData(HttpRequest request) {
		Data data = new Data();
		data.putAll(frame.data);
		data.setLanAddress(request.server.getLanAddress());
		data.putAll(request.getQuery());
		data.sanitise();
		return data;
	}

	/**
	 * Advances the playlist once the photo period has elapsed since the last change; an
	 * orientation change removes the waiting time.
	 */
	private void maybeUpdatePhoto(Data data) {
		long time = frame.playlist.getTime();
		long period = frame.data.getPhotoPeriod();
		long last = frame.playlist.getLastChangeTime();
		long allowance = 0;

		// A negative period disables automatic advancing entirely.
		if (period < 0)
			return;

		// With no active photos the period drops to 0, so the next poll advances as soon as the
		// clock has moved past the last change.
		if (frame.playlist.getActive().size() == 0)
			period = 0;
		// an orientation change moves on immediately
		if ((frame.data.getFrameWidth() > frame.data.getFrameHeight()) != (data.getFrameWidth() > data
				.getFrameHeight())) {
			// previous is called with the stored data before the new size is recorded, and
			// allowance stays 0.
			frame.playlist.previous(frame.data);
			frame.data.setFrameWidth(data.getFrameWidth());
			frame.data.setFrameHeight(data.getFrameHeight());
		} else
			allowance = period;

		// The test is strict: with period 10000 and last 5000, time 15000 keeps the photo and
		// 15001 advances it; with allowance 0 an equal time still does not advance.
		if (time > last + allowance) {
			frame.playlist.next(data);
			String transition = ShaderLoader.getRandomTransition();
			data.setTransition(transition);
			frame.data.setTransition(transition);
		}
	}
}
