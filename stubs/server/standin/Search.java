/*
 * Part of the stand-in server (see StandInServer): the search settings kept per user, the search
 * itself (paged, tied to the start time of its first page) and who viewed my profile.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Search {
    static final int PAGE = 20;
    /** The pictures that the app shows from its own drawables instead of loading them. */
    static final String NO_PHOTO = "http://dating-site.example/pics/photo_small_na.gif";
    static final String LOCKED_PHOTO = "http://dating-site.example/pics/photo_small_locked.gif";

    /** A user's search settings. */
    static class Settings {
        String iAm;
        String lookFor;
        int ageFrom = 18;
        int ageTo = 80;
        String whereKey;
        boolean withPhotos;
        boolean hideHiddenOnlyPhotos;
        boolean onlineOnly;
    }

    /** A search as its first page found it: when it started and whom it found, in order. */
    static class Found {
        final long start = StandInServer.now();
        final List<Integer> oids = new ArrayList<>();
    }

    private final StandInServer server;
    final Map<Integer, Settings> settings = new HashMap<>();
    final Map<Integer, Found> searches = new HashMap<>();
    /** How long the pages of a search may be asked for. */
    long lifetimeSeconds = 1800;

    Search(StandInServer server) {
        this.server = server;
        server.actions.put("GET_SEARCH_SETTINGS", call -> {
            Settings s = settingsOf(call.user);
            String[] key = (s.whereKey + "_0_0").split("_");
            Places.Place place = Places.byKey(s.whereKey);
            return StandInServer.ok(new JSONObject().put("i_am", s.iAm).put("look_for", s.lookFor)
                    .put("age_from", s.ageFrom).put("age_to", s.ageTo)
                    .put("with_photos", s.withPhotos).put("hide_hidden_only_photos", s.hideHiddenOnlyPhotos)
                    .put("online_only", s.onlineOnly)
                    .put("country_id", key[0]).put("region_id", key[1]).put("city_id", key[2])
                    .put("where", place == null ? "Везде" : place.name));
        });
        server.actions.put("SAVE_SEARCH_SETTINGS", call -> {
            Settings s = settingsOf(call.user);
            s.iAm = call.string("i_am");
            s.lookFor = call.string("look_for");
            s.ageFrom = call.integer("age_from");
            s.ageTo = call.integer("age_to");
            s.whereKey = call.string("where_key");
            s.withPhotos = Boolean.parseBoolean(call.string("with_photos"));
            s.hideHiddenOnlyPhotos = Boolean.parseBoolean(call.string("hide_hidden_only_photos"));
            s.onlineOnly = Boolean.parseBoolean(call.string("online_only"));
            return StandInServer.ok(null);
        });
        server.actions.put("GET_SEARCH_RESULTS", call -> {
            Found found;
            if (!call.params.has("start_time")) {
                found = find(call.user);
                searches.put(call.user.oid, found);
            } else {
                found = searches.get(call.user.oid);
                if (found == null || found.start != call.integer("start_time")
                        || StandInServer.now() - found.start >= lifetimeSeconds) {
                    return StandInServer.ok(new JSONArray()).put("message", "STOP_EXPIRED");
                }
            }
            JSONArray page = new JSONArray();
            int offset = Math.max(call.integer("offset"), 0);
            for (int i = offset; i < found.oids.size() && i < offset + PAGE; i++) {
                page.put(result(server.user(found.oids.get(i))));
            }
            JSONObject answer = StandInServer.ok(page);
            return call.params.has("start_time") ? answer : answer.put("extra", found.start);
        });
        server.actions.put("GET_VIEWS", call -> {
            // The latest view by each viewer within the period, latest first.
            long since = StandInServer.now() - call.integer("period") * 24 * 3600L;
            Map<Integer, Long> viewers = new HashMap<>();
            for (StandInServer.ProfileView view : server.views) {
                if (view.viewed == call.user.oid && view.time > since) {
                    viewers.merge(view.viewer, view.time, Math::max);
                }
            }
            List<Integer> oids = new ArrayList<>(viewers.keySet());
            oids.sort((a, b) -> Long.compare(viewers.get(b), viewers.get(a)));
            JSONArray page = new JSONArray();
            int offset = Math.max(call.integer("offset"), 0);
            for (int i = offset; i < oids.size() && i < offset + PAGE; i++) {
                StandInServer.User user = server.user(oids.get(i));
                page.put(result(user).put("gender", user.gender == null ? "" : user.gender).put("state", 1)
                        .put("last_viewed", date(viewers.get(user.oid)))
                        .put("last_online_descr", user.isOnline() ? "онлайн" : date(user.lastSeen)));
            }
            return StandInServer.ok(page);
        });
        server.staffCommands.put("view", words -> {
            // view VIEWER VIEWED [DAYS AGO]: the viewer opened the profile
            server.recordView(server.findUser(words[1]).oid, server.findUser(words[2]).oid);
            if (words.length > 3) {
                server.views.get(server.views.size() - 1).time -= Long.parseLong(words[3]) * 24 * 3600;
            }
            return "view recorded";
        });
        server.staffCommands.put("person", words -> {
            // person EMAIL "GENDER DD.MM.YYYY PLACE": what registration would have set
            StandInServer.User user = server.findUser(words[1]);
            String[] more = (words[2] + " " + words[3]).split(" ");
            user.gender = more[0];
            user.birth = more[1];
            user.place = Integer.parseInt(more[2]);
            return "person set";
        });
        server.staffCommands.put("searchlife", words -> {
            lifetimeSeconds = Long.parseLong(words[1]);
            return "searches last " + words[1] + " s";
        });
    }

    /** The user's settings; at first: the other gender, 18 to 80, anywhere, all switches off. */
    Settings settingsOf(StandInServer.User user) {
        Settings s = settings.get(user.oid);
        if (s == null) {
            s = new Settings();
            s.iAm = user.gender == null ? "" : user.gender;
            s.lookFor = "F".equals(user.gender) ? "M" : "F";
            s.whereKey = "0_0_0";
            settings.put(user.oid, s);
        }
        return s;
    }

    /** The users that the searcher's settings allow: the latest made top first, then the latest seen. */
    Found find(StandInServer.User searcher) {
        Settings s = settingsOf(searcher);
        Places.Place where = Places.byKey(s.whereKey);
        List<StandInServer.User> matching = new ArrayList<>();
        for (StandInServer.User user : server.users.values()) {
            Places.Place place = Places.PLACES.get(user.place);
            if (user == searcher || !user.emailConfirmed || !s.lookFor.equals(user.gender)
                    || user.age() < s.ageFrom || user.age() > s.ageTo
                    || (s.onlineOnly && !user.isOnline())
                    || (where != null && (place == null || !place.within(where)))) {
                continue;
            }
            boolean visible = server.profiles.hasVisiblePhotos(user.oid);
            if (s.withPhotos && !visible && (s.hideHiddenOnlyPhotos || !server.profiles.onlyHiddenPhotos(user.oid))) {
                continue;
            }
            matching.add(user);
        }
        matching.sort((a, b) -> server.paid.topSince(a.oid) != server.paid.topSince(b.oid)
                ? Long.compare(server.paid.topSince(b.oid), server.paid.topSince(a.oid))
                : Long.compare(b.lastSeen, a.lastSeen));
        Found found = new Found();
        for (StandInServer.User user : matching) {
            found.oids.add(user.oid);
        }
        return found;
    }

    /** A user as a search result or a view shows it. */
    JSONObject result(StandInServer.User user) throws JSONException {
        int photos = 0;
        String big = NO_PHOTO;
        for (Profiles.Photo photo : server.profiles.photosOf(user.oid)) {
            if (photo.moderation == Profiles.Photo.APPROVED && photo.on && !photo.hidden) {
                big = photos++ == 0 ? photo.url : big;
            }
        }
        if (photos == 0 && server.profiles.onlyHiddenPhotos(user.oid)) {
            big = LOCKED_PHOTO;
        }
        return new JSONObject().put("oid", user.oid).put("id", user.oid).put("name", user.name)
                .put("age", String.valueOf(user.age())).put("place_descr", Places.description(user.place))
                .put("online_now", user.isOnline() ? 1 : 0).put("photos_found", String.valueOf(photos))
                .put("thumbnail_url", server.thumbnail(user)).put("thumbnail_big_url", big);
    }

    static String date(long second) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(second * 1000));
    }
}
