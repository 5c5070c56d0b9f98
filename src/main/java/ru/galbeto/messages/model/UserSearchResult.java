/*
 * Holds one search hit (ids, name, age, place, thumbnails, photo count and online flag), parsed
 * from JSON or restored from a Parcel. The JSON constructor turns site-relative thumbnail paths
 * into absolute URLs, and on any JSONException it fills in placeholder values instead of failing.
 * gender and state are not parcelled, so an unparcelled copy falls back to their field defaults,
 * "" and 1.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchResult implements Parcelable {
    private Integer oid;
    private Integer id;
    private String name;
    private String placeDescription;
    private Integer online_now;
    /**
     * These defaults stay whenever the JSON omits the matching keys, and they are all the Parcel
     * constructor leaves for gender and state.
     */
    private Integer age = 0;
    private String gender = "";
    private String thumbnailUrl = "";
    private String thumbnailBigUrl = "";
    private Integer photos = 0;
    private Integer state = 1;

    /**
     * Order must match writeToParcel field for field; online_now is last in both.
     */
    public UserSearchResult(Parcel in) {
        oid = in.readInt();
        id = in.readInt();
        name = in.readString();
        age = in.readInt();
        photos = in.readInt();
        placeDescription = in.readString();
        thumbnailUrl = in.readString();
        thumbnailBigUrl = in.readString();
        online_now = in.readInt();
    }

    public UserSearchResult(JSONObject jsonObject) {
        try {
            oid = jsonObject.getInt("oid");
            id = jsonObject.getInt("id");
            name = jsonObject.getString("name");
            placeDescription = jsonObject.getString("place_descr");
            if (jsonObject.has("online_now")) {
                online_now = jsonObject.getInt("online_now");
            } else {
                online_now = 0;
            }
            // The string check comes first so an empty value is skipped, because getInt on ""
            // would throw and send the whole object to the placeholder branch.
            if (jsonObject.has("age") && jsonObject.getString("age").length() > 0) {
                age = jsonObject.getInt("age");
            }
            if (jsonObject.has("photos_found") && jsonObject.getString("photos_found").length() > 0) {
                photos = jsonObject.getInt("photos_found");
            }
            thumbnailUrl = jsonObject.getString("thumbnail_url");

            if (thumbnailUrl.startsWith("/")) {
                thumbnailUrl = "http://dating.example" + thumbnailUrl;
            }

            // An absent big thumbnail becomes an empty string rather than null.
            if (jsonObject.has("thumbnail_big_url")) {
                thumbnailBigUrl = jsonObject.getString("thumbnail_big_url");

                if (thumbnailBigUrl.startsWith("/")) {
                    thumbnailBigUrl = "http://dating.example" + thumbnailBigUrl;
                }
            } else {
                thumbnailBigUrl = "";
            }
        } catch (JSONException e) {
            // Fields parsed before the failure are overwritten with placeholders, except age and
            // photos, which keep their parsed value or default. online_now keeps a parsed value
            // and is set to 0 only if it is still null.
            Log.d("unseen", "failed to get UserView() from JSON object: " + e.toString());
            oid = 0;
            id = 0;
            name = "Dummy name";
            gender = "F";
            placeDescription = "From dummy place";
            thumbnailUrl = "http://dating.example/pics/photo_small_na.gif";
            thumbnailBigUrl = "http://dating.example/pics/photo_small_na.gif";
            state = 1;
            if (online_now == null) {
                online_now = 0;
            }
        }
    }

    public String getName() {
        return name;
    }

    public Integer getState() {
        return state;
    }

    /**
     * With name "Alex" and age 25 this gives "Alex, 25"; when age was absent it is still 0, which
     * gives "Alex, 0".
     */
    public String getNameAndAge() {
        if (name == null) {
            return "";
        }

        if (age == null) {
            return name;
        }

        return name + ", " + age;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPlaceDescription() {
        return placeDescription;
    }

    public void setPlaceDescription(String placeDescription) {
        this.placeDescription = placeDescription;
    }

    public Integer getOid() {
        return oid;
    }

    public void setOid(Integer oid) {
        this.oid = oid;
    }

    public Integer getId() {
        return id;
    }

    public String getGender() {
        return gender;
    }

    /**
     * Only the exact value 1 counts as online; 0, 2 or an unset flag give false.
     */
    public Boolean isOnline() {
        return online_now != null && online_now.equals(1);
    }

    /**
     * Returns the count as decimal text, or "0" when photos_found was absent or empty.
     */
    public String getPhotosNum() {
        return photos.toString();
    }

    public String getThumbnailBigUrl() {
        return thumbnailBigUrl != null ? thumbnailBigUrl : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(oid);
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeInt(age);
        parcel.writeInt(photos);
        parcel.writeString(placeDescription);
        parcel.writeString(thumbnailUrl);
        parcel.writeString(thumbnailBigUrl);
        parcel.writeInt(online_now);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public UserSearchResult createFromParcel(Parcel parcel) {
            return new UserSearchResult(parcel);
        }

        @Override
        public UserSearchResult[] newArray(int i) {
            return new UserSearchResult[i];
        }
    };
}
