/*
 * Parses a response that holds a hidden-photo password and named photo categories into
 * index-ordered lists plus a key-to-photos map. Both constructors end in populateFromJSONObject.
 * Only the raw JSON text is parcelled, and the Parcel constructor parses it again, so an
 * unparcelled copy is rebuilt from the same text. valid becomes true only after every category has
 * been read.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCategorizedPhotos implements Parcelable {
    private Boolean valid =  false;
    private String  hiddenPassword;
    private ArrayList<String> categories = new ArrayList<>();
    private ArrayList<String> categoriesKeys = new ArrayList<>();
    private HashMap<String, ArrayList<Photo>> map = new HashMap<>();
    private Integer size = 0;
    /**
     * Kept as the text it was built from and written to a Parcel as the only value.
     */
    private String  originalJSON;

    private UserCategorizedPhotos(Parcel in) {
        originalJSON = in.readString();
        JSONObject json = null;
        try {
            // Text that fails to parse leaves json null, so the instance stays empty and not
            // valid.
            json = originalJSON == null ? null : new JSONObject(originalJSON);
        } catch (JSONException e) {
            // nothing todo.
        }

        populateFromJSONObject(json);
    }

    public UserCategorizedPhotos(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        originalJSON = jsonObject.toString();
        populateFromJSONObject(jsonObject);
    }

    private void populateFromJSONObject(JSONObject json) {
        // an instance built from a null object is parcelled without JSON
        if (json == null) {
            return;
        }
        try {
            // A nonzero "code" ends parsing with valid false and nothing filled; a missing code is
            // treated like 0.
            if (json.has("code") && json.getInt("code") != 0) {
                return;
            }

            JSONObject jsonObject = json.getJSONObject("object");
            hiddenPassword = jsonObject.getString("hidden_photo_password");
            JSONObject jsonCategories = jsonObject.getJSONObject("categories");
            JSONArray jsonPhotos;
            Photo photo;
            // Keys are copied and sorted so that category index i always maps to the same key. The
            // sort is lexicographic, e.g. keys "10", "2", "9" get indexes 0, 1, 2 in that order.
            Iterator<String> iter = jsonCategories.keys();
            ArrayList<String> list = new ArrayList<>();
            while (iter.hasNext()) {
                list.add(iter.next());
            }
            Collections.sort(list);
            // size is set from the key count before any category is read. If one category then
            // fails to parse, size still counts all keys, while categories and map hold only those
            // read before the failure.
            size = list.size();
            for (int i = 0; i < list.size(); i++) {
                String key = list.get(i);
                // Each category object needs a "photos" array and a "name"; a missing one throws
                // and stops parsing with valid false.
                jsonPhotos = jsonCategories.getJSONObject(key).getJSONArray("photos");
                categories.add(jsonCategories.getJSONObject(key).getString("name"));
                categoriesKeys.add(key);

                ArrayList<Photo> photos = new ArrayList<>();
                for (int j = 0; j < jsonPhotos.length(); j++) {
                    JSONObject ph = jsonPhotos.getJSONObject(j);
                    photo = new Photo(ph);
                    photos.add(photo);
                }

                map.put(key, photos);
            }

            valid = true;
        } catch (JSONException e) {
            // nothing todo
        }
    }

    public Boolean isValid() {
        return valid;
    }

    public String getHiddenPassword() {
        return hiddenPassword != null ? hiddenPassword : "";
    }

    public Integer size() {
        return size;
    }

    /**
     * Returns an empty string for an index past the end; a negative index still reaches get and
     * throws.
     */
    public String getCategoryName(int idx) {
        if (categories.size() - 1 >= idx) {
            return categories.get(idx);
        } else {
            return "";
        }
    }

    /**
     * Has no bounds check: an index outside categoriesKeys throws IndexOutOfBoundsException.
     */
    public ArrayList<Photo> getCategoryPhotos(int idx) {
        String key = categoriesKeys.get(idx);
        return map.get(key);
    }

    @Override
    public String toString() {
        if (map == null) {
            return "Empty HashMap";
        }
        return map.toString();
    }

    private HashMap<String, ArrayList<Photo>> getMap() {
        return map;
    }

    /**
     * Equality looks only at the hidden password, with null mapped to empty first, so a null
     * password equals an empty one and the categories are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof UserCategorizedPhotos)) return false;
        UserCategorizedPhotos u = (UserCategorizedPhotos)o;

        if (!TextUtils.equals(getHiddenPassword(), u.getHiddenPassword())) {
            return false;
        }

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(originalJSON);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public UserCategorizedPhotos createFromParcel(Parcel parcel) {
            return new UserCategorizedPhotos(parcel);
        }

        @Override
        public UserCategorizedPhotos[] newArray(int i) {
            return new UserCategorizedPhotos[i];
        }
    };
}
