package standin;

/** What the search tests need of the server's package-private parts: photos and top placement. */
public final class SearchTestData {

    private SearchTestData() {
    }

    /** Gives the user an approved photo, hidden or not. */
    public static void photo(StandInServer server, StandInServer.User user, boolean hidden) {
        Profiles.Photo photo = new Profiles.Photo(server.profiles.photos.size() + 1, user.oid);
        photo.hidden = hidden;
        photo.moderation = Profiles.Photo.APPROVED;
        server.profiles.photos.add(photo);
    }

    /** Makes the user's profile top now. */
    public static void top(StandInServer server, StandInServer.User user) {
        server.paid.topSince.put(user.oid, StandInServer.now());
    }
}
