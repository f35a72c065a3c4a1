/*
 * Reads a photo's identity, pixel size, orientation and size class from its file name.
 */
package net.brinovan.android.frame.server;

public class PhotoMeta {

    private static final int THUMB_SIZE = 352;
    private static final int PREVIEW_SIZE = 858;

    public final String filename;
    public final long identity;
    public final int width;
    public final int height;
    public final float aspect;
    public final boolean portrait;
    public final boolean thumb;
    public final boolean preview;
    public final String type;

    /**
     * Expects "identity.width.height.….type": "42.1920.1080.jpg" gives width 1920, height 1080,
     * aspect about 1.78, landscape, neither thumb nor preview, type "jpg". Too few parts or
     * non-numeric fields throw.
     */
    public PhotoMeta(String filename) {

        this.filename = filename;

        String[] parts = filename.split("\\.");

        identity = Long.parseLong(parts[0]);
        width = Integer.parseInt(parts[1]);
        height = Integer.parseInt(parts[2]);
        aspect = (float)width / height;

        // Thumb means both sides at most 352; preview means not a thumb and both sides at most
        // 858, so 300x200 is a thumb and 800x600 a preview. Zero height gives an infinite or NaN
        // aspect, not an exception.
        thumb = (width <= THUMB_SIZE) && (height <= THUMB_SIZE);
        preview = (!thumb) && (width <= PREVIEW_SIZE) && (height <= PREVIEW_SIZE);

        // Square photos count as landscape.
        portrait = (width < height);
        type = parts[parts.length - 1];
    }
}
