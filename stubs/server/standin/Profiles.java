/*
 * Part of the stand-in server (see StandInServer): profiles, photos and their moderation.
 *
 * A new photo waits for moderation; staff approve or reject it (staff commands "approve ID",
 * "reject ID"). Others see a user's approved photos that are on; a hidden one shows as "HIDDEN"
 * until the owner's hidden-photo password is given. The avatar is an approved, open photo that is
 * on; it is the user's picture (thumbnail_url).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

    /** The categories of GET_USER_PHOTOS, by key: see category(). */
    static final String[] CATEGORIES = {"Фото", "Скрытые фото", "На проверке", "Отклонённые"};

    private final StandInServer server;
    final List<Photo> photos = new ArrayList<>();
    /** user's oid -> the password that shows the user's hidden photos */
    final Map<Integer, String> hiddenPasswords = new HashMap<>();
    private int nextPhotoId = 1;

    Profiles(StandInServer server) {
        this.server = server;
        server.actions.put("GET_ANKETA_FULL", call -> {
            StandInServer.User user = server.user(call.integer("corr_oid"));
            if (user == null) {
                return StandInServer.error("Анкета не найдена");
            }
            server.recordView(call.user.oid, user.oid);
            int contactId = user.oid == call.user.oid ? 0 : server.messaging.contact(call.user.oid, user.oid).id;
            return StandInServer.ok(new JSONObject()
                    .put("id", contactId)
                    .put("name", user.name)
                    .put("age", user.age())
                    .put("place_descr", Places.description(user.place))
                    .put("photos", shownPhotos(user.oid, false))
                    .put("anketa", anketa(user))
                    .put("user_online_now", user.isOnline() ? 1 : 0)
                    .put("last_online", lastOnline(user)));
        });
        server.actions.put("GET_PHOTOS", call -> {
            int owner = call.integer("corr_oid");
            String password = hiddenPasswords.getOrDefault(owner, "");
            if (password.isEmpty() || !password.equals(call.string("photo_password"))) {
                return StandInServer.error("Неверный пароль");
            }
            return StandInServer.ok(new JSONObject().put("photos", shownPhotos(owner, true)));
        });
        server.actions.put("ADD_FAVOURITE", call -> {
            StandInServer.User other = server.user(call.integer("corr_oid"));
            if (other == null || other.oid == call.user.oid) {
                return StandInServer.error("Анкета не найдена");
            }
            server.messaging.contact(call.user.oid, other.oid).folder = 2;
            return StandInServer.ok(null);
        });
        server.actions.put("GET_USER_PHOTOS", call -> {
            List<Photo> own = photosOf(call.user.oid);
            JSONObject categories = new JSONObject();
            for (int i = 0; i < CATEGORIES.length; i++) {
                JSONArray list = new JSONArray();
                for (Photo photo : own) {
                    if (category(photo) == i) {
                        list.put(json(photo));
                    }
                }
                // With no photos at all, the first category comes empty: the screen says there are none.
                if (list.length() > 0 || (own.isEmpty() && i == 0)) {
                    categories.put(String.valueOf(i + 1), new JSONObject().put("name", CATEGORIES[i]).put("photos", list));
                }
            }
            return StandInServer.ok(new JSONObject()
                    .put("hidden_photo_password", hiddenPasswords.getOrDefault(call.user.oid, ""))
                    .put("categories", categories));
        });
        server.actions.put("GET_USER_PHOTO", call -> {
            Photo photo = own(call, call.integer("photo_oid"));
            return photo == null ? StandInServer.error("Фото не найдено") : StandInServer.ok(json(photo));
        });
        server.actions.put("SAVE_USER_PHOTO", call -> {
            JSONObject changed = call.params.optJSONObject("photo");
            Photo photo = changed == null ? null : own(call, changed.optInt("oid"));
            if (photo == null) {
                return StandInServer.error("Фото не найдено");
            }
            if (photo.moderation == Photo.REJECTED) {
                return StandInServer.error("Отклонённое фото можно только удалить");
            }
            boolean hidden = changed.optString("photo_type").equals("H");
            boolean on = changed.optInt("state") == 0;
            boolean avatar = changed.optInt("is_avatar") == 1;
            if (avatar && (photo.moderation != Photo.APPROVED || hidden || !on)) {
                return StandInServer.error("Главным может быть только одобренное открытое фото");
            }
            photo.title = changed.optString("descr");
            photo.hidden = hidden;
            photo.on = on;
            if (avatar) {
                for (Photo other : photosOf(photo.owner)) {
                    other.avatar = false;
                }
            }
            photo.avatar = avatar;
            avatarChanged(photo.owner);
            return StandInServer.ok(json(photo));
        });
        server.actions.put("DELETE_USER_PHOTO", call -> {
            Photo photo = own(call, call.integer("photo_oid"));
            if (photo == null) {
                return StandInServer.error("Фото не найдено");
            }
            photos.remove(photo);
            avatarChanged(photo.owner);
            return StandInServer.ok(null);
        });
        server.actions.put("SAVE_HIDDEN_PHOTO_PASSWORD", call -> {
            hiddenPasswords.put(call.user.oid, call.string("hidden_photo_password"));
            return StandInServer.ok(null);
        });
        server.actions.put("UPLOAD_USER_PHOTO", call -> upload(call.user.oid, call.files.get("photo_file"),
                call.string("photo_title"), call.string("photo_hidden").equals("1")));
        server.actions.put("UPLOAD_USER_PHOTO_BASE64", call -> {
            byte[] content;
            try {
                content = Base64.getMimeDecoder().decode(call.string("photoBASE64"));
            } catch (IllegalArgumentException e) {
                content = null;
            }
            return upload(call.user.oid, content, "", false);
        });
        server.staffCommands.put("approve", words -> moderate(Integer.parseInt(words[1]), Photo.APPROVED));
        server.staffCommands.put("reject", words -> moderate(Integer.parseInt(words[1]), Photo.REJECTED));
        // photo EMAIL FILE [hidden]: the user uploads the picture in FILE, as from the site
        server.staffCommands.put("photo", words -> {
            try {
                StandInServer.User user = server.findUser(words[1]);
                JSONObject answer = upload(user.oid, Files.readAllBytes(Paths.get(words[2])), "",
                        words.length > 3 && words[3].equals("hidden"));
                return answer.has("object") ? "photo " + answer.getJSONObject("object").getInt("oid")
                        + " waits for moderation" : answer.getString("message");
            } catch (Exception e) {
                return "failed: " + e;
            }
        });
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

    /** The index in CATEGORIES: approved open, approved hidden, waiting, rejected. */
    static int category(Photo photo) {
        if (photo.moderation == Photo.WAITING) {
            return 2;
        }
        if (photo.moderation == Photo.REJECTED) {
            return 3;
        }
        return photo.hidden ? 1 : 0;
    }

    /** What others see of the user's photos, the avatar first; hidden ones as "HIDDEN" unless unlocked. */
    JSONArray shownPhotos(int owner, boolean unlocked) {
        List<String> list = new ArrayList<>();
        for (Photo photo : photosOf(owner)) {
            if (photo.moderation == Photo.APPROVED && photo.on) {
                list.add(photo.avatar ? 0 : list.size(), photo.hidden && !unlocked ? "HIDDEN" : photo.url);
            }
        }
        return new JSONArray(list);
    }

    /** The profile table: one part of label-value pairs. */
    private static JSONArray anketa(StandInServer.User user) throws JSONException {
        JSONArray pairs = new JSONArray();
        if (user.gender != null && !user.gender.isEmpty()) {
            pairs.put(new JSONArray().put("Пол").put(user.gender.equals("F") ? "женский" : "мужской"));
        }
        if (user.age() > 0) {
            pairs.put(new JSONArray().put("Возраст").put(String.valueOf(user.age())));
        }
        if (!Places.description(user.place).isEmpty()) {
            pairs.put(new JSONArray().put("Город").put(Places.description(user.place)));
        }
        String station = station(user.metro);
        if (!station.isEmpty()) {
            pairs.put(new JSONArray().put("Метро").put(station));
        }
        pairs.put(new JSONArray().put("На сайте с").put(new SimpleDateFormat("dd.MM.yyyy", Locale.US)
                .format(new Date(user.created * 1000))));
        return new JSONArray().put(new JSONObject().put("name", "Анкета")
                .put("data", new JSONArray().put(new JSONObject().put("type", "DOUBLE").put("data", pairs))));
    }

    /** The name of a metro key "place_index" of GET_METRO. */
    private static String station(String key) {
        try {
            String[] parts = key.split("_");
            return Places.PLACES.get(Integer.parseInt(parts[0])).metro.get(Integer.parseInt(parts[1]));
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String lastOnline(StandInServer.User user) {
        if (user.isOnline()) {
            return "Сейчас на сайте";
        }
        if (user.lastSeen == 0) {
            return "Давно не заходил(а)";
        }
        return "Был(а) на сайте " + new SimpleDateFormat("dd.MM.yyyy в HH:mm", Locale.US)
                .format(new Date(user.lastSeen * 1000));
    }

    private Photo own(StandInServer.Call call, int id) {
        for (Photo photo : photosOf(call.user.oid)) {
            if (photo.id == id) {
                return photo;
            }
        }
        return null;
    }

    /** Keeps an uploaded picture as a new photo waiting for moderation. */
    private JSONObject upload(int owner, byte[] content, String title, boolean hidden) throws JSONException {
        if (!isPicture(content)) {
            return StandInServer.error("Файл не является фотографией");
        }
        Photo photo = new Photo(nextPhotoId++, owner);
        photo.url = server.storeFile(content);
        photo.thumbnailUrl = photo.url;
        photo.title = title.trim();
        photo.hidden = hidden;
        photos.add(photo);
        return StandInServer.ok(json(photo));
    }

    /** A JPEG or PNG picture. */
    static boolean isPicture(byte[] content) {
        return content != null && content.length > 8
                && ((content[0] == (byte) 0xFF && content[1] == (byte) 0xD8)
                || (content[0] == (byte) 0x89 && content[1] == 'P' && content[2] == 'N' && content[3] == 'G'));
    }

    /** Staff moderation of a photo (staff commands run under the server's lock). */
    private String moderate(int id, int moderation) {
        for (Photo photo : photos) {
            if (photo.id == id) {
                photo.moderation = moderation;
                if (moderation == Photo.REJECTED) {
                    photo.avatar = false;
                    avatarChanged(photo.owner);
                }
                return "photo " + id + (moderation == Photo.APPROVED ? " approved" : " rejected");
            }
        }
        return "no photo " + id;
    }

    /** The user's picture is the avatar photo's. */
    private void avatarChanged(int owner) {
        server.thumbnails.remove(owner);
        for (Photo photo : photosOf(owner)) {
            if (photo.avatar) {
                server.thumbnails.put(owner, photo.thumbnailUrl);
            }
        }
    }

    /** A photo as the app's Photo model reads it. */
    static JSONObject json(Photo photo) throws JSONException {
        return new JSONObject()
                .put("oid", photo.id)
                .put("time", photo.time)
                .put("approved", photo.moderation == Photo.APPROVED ? 1 : (photo.moderation == Photo.REJECTED ? -1 : 0))
                .put("descr", photo.title)
                .put("photo_type", photo.hidden ? "H" : "R")
                .put("thumbnail_url", photo.thumbnailUrl)
                .put("big_url", photo.url)
                .put("state", photo.on ? 0 : -1)
                .put("is_avatar", photo.avatar ? 1 : 0);
    }
}
