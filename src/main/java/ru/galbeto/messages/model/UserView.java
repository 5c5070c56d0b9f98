/*
 * Holds one user entry (ids, name, place, last-online and last-viewed text, thumbnail, age,
 * gender, state and online flag), parsed from JSON, with a smaller form carried through a Parcel.
 * The Parcel round trip keeps only oid, id, name, placeDescription, lastViewed, thumbnailUrl and
 * online_now, so lastOnline, age, gender and state are null in an unparcelled copy. A
 * JSONException during parsing switches to placeholder values instead of being thrown.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserView implements Parcelable {
    /**
     * No field has an initializer, so anything a constructor does not assign stays null.
     */
    private Integer oid;
    private Integer id;
    private Long    time;
    private String  name;
    private String  placeDescription;
    private String  lastOnline;
    private String  thumbnailUrl;
    private String  channel;
    private Integer online_now;
    private Integer age;
    private String  gender;
    private String  lastViewed;
    private Integer state;
    private Long last_sync;

    /**
     * Reads in writeToParcel's order; only seven fields travel, and the rest stay null.
     */
    public UserView(Parcel in) {
        oid = in.readInt();
        id = in.readInt();
        name = in.readString();
        placeDescription = in.readString();
        lastViewed = in.readString();
        thumbnailUrl = in.readString();
        online_now = in.readInt();
    }

    public UserView(JSONObject jsonObject) {
        try {
            oid = jsonObject.getInt("oid");
            id = jsonObject.getInt("id");
            name = jsonObject.getString("name");
            placeDescription = jsonObject.getString("place_descr");
            // org.json returns a JSON null as the string "null", so a null value and that literal
            // text both give an empty lastOnline; a missing key throws instead.
            if (jsonObject.getString("last_online_descr").equals("null")) {
                lastOnline = "";
            } else {
                lastOnline = jsonObject.getString("last_online_descr");
            }
            lastViewed = jsonObject.getString("last_viewed");
            thumbnailUrl = jsonObject.getString("thumbnail_url");
            gender = jsonObject.getString("gender");
            // The empty-string check keeps getInt from throwing on ""; when age is absent or empty
            // it stays null, unlike the 0 default in search results.
            if (jsonObject.has("age") && jsonObject.getString("age").length() > 0) {
                age = jsonObject.getInt("age");
            }
            gender = jsonObject.getString("gender");
            // state is required: if it is missing, getInt throws and the object goes to the
            // placeholder branch.
            state = jsonObject.getInt("state");

            if (thumbnailUrl.startsWith("/")) {
                thumbnailUrl = "http://dating.example" + thumbnailUrl;
            }
            if (jsonObject.has("online_now")) {
                online_now = jsonObject.getInt("online_now");
            } else {
                online_now = 0;
            }
        } catch (JSONException e) {
            // The fallback leaves age, gender and state alone, so they keep any value parsed
            // before the failure or stay null; getState can therefore return null.
            Log.d("unseen", "failed to get UserView() from JSON object: " + e.toString());
            oid = 0;
            id = 0;
            last_sync = 0l;
            name = "Dummy name";
            placeDescription = "From dummy place";
            lastOnline = "dummy last online";
            lastViewed = "";
            thumbnailUrl = "http://dating.example/pics/photo_small_na.gif";
            online_now = 0;
        }
    }

    public String getName() {
        return name;
    }

    public Integer getState() {
        return state;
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

    public void setLastOnline(String lastOnline) {
        this.lastOnline = lastOnline;
    }

    public String getLastOnline() {
        return lastOnline;
    }

    public String getLastViewed() {
        return lastViewed;
    }

    public void setOid(Integer oid) {
        this.oid = oid;
    }

    public Integer getOid() {
        return oid;
    }

    public Integer getId() {
        return id;
    }

    public Long getTime() {
        return time;
    }

    public Integer getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    /**
     * True only for exactly 1; null or any other number gives false.
     */
    public Boolean isOnline() {
        if (online_now != null && online_now.equals(1)) {
            return true;
        }
        return false;
    }

    public String getChannel() {
        return channel;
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
        parcel.writeString(placeDescription);
        parcel.writeString(lastViewed);
        parcel.writeString(thumbnailUrl);
        parcel.writeInt(online_now);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public UserView createFromParcel(Parcel parcel) {
            return new UserView(parcel);
        }

        @Override
        public UserView[] newArray(int i) {
            return new UserView[i];
        }
    };
}
