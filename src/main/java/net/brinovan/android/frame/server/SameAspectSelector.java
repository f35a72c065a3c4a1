/*
 * Stateful fill-mode selector: takes the first photo offered, and a second of the same orientation
 * only when the first does not match the frame's orientation.
 */
package net.brinovan.android.frame.server;

public class SameAspectSelector implements PhotoSelector {

    private PhotoMeta firstPhoto;
    private PhotoMeta secondPhoto;
    private PhotoMeta search;
    private boolean portrait;

    public SameAspectSelector(boolean portrait) {
        this.portrait = portrait;
    }

    /**
     * Search mode skips candidates until one with the same filename appears, which becomes the
     * first; frame orientation stays false, meaning landscape.
     */
    public SameAspectSelector(PhotoMeta search) {
        this.search = search;
    }

    @Override
    public boolean select(PhotoMeta photo) {

        if (firstPhoto != null && secondPhoto != null) {
            return (false);
        }

        if (search != null) {
            if (photo.filename.equals(search.filename)) {
                search = null;
            } else {
                return (false);
            }
        }

        if (firstPhoto == null) {
            firstPhoto = photo;
            return (true);
        }

        // Landscape frame, portrait first photo: the next portrait candidate is taken as second
        // and all later ones refused; a landscape first photo stands alone.
        if (portrait == firstPhoto.portrait) {
            return (false);
        }

        if (firstPhoto.portrait == photo.portrait) {
            secondPhoto = photo;
            return (true);
        }

        return (false);
    }
}
