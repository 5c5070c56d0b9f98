/*
 * Holds one gallery entry for display, built from a server JSON object or restored from a Parcel.
 * The JSON constructor fills defaults for missing optional keys. When a required key is missing or
 * has the wrong type, it falls back to placeholder values. The Parcel constructor and
 * writeToParcel use the same field order, so they must change together.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.HTTP;

public class GalleryUser implements Parcelable {
	private Integer oid;
	private String slogan;
	private Integer onlineNow;
	private String thumbnailUrl;
	private String unique;

	private String name;

	public GalleryUser(JSONObject obj) {
		try {
			oid = obj.getInt("oid");
			slogan = obj.getString("gal_slogan");
			// online_now is optional. When it is absent the value is 0, which isOnline reports as
			// offline.
			if (obj.has("online_now")) onlineNow = obj.getInt("online_now");
			else onlineNow = 0;
			// pic_path is appended to a fixed host string before HTTP.serverUrl is applied.
			thumbnailUrl = HTTP.serverUrl("http://dating-site.example" + obj.getString("pic_path"));
			name = obj.getString("name");
			if (obj.has("unique")) unique = obj.getString("unique");
			else unique = "";
		} catch (JSONException e) {
			// Any JSONException here, including one from a key read after earlier keys succeeded,
			// replaces the fields read so far with placeholder values.
			oid = 0;
			slogan = "dummy text";
			onlineNow = 0;
			thumbnailUrl = "http://dating-site.example/pics/photo_small_na.gif";
			name = "Dummy name";
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getSlogan() {
		return slogan;
	}

	public String getUnique() {
		return unique;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}
	public Integer getOid() {
		return oid;
	}

	/**
	 * Only an online_now value of exactly 1 counts as online. Null, 0 or any other number gives
	 * false.
	 */
	public Boolean isOnline() {
		if ((onlineNow != null) && (onlineNow.equals(1))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fields are read in the order writeToParcel writes them: oid, slogan, onlineNow,
	 * thumbnailUrl, name, unique.
	 */
	public GalleryUser(Parcel in) {
		oid = in.readInt();
		slogan = in.readString();
		onlineNow = in.readInt();
		thumbnailUrl = in.readString();
		name = in.readString();
		unique = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(oid);
		dest.writeString(slogan);
		dest.writeInt(onlineNow);
		dest.writeString(thumbnailUrl);
		dest.writeString(name);
		dest.writeString(unique);
	}

	/**
	 * Android calls this to rebuild GalleryUser objects from a Parcel through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public GalleryUser createFromParcel(Parcel in) {

			return new GalleryUser(in);
		}

		public GalleryUser[] newArray(int size) {
			return new GalleryUser[size];
		}
	};
}
