/*
 * Holds one account's profile as strings and counters, filled from a JSON object, from a flat
 * string map, or from a Parcel. getKeyValueHash and fill use the same "user_" keys, so a map
 * written by one can be read back by the other, though lastEdited is in neither. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, and CREATOR sends
 * unparcelling through that constructor.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
    /**
     * Every field starts as an empty string or zero, so a User built with the no-argument
     * constructor, or from JSON without the optional keys, returns these defaults rather than
     * null.
     */
    private String vip = "";
    private String age = "";
    private String rankPos = "";
    private String name = "";
    private String balance = "";
    private String thumbnailUrl = "";
    private String unreadMessages = "";
    private Integer views24hours = 0;
    private Integer views30days = 0;
    private Long lastEdited = 0L;
    private String galleryChannel = "";
    private Long oid = 0L;


    /**
     * Keys shared by fill and getKeyValueHash; they differ from the JSON names, e.g. vip is read
     * from "vip_till" in JSON but stored under "user_vip" here.
     */
    private final String KEY_VIP = "user_vip";
    private final String KEY_RANK_POS = "user_rank_pos";
    private final String KEY_AGE = "user_age";
    private final String KEY_NAME = "user_name";
    private final String KEY_BALANCE = "user_balance";
    private final String KEY_THUMBNAIL_URL = "user_thumbnail_url";
    private final String KEY_UNREAD_MESSAGES = "user_unread_messages";
    private final String KEY_VIEWS24HOURS = "user_views24hours";
    private final String KEY_VIEWS30DAYS = "user_views30days";
    private final String KEY_GALLERY_CHANNEL = "user_gallery_channel";
    private final String KEY_OID = "user_oid";

    /**
     * Overwrites the fields from a map written by getKeyValueHash. A missing key makes the
     * matching string field null, which replaces its empty default; of the string getters only
     * getName maps that back to an empty string.
     */
    public void fill(Map<String, String> m) {
        vip = m.get(KEY_VIP);
        rankPos = m.get(KEY_RANK_POS);
        age = m.get(KEY_AGE);
        name = m.get(KEY_NAME);
        balance = m.get(KEY_BALANCE);
        thumbnailUrl = m.get(KEY_THUMBNAIL_URL);
        unreadMessages = m.get(KEY_UNREAD_MESSAGES);

        // Integer.parseInt throws NumberFormatException for both null and non-numeric text, so a
        // missing or malformed count becomes 0, e.g. "12a" gives 0.
        try {
            views24hours = Integer.parseInt(m.get(KEY_VIEWS24HOURS));
        } catch (NumberFormatException e) {
            views24hours = 0;
        }

        try {
            views30days = Integer.parseInt(m.get(KEY_VIEWS30DAYS));
        } catch (NumberFormatException e) {
            views30days = 0;
        }

        galleryChannel = m.get(KEY_GALLERY_CHANNEL);
        // Unlike the counts, this parse is not caught: a missing or non-numeric oid throws
        // NumberFormatException out of fill, after the earlier fields have already been
        // overwritten.
        oid = Long.parseLong(m.get(KEY_OID));
    }

    /**
     * Builds a new map on each call; counts and oid are stored as decimal text so fill can parse
     * them back, e.g. oid 42 becomes "42".
     */
    public Map<String, String> getKeyValueHash() {
        Map<String, String> m = new HashMap<>();
        m.put(KEY_VIP, vip);
        m.put(KEY_RANK_POS, rankPos);
        m.put(KEY_AGE, age);
        m.put(KEY_NAME, name);
        m.put(KEY_BALANCE, balance);
        m.put(KEY_THUMBNAIL_URL, thumbnailUrl);
        m.put(KEY_UNREAD_MESSAGES, unreadMessages);
        m.put(KEY_VIEWS24HOURS, views24hours.toString());
        m.put(KEY_VIEWS30DAYS, views30days.toString());
        m.put(KEY_GALLERY_CHANNEL, galleryChannel);
        m.put(KEY_OID, oid.toString());
        return m;
    }

    public String getVip() {
        return vip;
    }

    public String getRankPos() {
        return rankPos;
    }

    public String getAge() {
        return age;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public String getBalance() {
        return balance;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUnreadMessages() {
        return unreadMessages;
    }

    public Integer getViews24hours() { return views24hours; }

    public Integer getViews30days() { return views30days; }

    public Long getLastEdited() { return lastEdited; }

    public String getGalleryChannel() { return galleryChannel; }

    public Long getOid() {
        return oid;
    }

    public User() {}

    /**
     * Reads in the exact order writeToParcel writes. Adding or moving a field in one needs the
     * same change in the other, or every later value lands in the wrong field.
     */
    public User(Parcel in) {
        vip = in.readString();
        rankPos = in.readString();
        age = in.readString();
        name = in.readString();
        balance = in.readString();
        thumbnailUrl = in.readString();
        unreadMessages = in.readString();
        views24hours = in.readInt();
        views30days = in.readInt();
        lastEdited = in.readLong();
        galleryChannel = in.readString();
        oid = in.readLong();
    }

    /**
     * name, balance, thumbnail_url and unread_messages are read with getString and throw if
     * absent; the other keys are read only when present. On the first JSONException, fields read
     * before it keep their parsed values, the rest keep their defaults, and the failure is only
     * logged.
     */
    public User(JSONObject jsonObject) {
        try {
            name = jsonObject.getString("name");
            balance = jsonObject.getString("balance");
            thumbnailUrl = jsonObject.getString("thumbnail_url");
            unreadMessages = jsonObject.getString("unread_messages");
            views24hours = 0;
            views30days = 0;
            if (jsonObject.has("views_24hours")) {
                views24hours = jsonObject.getInt("views_24hours");
            }
            if (jsonObject.has("views_30days")) {
                views30days = jsonObject.getInt("views_30days");
            }

            if (jsonObject.has("age")) {
                age = jsonObject.getString("age");
            }

            if (jsonObject.has("rank_pos")) {
                rankPos = jsonObject.getString("rank_pos");
            }

            if (jsonObject.has("vip_till")) {
                vip = jsonObject.getString("vip_till");
            }

            if (jsonObject.has("last_edited")) {
                lastEdited = jsonObject.getLong("last_edited");
            }

            if (jsonObject.has("gallery_channel")) {
                galleryChannel = jsonObject.getString("gallery_channel");
            }


            if (jsonObject.has("oid")) {
                oid = jsonObject.getLong("oid");
            }
        } catch (JSONException e) {
            Log.d("unseen", "failed User(JSONObject)");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(vip);
        parcel.writeString(rankPos);
        parcel.writeString(age);
        parcel.writeString(name);
        parcel.writeString(balance);
        parcel.writeString(thumbnailUrl);
        parcel.writeString(unreadMessages);
        parcel.writeInt(views24hours);
        parcel.writeInt(views30days);
        parcel.writeLong(lastEdited);
        parcel.writeString(galleryChannel);
        parcel.writeLong(oid);
    }

    /**
     * Unparcelling goes through the Parcel constructor, which reads the fields back in write
     * order.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public User createFromParcel(Parcel parcel) {
            return new User(parcel);
        }

        @Override
        public User[] newArray(int i) {
            return new User[i];
        }
    };
}
