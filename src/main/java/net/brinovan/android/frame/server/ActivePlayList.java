/*
 * Keeps the photo rotation for one frame, built from the .jpg files in the server's photo
 * directory. scan fills three lists of full-size, preview and thumb variants ordered by identity;
 * active holds the photos on show and list the full-size photos waiting. next and previous rotate
 * photos between list and active through a fresh PhotoSelector, select jumps to one photo, and add
 * and remove keep the lists and the photo files in step. Methods that change active run
 * synchronized and update lastChangeTime.
 */
package net.brinovan.android.frame.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.brinovan.android.frame.Data;

public class ActivePlayList {

    private static final Logger log = Logger.getLogger(ActivePlayList.class.getName());

    protected final FrameServer server;
    /**
     * Photos on show now, in the order the selector took them; empty until the constructor's first
     * next.
     */
    protected LinkedList<PhotoMeta> active;
    /**
     * Preview variants in the identity order scan gave them plus later adds; rotation never
     * reorders this list.
     */
    protected LinkedList<PhotoMeta> previews;
    protected LinkedList<PhotoMeta> thumbs;
    /**
     * Full-size photos not on show; next takes from its head and previous from its tail. Together
     * with active it holds every photo scan or add found and remove has not dropped.
     */
    protected LinkedList<PhotoMeta> list;
    /**
     * Bytes used by all files in the photo directory and bytes free on its file system, refreshed
     * after scan and after any add or remove that changed something.
     */
    protected long storageUsed;
    protected long storageFree;
    /**
     * Set by getActive to the time the active photos were last read.
     */
    protected long lastCheckTime;
    protected long lastChangeTime;

    /**
     * scan must run before next, because next walks list, which scan creates; with an empty
     * directory active simply stays empty.
     */
    public ActivePlayList(FrameServer server, Data data) {
        this.server = server;
        active = new LinkedList<>();
        scan();
        next(data);
    }

    public long getLastChangeTime() {
        return lastChangeTime;
    }

    public LinkedList<PhotoMeta> getPreviews() {
        return (new LinkedList<>(previews));
    }

    public LinkedList<PhotoMeta> getThumbs() {
        return (new LinkedList<>(thumbs));
    }

    /**
     * Unlike getPreviews and getThumbs this hands out the live list, so changes made by the caller
     * change the rotation.
     */
    public LinkedList<PhotoMeta> getList() {
        return (list);
    }

    public synchronized LinkedList<PhotoMeta> getActive() {
        lastCheckTime = getTime();
        return (new LinkedList<>(active));
    }

    /**
     * Puts the shown photos back at the tail of list, then offers list to the selector from the
     * head, moving each accepted photo into active. Because active is walked backwards its order
     * flips on the way back: active [A,B] with list [C,D] gives list [C,D,B,A]; a SingleSelector
     * then takes C, leaving active [C] and list [D,B,A].
     */
    private synchronized void activateNext(PhotoSelector selector) {

        Iterator<PhotoMeta> reverseIterator = active.descendingIterator();

        while (reverseIterator.hasNext()) {
            list.addLast(reverseIterator.next());
            reverseIterator.remove();
        }

        for (Iterator<PhotoMeta> iterator = list.iterator(); iterator.hasNext(); ) {
            PhotoMeta photo = iterator.next();
            if (selector.select(photo)) {
                active.add(photo);
                iterator.remove();
            }
        }

        lastChangeTime = getTime();
    }

    /**
     * Mirror of activateNext: shown photos return to the head of list in their own order, and the
     * selector sees list from the tail. With active [A] and list [X,Y,Z], list becomes [A,X,Y,Z]
     * and a SingleSelector takes Z, leaving list [A,X,Y].
     */
    private synchronized void activatePrevious(PhotoSelector selector) {

        Iterator<PhotoMeta> reverseIterator = active.descendingIterator();

        while (reverseIterator.hasNext()) {
            list.addFirst(reverseIterator.next());
            reverseIterator.remove();
        }

        for (Iterator<PhotoMeta> iterator = list.descendingIterator(); iterator.hasNext(); ) {
            PhotoMeta photo = iterator.next();
            if (selector.select(photo)) {
                active.add(photo);
                iterator.remove();
            }
        }

        lastChangeTime = getTime();
    }

    /**
     * Searches active and list, so a photo is found whether shown or waiting; null for an unknown
     * identity.
     */
    public synchronized PhotoMeta getPhoto(long identity) {

        List<PhotoMeta> allPhotos = new LinkedList<>(active);
        allPhotos.addAll(list);

        for (PhotoMeta photo : allPhotos) {
            if (photo.identity == identity) {
                return (photo);
            }
        }

        return (null);
    }

    /**
     * Searches only previews; null when the identity is not there.
     */
    public synchronized PhotoMeta getPreview(long identity) {

        for (PhotoMeta photo : previews) {
            if (photo.identity == identity) {
                return (photo);
            }
        }

        return (null);
    }

    /**
     * Rescans the whole directory for files of this identity and sorts each into full, preview or
     * thumb by PhotoMeta's size class; with several files of one class, the last one listed wins.
     * A .jpg name not in PhotoMeta's dotted form throws out of this method.
     */
    public synchronized void add(long identity) throws IOException {

        PhotoMeta fullSize = null;
        PhotoMeta previewSize = null;
        PhotoMeta thumbSize = null;

        for (File file : server.getPhotoDir().listFiles()) {
            if (file.getName().endsWith("jpg")) {
                PhotoMeta photo = new PhotoMeta(file.getName());
                if (photo.identity == identity) {
                    if (photo.thumb) {
                        thumbSize = photo;
                    } else if (photo.preview) {
                        previewSize = photo;
                    } else {
                        fullSize = photo;
                    }
                }
            }
        }

        // Same fallbacks as scan: a missing full size uses the preview, and a missing preview
        // makes the thumb serve as both preview and full size.
        if (fullSize == null) {
            fullSize = previewSize;
        }

        if (previewSize == null) {
            fullSize = thumbSize;
            previewSize = thumbSize;
        }

        // Nothing is added unless some variant was found. The new photo joins the end of the
        // queue. With no thumb, the preview stands in for it.
        if (fullSize != null) {
            thumbs.add((thumbSize != null) ? thumbSize : previewSize);
            previews.add(previewSize);
            list.add(fullSize);
            updateStorageStats();
        }
    }

    /**
     * Shown photos go back to the tail of list, and the chosen photo, shown or waiting, is taken
     * out of list and put first in active. Returns false and changes nothing when no photo has
     * this identity.
     */
    public synchronized boolean select(long identity, Data data) {

        boolean portrait = (data.getFrameHeight() > data.getFrameWidth());
        boolean fill = (data.getFrameFill());

        List<PhotoMeta> allPhotos = new LinkedList<>(active);
        allPhotos.addAll(list);

        for (PhotoMeta photo : allPhotos) {
            if (photo.identity == identity) {

                for (Iterator<PhotoMeta> iterator = active.descendingIterator(); iterator.hasNext(); ) {
                    list.addLast(iterator.next());
                    iterator.remove();
                }

                list.remove(photo);
                active.addFirst(photo);

                // In fill mode a photo whose orientation differs from the frame's gets a partner:
                // the first waiting photo with the chosen photo's orientation. Example: a portrait
                // photo on a landscape frame pulls in the first portrait photo from list; with
                // none, it is shown alone.
                if (fill && (photo.portrait != portrait)) {
                    for (Iterator<PhotoMeta> iterator = list.iterator(); iterator.hasNext(); ) {
                        PhotoMeta ophoto = iterator.next();
                        if ((photo.portrait == ophoto.portrait)) {
                            iterator.remove();
                            active.addLast(ophoto);
                            break;
                        }
                    }
                }

                lastChangeTime = getTime();
                return (true);
            }
        }

        return (false);
    }

    /**
     * thumbs decides whether the identity exists, since scan and add give every photo a thumbs
     * entry. Files are deleted for each list holding the identity; if it was on show, next refills
     * active from the waiting photos. An unknown identity returns false and deletes nothing.
     */
    public synchronized boolean remove(long identity, Data data) throws IOException {

        boolean removed = remove(identity, thumbs);

        if (removed) {
            remove(identity, previews);
            remove(identity, list);

            if (remove(identity, active)) {
                next(data);
            }
            updateStorageStats();
        }

        return (removed);
    }

    /**
     * A new selector each call, because selectors keep state between select calls. Portrait means
     * taller than wide, so a square frame counts as landscape; fill mode uses SameAspectSelector,
     * otherwise SingleSelector takes one photo.
     */
    public void next(Data data) {

        boolean portrait = (data.getFrameHeight() > data.getFrameWidth());
        activateNext((data.getFrameFill()) ? new SameAspectSelector(portrait) : new SingleSelector());
    }

    public void previous(Data data) {

        boolean portrait = (data.getFrameHeight() > data.getFrameWidth());
        activatePrevious((data.getFrameFill()) ? new SameAspectSelector(portrait) : new SingleSelector());
    }

    /**
     * Removes every entry with this identity and deletes its file; one PhotoMeta can sit in
     * several lists, and deleting a file already gone just returns false, which is ignored.
     */
    private synchronized boolean remove(long identity, LinkedList<PhotoMeta> list) {

        boolean removed = false;

        for (Iterator<PhotoMeta> iterator = list.iterator(); iterator.hasNext(); ) {
            PhotoMeta photo = iterator.next();
            if (photo.identity == identity) {
                new File(server.getPhotoDir(), photo.filename).delete();
                iterator.remove();
                removed = true;
            }
        }

        return (removed);
    }

    /**
     * Rebuilds list, previews and thumbs as new lists and leaves active alone, which suits the
     * constructor, where active is still empty.
     */
    private synchronized void scan() {

        Map<Long, PhotoMeta> fullSize = new HashMap<>();
        Map<Long, PhotoMeta> previewSize = new HashMap<>();
        Map<Long, PhotoMeta> thumbSize = new HashMap<>();

        for (File file : server.getPhotoDir().listFiles()) {
            if (file.getName().endsWith("jpg")) {

                PhotoMeta photo = new PhotoMeta(file.getName());

                // Thumb is checked last, overriding preview/full; each identity keeps one file per
                // size class, a later file of the same class replacing an earlier one.
                Map<Long, PhotoMeta> map = photo.preview ? previewSize : fullSize;
                map = photo.thumb ? thumbSize : map;

                map.put(photo.identity, photo);
            }
        }

        final Set<Long> idSet = new HashSet<>();
        idSet.addAll(thumbSize.keySet());
        idSet.addAll(fullSize.keySet());
        idSet.addAll(previewSize.keySet());

        // Ascending identities fix the starting show order, for example 3 before 10 before 42.
        final List<Long> ids = new ArrayList<>(idSet);
        Collections.sort(ids);

        LinkedList<PhotoMeta> fullList = new LinkedList<>();
        LinkedList<PhotoMeta> previewList = new LinkedList<>();
        LinkedList<PhotoMeta> thumbList = new LinkedList<>();
        for (long identity : ids) {
            PhotoMeta full = fullSize.get(identity);
            PhotoMeta preview = previewSize.get(identity);
            PhotoMeta thumb = thumbSize.get(identity);

            if (full == null) {
                full = preview;
            }

            // An identity with only a thumb uses it for all three lists. With a full size but
            // neither preview nor thumb, full becomes null here and the identity is left out.
            if (preview == null) {
                preview = thumb;
                full = thumb;
            }

            if (full != null) {
                fullList.add(full);
                previewList.add(preview);
                // With no thumb file the preview stands in, so all three lists stay the same
                // length and order.
                thumbList.add((thumb != null) ? thumb : preview);
            }
        }

        list = fullList;
        previews = previewList;
        thumbs = thumbList;

        updateStorageStats();
    }

    public long getStorageFree() {
        return (storageFree);
    }

    public long getStorageUsed() {
        return (storageUsed);
    }

    /**
     * Counts every file in the photo directory, not only .jpg names.
     */
    private void updateStorageStats() {

        long used = 0;

        for (File file : server.getPhotoDir().listFiles()) {
            used += file.length();
        }

        storageUsed = used;
        storageFree = server.getPhotoDir().getFreeSpace();
    }

    /**
     * Wall-clock milliseconds, so stored times jump if the device clock is changed.
     */
    public long getTime() {
        return (System.currentTimeMillis());
    }
}
