/*
 * Reaches into a StandInServer's package-private state so tests can set up photos, gallery
 * placement, top rank and VIP without the paid actions; the photo and gallery helpers hold the
 * server's lock while they do.
 */
package standin;

/** What the tests need of the server's package-private parts: photos, gallery, top and VIP. */
public final class TestData {

    private TestData() {
    }

    /** Gives the user an approved photo, hidden or not; gives its address. */
    public static String photo(StandInServer server, StandInServer.User user, boolean hidden) {
        synchronized (server) {
            // The id is 9000 plus the count of stored photos, so with three photos already stored
            // the new one gets 9003.
            Profiles.Photo photo = new Profiles.Photo(9000 + server.profiles.photos.size(), user.oid);
            // The full picture and the thumbnail share one stored file's address.
            photo.url = photo.thumbnailUrl = server.storeFile(new byte[] {(byte) 0xff, (byte) 0xd8});
            photo.hidden = hidden;
            photo.moderation = Profiles.Photo.APPROVED;
            server.profiles.photos.add(photo);
            return photo.url;
        }
    }

    public static boolean inGallery(StandInServer server, String email) {
        synchronized (server) {
            // The email must name an existing user, since its oid is read with no check.
            return server.paid.placementOf(server.findUser(email).oid) != null;
        }
    }

    /** Makes the user's profile top now. */
    public static void top(StandInServer server, StandInServer.User user) {
        server.paid.topSince.put(user.oid, StandInServer.now());
    }

    /** Makes the user's info say that the user is a VIP until the given date. */
    public static void vip(StandInServer server, StandInServer.User vip, String till) {
        server.userInfoParts.add((user, info) -> {
            // Compares by identity, so only this very User object gets the date.
            if (user == vip) {
                info.put("vip_till", till);
            }
        });
    }
}
