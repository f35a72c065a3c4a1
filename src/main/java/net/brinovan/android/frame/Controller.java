package net.brinovan.android.frame;

/**
 * What the frame screens drive: started once the server announces its port, then moved on by
 * time, by the remote control, or at once.
 */
public interface Controller {
    void start(int port);

    void shutdown();

    void progressNow();

    void next();

    void previous();
}
