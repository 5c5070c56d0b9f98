package standin;

/** What the search tests need of the server's package-private parts: photos, top and VIP. */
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

    /** Makes the user's info say that the user is a VIP until the given date. */
    public static void vip(StandInServer server, StandInServer.User vip, String till) {
        server.userInfoParts.add((user, info) -> {
            if (user == vip) {
                info.put("vip_till", till);
            }
        });
    }
}
