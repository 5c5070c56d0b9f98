package standin;

/** For the gallery tests: a photo as the site's photo part would keep it, and who is in the gallery. */
public final class GalleryFixtures {

    private GalleryFixtures() {
    }

    /** Adds an approved photo to the user's photos; gives its address. */
    public static String addPhoto(StandInServer server, String email) {
        synchronized (server) {
            Profiles.Photo photo = new Profiles.Photo(9000 + server.profiles.photos.size(), server.findUser(email).oid);
            photo.url = photo.thumbnailUrl = server.storeFile(new byte[] {(byte) 0xff, (byte) 0xd8});
            photo.moderation = Profiles.Photo.APPROVED;
            server.profiles.photos.add(photo);
            return photo.url;
        }
    }

    public static boolean inGallery(StandInServer server, String email) {
        synchronized (server) {
            return server.paid.placementOf(server.findUser(email).oid) != null;
        }
    }
}
