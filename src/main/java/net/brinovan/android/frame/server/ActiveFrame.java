/*
 * Pairs one frame id with fresh settings and a play list; the play list reads those settings as it
 * is built.
 */
package net.brinovan.android.frame.server;

import net.brinovan.android.frame.Data;

public class ActiveFrame {
    public final String id;
    public final Data data;
    public final ActivePlayList playlist;

    public ActiveFrame(String id, FrameServer server) {
        this.id = id;
        this.data = new Data();
        this.playlist = new ActivePlayList(server, data);
    }
}
