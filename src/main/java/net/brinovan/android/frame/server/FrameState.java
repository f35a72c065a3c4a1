/*
 * Maps frame ids to their ActiveFrame, creating each on first request and reusing it afterwards; a
 * null id means "default".
 */
package net.brinovan.android.frame.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.brinovan.android.frame.DataPersistence;

public class FrameState {

    private final FrameServer server;
    private final Map<String, ActiveFrame> frames;

    public FrameState(FrameServer server) {
        this.server = server;
        this.frames = new HashMap<>();
    }

    public ActiveFrame getFrame(String id) throws IOException {

        if (id == null) {
            id = "default";
        }

        ActiveFrame frame = frames.get(id);

        if (frame == null) {

            frame = new ActiveFrame(id, server);

            // Settings load from the "default" entry whatever the id; the play list already took
            // its first photos from the fresh Data before this fills it.
            DataPersistence.load(server.getService(), "default", frame.data);

            frames.put(id, frame);
        }

        return (frame);
    }
}
