/*
 * Describes one photo record. It is parsed from JSON, passed between components as a Parcel, and
 * sent back as a smaller JSON object by getJSONObject. The setters map booleans onto stored codes:
 * state 0 for on and -1 for off, photoType H for hidden and R for regular. The is* accessors read
 * those codes back. Equality and hashing use only the oid, so two records with the same oid are
 * treated as the same photo in sets and maps.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Parcelable {
        private static String PHOTO_TYPE_HIDDEN = "H";
        private static String PHOTO_TYPE_REGULAR = "R";

        private static Long PHOTO_STATE_ON = 0L;
        private static Long PHOTO_STATE_OFF = -1L;

        /**
         * Each field starts at a neutral default, so a JSON object that lacks a key leaves that
         * field at 0, an empty string or false.
         */
        private Long oid = 0L;
        private Long time = 0L;
        private Integer numPhoto = 0;
        private Long approved = 0L;
        private String descr = "";
        private String photoType = "";
        private String thumbnailUrl = "";
        private String bigUrl = "";
        private Long state = 0L;
        private Boolean isAvatar = false;

        /**
         * The field order must match writeToParcel exactly.
         */
        private Photo(Parcel in) {
            oid = in.readLong();
            numPhoto = in.readInt();
            approved = in.readLong();
            descr = in.readString();
            photoType = in.readString();
            thumbnailUrl = in.readString();
            state = in.readLong();
            // isAvatar travels as an int, and only 1 is read as true.
            isAvatar = in.readInt() == 1;
            bigUrl = in.readString();
            time = in.readLong();

        }

        public Photo(JSONObject obj) {
                try {
                        // Every key is optional. A JSONException stops parsing at the failing key;
                        // values read before it are kept, and later fields keep their defaults.
                        if (obj.has("oid")) oid = obj.getLong("oid");
                        if (obj.has("time")) time = obj.getLong("time");
                        if (obj.has("num_photo")) numPhoto = obj.getInt("num_photo");
                        if (obj.has("approved")) approved = obj.getLong("approved");
                        if (obj.has("descr")) descr = obj.getString("descr");
                        if (obj.has("photo_type")) photoType = obj.getString("photo_type");
                        if (obj.has("thumbnail_url")) {
                                thumbnailUrl = obj.getString("thumbnail_url");
                                // A relative path starting with a slash gets the fixed host
                                // prefixed. Any other value, such as an absolute URL, is kept
                                // unchanged.
                                if (thumbnailUrl.startsWith("/")) {
                                        thumbnailUrl = "http://dating-site.example" + thumbnailUrl;
                                }
                        }
                        if (obj.has("big_url")) {
                                bigUrl = obj.getString("big_url");
                                if (bigUrl.startsWith("/")) {
                                        bigUrl = "http://dating-site.example" + bigUrl;
                                }
                        }
                        if (obj.has("state")) state = obj.getLong("state");
                        // is_avatar is an integer flag, and only 1 means true.
                        if (obj.has("is_avatar")) isAvatar = (obj.getInt("is_avatar") == 1);
                } catch (JSONException e) {
                        Log.e("unseen", "Failed to parse Photo from JSON: " + obj.toString());
                }
        }

        /**
         * Only the editable fields are sent. is_avatar goes out as the string "1" or "0" rather
         * than a number, while state goes out as a Long.
         */
        public JSONObject getJSONObject() {
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("oid", oid);
                props.put("descr", descr);
                props.put("photo_type", photoType);
                props.put("state", state);
                props.put("is_avatar", isAvatar()?"1":"0");
                return new JSONObject(props);
        }

        /**
         * These getters return 0 or an empty string in place of null. A null can only come from a
         * Parcel string, since JSON parsing keeps the non-null defaults.
         */
        public Long getOid() {
                if (oid != null) {
                        return oid;
                } else {
                        return 0L;
                }
        }

        public Long getTime() {
                if (time != null) {
                        return time;
                } else {
                        return 0L;
                }
        }

        public String getDescr() {
                if (descr != null) {
                        return descr;
                } else {
                        return "";
                }
        }

        public void setDescr(String descr) {
                if (descr != null) {
                        this.descr = descr;
                } else {
                        this.descr = "";
                }
        }

        public String getThumbnailUrl() {
                if (thumbnailUrl != null) {
                        return thumbnailUrl;
                } else {
                        return "";
                }
        }

        public String getBigUrl() {
                if (bigUrl != null) {
                    return bigUrl;
                } else {
                    return "";
                }
        }

        /**
         * onOff is unboxed, so a null argument throws a NullPointerException.
         */
        public void setOnOff(Boolean onOff) {
                if (onOff) {
                        state = PHOTO_STATE_ON;
                } else {
                        state = PHOTO_STATE_OFF;
                }
        }

        public void setHiddenRegular(Boolean hiddenRegular) {
                if (hiddenRegular) {
                        photoType = PHOTO_TYPE_HIDDEN;
                } else {
                        photoType = PHOTO_TYPE_REGULAR;
                }
        }

        public Boolean isAvatar() {
                return isAvatar;
        }

        public void setIsAvatar(Boolean isAvatar) {
                this.isAvatar = isAvatar;
        }

        /**
         * An empty photoType, which is the default when the JSON lacks photo_type, counts as not
         * hidden.
         */
        public Boolean isHidden() {
                return photoType.equals(PHOTO_TYPE_HIDDEN);
        }

        /**
         * Only state 0 counts as on. The default of 0 therefore reads as on, while -1 or any other
         * value is off.
         */
        public Boolean isTurnedOn() {
                return state.equals(PHOTO_STATE_ON);
        }

        /**
         * An approved value below 0 means disapproved.
         */
        public Boolean isDisapproved() {
        		return (approved < 0);
        }

        /**
         * An approved value of exactly 0 means still pending. Positive values satisfy neither this
         * check nor isDisapproved.
         */
        public Boolean isNotApprovedYet() {
                return (approved == 0);
        }

        /**
         * Two photos are equal when their oids match, even if every other field differs. hashCode
         * uses the same oid, which keeps it consistent with equals.
         */
        @Override
        public boolean equals(Object photo) {
                Log.d("unseen", "compare");
                if (this == photo) return true;
                if (!(photo instanceof Photo)) return false;
                if (((Photo) photo).getOid().equals(getOid())) return true;
                return false;
        }

        @Override
        public int hashCode() {
                return getOid().hashCode();
        }

        @Override
        public int describeContents() {
                return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
                // Fields are written in the exact order the Parcel constructor reads them. The
                // isAvatar boolean becomes 1 or 0.
                dest.writeLong(oid);
                dest.writeInt(numPhoto);
                dest.writeLong(approved);
                dest.writeString(descr);
                dest.writeString(photoType);
                dest.writeString(thumbnailUrl);
                dest.writeLong(state);
                dest.writeInt(isAvatar?1:0);
                dest.writeString(bigUrl);
                dest.writeLong(time);
        }

        /**
         * Android calls this to rebuild Photo objects from a Parcel through the private Parcel
         * constructor.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
                        public Photo createFromParcel(Parcel in) {
                                return new Photo(in);
                        }

                        public Photo[] newArray(int size) {
                                return new Photo[size];
                        }
        };


}
