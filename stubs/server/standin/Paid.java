/*
 * Part of the stand-in server (see StandInServer): the paid services (gallery places, top
 * placement, VIP), charged to the user's coins. A paid action with too few coins is refused and
 * changes nothing.
 *
 * The gallery is a row of the latest placements, newest first, GALLERY_SIZE long; each placement
 * is published on the gallery channel. A purchase of N places puts the user in front at once; the
 * other N - 1 put the user in front again each time newer placements push the user out.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Paid {
    static final int PLACE_PRICE = 10;
    static final int TOP_PRICE = 20;
    static final int VIP_PRICE = 100;
    static final long VIP_SECONDS = 30 * 24 * 3600L;
    static final long FREE_TOP_SECONDS = 24 * 3600L;
    static final int GALLERY_SIZE = 20;
    static final String GALLERY_CHANNEL = "gallery";
    static final String NO_MONEY = "Недостаточно средств на счете. Пополните счет";

    /** A user's place in the gallery. */
    static class Placement {
        final int oid;
        final String unique;

        Placement(int oid, String unique) {
            this.oid = oid;
            this.unique = unique;
        }
    }

    private final StandInServer server;
    /** user's oid -> when the profile was last made top (seconds) */
    final Map<Integer, Long> topSince = new HashMap<>();
    /** user's oid -> when the user last made the profile top for free (seconds) */
    final Map<Integer, Long> freeTopAt = new HashMap<>();
    /** user's oid -> end of VIP (seconds) */
    final Map<Integer, Long> vipTill = new HashMap<>();
    final List<Placement> gallery = new ArrayList<>();
    /** user's oid -> gallery places bought and not yet used */
    final Map<Integer, Integer> places = new HashMap<>();
    final Map<Integer, String> slogans = new HashMap<>();
    /** user's oid -> id of the own photo shown in the gallery; none: the user's picture */
    final Map<Integer, Integer> galleryPhotos = new HashMap<>();
    private int nextPlacement = 1;

    Paid(StandInServer server) {
        this.server = server;
        server.actions.put("GET_GALLERY", call -> StandInServer.ok(galleryJson()));
        server.actions.put("GET_GALLERY_WITH_GMT", call -> StandInServer.ok(galleryJson())
                .put("message", StandInServer.httpDate(StandInServer.now())));
        server.actions.put("GET_ADD_TO_GALLERY", call -> StandInServer.ok(new JSONObject()
                .put("active", placementOf(call.user.oid) != null ? 1 : 0)
                .put("slogan", slogan(call.user.oid))
                .put("thumbnail_url", galleryPicture(call.user))));
        server.actions.put("ADD_TO_GALLERY", call -> {
            int quantity = call.integer("quantity");
            if (!Arrays.asList(1, 3, 5, 10).contains(quantity)) {
                return StandInServer.error("Неверное количество размещений");
            }
            if (!charge(call.user, quantity * PLACE_PRICE)) {
                return StandInServer.error(NO_MONEY);
            }
            places.put(call.user.oid, placesOf(call.user.oid) + quantity - 1);
            place(call.user);
            return StandInServer.ok(null);
        });
        server.actions.put("GET_ADD_TO_GALLERY_EDIT", call -> {
            JSONArray images = new JSONArray();
            for (Profiles.Photo photo : shownPhotos(call.user.oid)) {
                images.put(new JSONObject().put("num", photo.id).put("thumbnail_url", picture(photo))
                        .put("checked", Integer.valueOf(photo.id).equals(galleryPhotos.get(call.user.oid))));
            }
            return StandInServer.ok(new JSONObject().put("slogan", slogan(call.user.oid)).put("images", images));
        });
        server.actions.put("GALLERY_SAVE", call -> {
            int num = call.integer("num");
            if (num != 0 && shownPhoto(call.user.oid, num) == null) {
                return StandInServer.error("Фото не найдено");
            }
            galleryPhotos.put(call.user.oid, num);
            slogans.put(call.user.oid, call.string("slogan").trim());
            return StandInServer.ok(null);
        });
        server.actions.put("GET_MAKE_TOP", call -> {
            boolean free = freeTopAvailable(call.user.oid);
            return StandInServer.ok(new JSONObject()
                    .put("free_available", free ? 1 : 0)
                    .put("free_message", free ? "Бесплатно поднять анкету можно раз в сутки"
                            : "Следующее бесплатное поднятие: " + date(freeTopAt.get(call.user.oid) + FREE_TOP_SECONDS, "dd.MM.yyyy HH:mm"))
                    .put("rank_pos", rank(call.user.oid)));
        });
        server.actions.put("MAKE_TOP", call -> {
            String type = call.string("type");
            if (type.equals("FREE")) {
                if (!freeTopAvailable(call.user.oid)) {
                    return StandInServer.error("Бесплатно поднять анкету можно раз в сутки");
                }
                freeTopAt.put(call.user.oid, StandInServer.now());
            } else if (!type.equals("ACCOUNT")) {
                return StandInServer.error("Неизвестный способ оплаты");
            } else if (!charge(call.user, TOP_PRICE)) {
                return StandInServer.error(NO_MONEY);
            }
            topSince.put(call.user.oid, StandInServer.now());
            return StandInServer.ok(new JSONObject().put("rank_pos", rank(call.user.oid)));
        });
        server.actions.put("GET_VIP", call -> {
            JSONObject object = new JSONObject().put("vip_active", isVip(call.user.oid) ? 1 : 0)
                    .put("vip_price", VIP_PRICE + " монет за 30 дней");
            if (isVip(call.user.oid)) {
                object.put("vip_active_till", date(vipTill.get(call.user.oid), "dd.MM.yyyy"));
            }
            return StandInServer.ok(object);
        });
        server.actions.put("VIP", call -> {
            if (!call.string("type").equals("ACCOUNT")) {
                return StandInServer.error("Неизвестный способ оплаты");
            }
            if (!charge(call.user, VIP_PRICE)) {
                return StandInServer.error(NO_MONEY);
            }
            long from = isVip(call.user.oid) ? vipTill.get(call.user.oid) : StandInServer.now();
            vipTill.put(call.user.oid, from + VIP_SECONDS);
            return StandInServer.ok(new JSONObject().put("vip_active_till", date(from + VIP_SECONDS, "dd.MM.yyyy")));
        });
        // vip_till only while the user is a VIP: the app takes its presence for the VIP state.
        server.userInfoParts.add((user, info) -> info
                .put("gallery_channel", GALLERY_CHANNEL)
                .put("rank_pos", String.valueOf(rank(user.oid)))
                .put("vip_till", isVip(user.oid) ? date(vipTill.get(user.oid), "dd.MM.yyyy") : null));
    }

    /** When the user was last made top; 0 if never. Search lists later ones first. */
    long topSince(int oid) {
        Long since = topSince.get(oid);
        return since == null ? 0 : since;
    }

    /** The user's place in search: one more than the users made top later. */
    int rank(int oid) {
        int rank = 1;
        for (int other : server.users.keySet()) {
            if (topSince(other) > topSince(oid)) {
                rank++;
            }
        }
        return rank;
    }

    /** Takes the coins from the user's balance; false, taking nothing, when there are too few. */
    boolean charge(StandInServer.User user, int coins) {
        if (user.balance < coins) {
            return false;
        }
        user.balance -= coins;
        return true;
    }

    boolean freeTopAvailable(int oid) {
        Long at = freeTopAt.get(oid);
        return at == null || StandInServer.now() - at >= FREE_TOP_SECONDS;
    }

    boolean isVip(int oid) {
        Long till = vipTill.get(oid);
        return till != null && till > StandInServer.now();
    }

    int placesOf(int oid) {
        Integer left = places.get(oid);
        return left == null ? 0 : left;
    }

    Placement placementOf(int oid) {
        for (Placement placement : gallery) {
            if (placement.oid == oid) {
                return placement;
            }
        }
        return null;
    }

    /** Puts the user in front of the gallery and publishes it; those pushed out use a place left. */
    void place(StandInServer.User user) throws Exception {
        gallery.remove(placementOf(user.oid));
        Placement placement = new Placement(user.oid, "g" + nextPlacement++);
        gallery.add(0, placement);
        server.publish(GALLERY_CHANNEL, new JSONObject().put("object", galleryJson(placement)));
        while (gallery.size() > GALLERY_SIZE) {
            Placement out = gallery.remove(gallery.size() - 1);
            if (placesOf(out.oid) > 0) {
                places.put(out.oid, placesOf(out.oid) - 1);
                place(server.user(out.oid));
            }
        }
    }

    JSONArray galleryJson() throws Exception {
        JSONArray list = new JSONArray();
        for (Placement placement : gallery) {
            list.put(galleryJson(placement));
        }
        return list;
    }

    /** A gallery entry as the app reads it; its picture as a path on the site. */
    JSONObject galleryJson(Placement placement) throws Exception {
        StandInServer.User user = server.user(placement.oid);
        String path = galleryPicture(user).replaceFirst("^[a-zA-Z]+://[^/]+", "");
        return new JSONObject().put("oid", user.oid).put("name", user.name)
                .put("gal_slogan", slogan(user.oid)).put("online_now", user.isOnline() ? 1 : 0)
                .put("pic_path", path.isEmpty() ? "/pics/photo_small_na.gif" : path)
                .put("unique", placement.unique);
    }

    String slogan(int oid) {
        return slogans.containsKey(oid) ? slogans.get(oid) : "";
    }

    /** The photo the user chose for the gallery while others may see it, else the user's picture. */
    String galleryPicture(StandInServer.User user) {
        Integer id = galleryPhotos.get(user.oid);
        Profiles.Photo photo = id == null ? null : shownPhoto(user.oid, id);
        return photo != null ? picture(photo) : server.thumbnail(user);
    }

    /** The user's photos that others may see, the ones the gallery can show. */
    List<Profiles.Photo> shownPhotos(int oid) {
        List<Profiles.Photo> shown = new ArrayList<>();
        for (Profiles.Photo photo : server.profiles.photosOf(oid)) {
            if (photo.moderation == Profiles.Photo.APPROVED && photo.on && !photo.hidden) {
                shown.add(photo);
            }
        }
        return shown;
    }

    Profiles.Photo shownPhoto(int oid, int id) {
        for (Profiles.Photo photo : shownPhotos(oid)) {
            if (photo.id == id) {
                return photo;
            }
        }
        return null;
    }

    static String picture(Profiles.Photo photo) {
        return photo.thumbnailUrl != null ? photo.thumbnailUrl : photo.url;
    }

    static String date(long second, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(second * 1000));
    }
}
