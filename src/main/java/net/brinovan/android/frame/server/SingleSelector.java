/*
 * Stateful selector that accepts one photo: the first offered, or with a search photo the first
 * whose filename matches.
 */
package net.brinovan.android.frame.server;

public class SingleSelector implements PhotoSelector{

    private PhotoMeta firstPhoto;
    private PhotoMeta search;

    public SingleSelector() {
    }

    public SingleSelector(PhotoMeta search) {
        this.search = search;
    }

    @Override
    public boolean select(PhotoMeta photo) {

        // Once a photo is taken every later candidate is refused, so each pass needs a new
        // instance.
        if (firstPhoto != null) {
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

        return (false);
    }
}
