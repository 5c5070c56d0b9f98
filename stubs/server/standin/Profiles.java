/*
 * Part of the stand-in server (see StandInServer): profiles, photos and their moderation.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

class Profiles {
    /** A user's photo; new photos wait for moderation. */
    static class Photo {
        static final int WAITING = 0;
        static final int APPROVED = 1;
        static final int REJECTED = 2;

        final int id;
        final int owner;
        String url;
        String thumbnailUrl;
        String title = "";
        boolean hidden;
        boolean on = true;
        boolean avatar;
        int moderation = WAITING;
        final long time = StandInServer.now();

        Photo(int id, int owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    final List<Photo> photos = new ArrayList<>();

    Profiles(StandInServer server) {
    }

    /** The user's photos, oldest first. */
    List<Photo> photosOf(int owner) {
        List<Photo> list = new ArrayList<>();
        for (Photo photo : photos) {
            if (photo.owner == owner) {
                list.add(photo);
            }
        }
        return list;
    }

    /** Whether others can see a photo of the user without a password. */
    boolean hasVisiblePhotos(int owner) {
        for (Photo photo : photosOf(owner)) {
            if (photo.moderation == Photo.APPROVED && photo.on && !photo.hidden) {
                return true;
            }
        }
        return false;
    }

    /** Whether all the user's approved photos are hidden ones. */
    boolean onlyHiddenPhotos(int owner) {
        boolean hidden = false;
        for (Photo photo : photosOf(owner)) {
            if (photo.moderation == Photo.APPROVED && photo.on) {
                if (!photo.hidden) {
                    return false;
                }
                hidden = true;
            }
        }
        return hidden;
    }
}
