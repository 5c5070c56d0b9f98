/*
 * Holds a user's profile search filters, loaded from JSON and carried between components as a
 * Parcel. The filters cover who the user is, whom they seek, an age range, photo and online
 * filters, and location ids. The class also tracks location-picker state: parseCity classifies a
 * country_region_city key as a country, region or city choice, or as the special key that opens
 * the city selector, and setNewSelect clears the choice. The static option lists map stored codes
 * to display labels, for dialogs and for getIAmString and getLookForString.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSettings implements Parcelable {
	private Boolean withPhotos;
	private Boolean hideHiddenOnlyPhotos;
	private Integer ageFrom;
	private Integer ageTo;
	private String iAm;
	private String lookFor;
	private String cityId;
	private String regionId;
	private String countryId;
	private String where;

	/**
	 * The JSON constructor builds cityKey as countryId_regionId_cityId, and setCityKey can replace
	 * it.
	 */
	private String cityKey;

	private Boolean onlineOnly;

	public static final String KEY_HIDE_HIDDEN_ONLY_PHOTOS = "hide_hidden_only_photos";

	/**
	 * These are location-picker flags written by parseCity, setNewSelect and the Parcel
	 * constructor. isNewSelect is not written to the Parcel.
	 */
	private Boolean whereSelected = false;
	private String whereKey = "DEFAULT";
	private Boolean isCountry = false;
	private Boolean isRegion = false;
	private Boolean isCity = false;
	private Boolean isCitySelector = false;
	private Boolean isNewSelect = true;

	/**
	 * The static lists are shared by every instance. The getters return these same list objects,
	 * so a change made through one getter shows up for all instances.
	 */
	private static final ArrayList<AlertDialogSimpleOption> iAmOptions;
	private static final ArrayList<AlertDialogSimpleOption> lookForOptions;
	private static final ArrayList<AlertDialogSimpleOption> cityOptions;

	static {
		lookForOptions = new ArrayList<AlertDialogSimpleOption>();
		lookForOptions.add(new AlertDialogSimpleOption("F", "Девушку"));
		lookForOptions.add(new AlertDialogSimpleOption("M", "Парня"));
		lookForOptions.add(new AlertDialogSimpleOption("MF", "Пару М+Ж"));
		lookForOptions.add(new AlertDialogSimpleOption("MM", "Пару М+М"));
		lookForOptions.add(new AlertDialogSimpleOption("FF", "Пару Ж+Ж"));

		iAmOptions = new ArrayList<AlertDialogSimpleOption>();
		iAmOptions.add(new AlertDialogSimpleOption("", "не указано"));
		iAmOptions.add(new AlertDialogSimpleOption("M", "Парень"));
		iAmOptions.add(new AlertDialogSimpleOption("F", "Девушка"));
		iAmOptions.add(new AlertDialogSimpleOption("MF", "Пара М+Ж"));
		iAmOptions.add(new AlertDialogSimpleOption("MM", "Пара М+М"));
		iAmOptions.add(new AlertDialogSimpleOption("FF", "Пара Ж+Ж"));

		cityOptions = new ArrayList<AlertDialogSimpleOption>();
	}

	/**
	 * Fields are read in the exact order writeToParcel writes them, and the booleans arrive as
	 * ints where 1 means true. isNewSelect is not restored and keeps its default of true.
	 */
	private SearchSettings(Parcel in) {
		withPhotos = (in.readInt() == 1);
		onlineOnly = (in.readInt() == 1);
		whereSelected = (in.readInt() == 1);
		isCountry = (in.readInt() == 1);
		isRegion = (in.readInt() == 1);
		isCity = (in.readInt() == 1);
		isCitySelector = (in.readInt() == 1);

		ageFrom = in.readInt();
		ageTo = in.readInt();
		lookFor = in.readString();
		cityKey = in.readString();
		cityId = in.readString();
		regionId = in.readString();
		countryId = in.readString();
		where = in.readString();
		whereKey = in.readString();
		iAm = in.readString();
		hideHiddenOnlyPhotos = (in.readInt() == 1);
	}

	/**
	 * i_am and hide_hidden_only_photos are optional, and every other key is required. A
	 * JSONException is swallowed at the failing key, leaving that field and all later fields null,
	 * including cityKey.
	 */
	public SearchSettings(JSONObject obj) {
		Log.d("unseen", "JSON settings: " + obj.toString());
		try {
			if (obj.has("i_am")) {
				iAm = obj.getString("i_am");
			} else {
				iAm = "";
			}

			lookFor = obj.getString("look_for");
			ageFrom = obj.getInt("age_from");
			ageTo = obj.getInt("age_to");
			withPhotos = obj.getBoolean("with_photos");
			// The value is false unless the key exists and holds true.
			hideHiddenOnlyPhotos = (obj.has(KEY_HIDE_HIDDEN_ONLY_PHOTOS) && obj.getBoolean(KEY_HIDE_HIDDEN_ONLY_PHOTOS));
			cityId = obj.getString("city_id");
			regionId = obj.getString("region_id");
			countryId = obj.getString("country_id");
			where = obj.getString("where");
			onlineOnly = obj.getBoolean("online_only");
			// For example, country 1, region 2 and city 3 give the cityKey 1_2_3, the same format
			// parseCity splits.
			cityKey = countryId + "_" + regionId + "_" + cityId;
		} catch (JSONException e) {
		}
	}

	/**
	 * Returns an empty string until both bounds are set. Bounds 18 and 30 give "18 - 30".
	 */
	public String getAgeRangeString() {
		if ((ageFrom == null) || (ageTo == null)) {
			return "";
		} else {
			return ageFrom + " - " + ageTo;
		}
	}

	public void setWithPhoto(Boolean withPhoto) {
		this.withPhotos = withPhoto;
	}

	public Boolean getWithPhoto() {
		return withPhotos;
	}

	public void setHideHiddenOnlyPhotos(Boolean hideHiddenOnlyPhotos) {
		this.hideHiddenOnlyPhotos = hideHiddenOnlyPhotos;
	}

	public Boolean getHideHiddenOnlyPhotos() {
		return hideHiddenOnlyPhotos;
	}

	/**
	 * Both bounds must be non-null; otherwise the call changes nothing. The two values are stored
	 * as given.
	 */
	public void setAgeRange(Integer ageFrom, Integer ageTo) {
		if ((ageFrom != null) && (ageTo != null)) {
			this.ageFrom = ageFrom;
			this.ageTo = ageTo;
		}
	}

	public Integer getAgeFrom() {
		return ageFrom;
	}

	public Integer getAgeTo() {
		return ageTo;
	}

	public void setIAm(String iAm) {
		this.iAm = iAm;
	}

	public void setLookFor(String lookFor) {
		this.lookFor = lookFor;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getCityId() {
		return cityId;
	}

	public String getCityKey() {
		return cityKey;
	}

	public String getLookFor() {
		return lookFor;
	}

	public String getIAm() {
		return iAm;
	}

	/**
	 * Searches iAmOptions for the entry whose key equals iAm, and setting i to the size ends the
	 * loop at the first match. When nothing matches, including a null iAm, the result is an empty
	 * string. For example, iAm "MF" matches the fourth entry, and "" matches the first.
	 */
	public String getIAmString() {
		String ret = "";
		Integer i = 0;
		while (i < iAmOptions.size()) {
			if (iAmOptions.get(i).getKey().equals(iAm)){
				ret = iAmOptions.get(i).getValue();
				i = iAmOptions.size();
			} else {
				i++;
			}
		}
		return ret;
	}

	/**
	 * Runs the same lookup against lookForOptions. That list has no empty key, so an empty lookFor
	 * also returns an empty string.
	 */
	public String getLookForString() {
		String ret = "";
		Integer i = 0;
		while (i < lookForOptions.size()) {
			if (lookForOptions.get(i).getKey().equals(lookFor)){
				ret = lookForOptions.get(i).getValue();
				i = lookForOptions.size();
			} else {
				i++;
			}
		}
		return ret;
	}

	public ArrayList<AlertDialogSimpleOption> getIAmOptions() {
		return iAmOptions;
	}

	public ArrayList<AlertDialogSimpleOption> getLookForOptions() {
		return lookForOptions;
	}

	/**
	 * cityOptions is created empty in the static block, and nothing in this class adds to it.
	 */
	public ArrayList<AlertDialogSimpleOption> getCityOptions() {
		return cityOptions;
	}

	/**
	 * Builds a new list on each call, holding two fixed country keys.
	 */
	public ArrayList<AlertDialogSimpleOption> getCountryOptions() {
		ArrayList<AlertDialogSimpleOption> ret = new ArrayList<AlertDialogSimpleOption>();
		ret.add(new AlertDialogSimpleOption("101_6675_1", "Россия"));
		ret.add(new AlertDialogSimpleOption("101_6675_0", "Украина"));
		return ret;
	}

	public ArrayList<AlertDialogSimpleOption> getCountryOptionsHTTP(String unique) {
		ArrayList<AlertDialogSimpleOption> ret = new ArrayList<AlertDialogSimpleOption>();
		ret.add(new AlertDialogSimpleOption("101_6675_1", "Россия"));
		ret.add(new AlertDialogSimpleOption("101_6675_0", "Украина"));
		return ret;
	}

	/**
	 * Resets every location flag and then sets at most one. The key 1_1_1 marks the city selector
	 * and clears whereSelected. Any other key is split on underscores. When isVip is non-zero, a
	 * key ending _0_0 is a country and a key ending _0 is a region. Every other three-part key,
	 * and every such key when isVip is 0, is a city and sets whereSelected. For example,
	 * 101_6675_0 is a region with isVip 1 and a city with isVip 0. Country and region results
	 * leave whereSelected unchanged.
	 */
	public void parseCity(String cityKey, Integer isVip) {
		Log.d("unseen", "cityKey: " + cityKey);
		this.whereKey = cityKey;
		isCitySelector = false;
		isCountry = false;
		isRegion = false;
		isCity = false;

		if (cityKey.equals("1_1_1")) {
			isCitySelector = true;
			whereSelected = false;
			return;
		}

		// key format: country_region_city
		String [] splitted;
		splitted = cityKey.split("_");

		if (splitted.length == 3) {

			if (splitted[1].equals("0") && splitted[2].equals("0") && (isVip != 0)) {
				isCountry = true;
			} else if (splitted[2].equals("0") && (isVip != 0)) {
				isRegion = true;
			} else {
				isCity = true;
				whereSelected = true;
			}
		} else {
			// A key without exactly three parts is only logged. All flags stay false,
			// whereSelected keeps its previous value, and whereKey already holds the unsplit key.
			Log.e("unseen", "Splitted in: " + splitted.length + " parts, but should be 3");
		}


	}

	public Boolean isCitySelector() {
		return isCitySelector;
	}

	public Boolean isCity() {
		return isCity;
	}

	public Boolean isRegion() {
		return isRegion;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	/**
	 * Returns the choice to the DEFAULT key and clears whereSelected. The country, region, city
	 * and selector flags are left as they are.
	 */
	public void setNewSelect() {
		this.isNewSelect = true;
		this.whereSelected = false;
		this.whereKey = "DEFAULT";
	}

	public Boolean isWhereSelected() {
		return whereSelected;
	}

	public String getWhereKey() {
		return whereKey;
	}

	public void setCityKey(String cityKey) {
		this.cityKey = cityKey;
	}

	public void setOnlineOnly(Boolean onlineOnly) {
		this.onlineOnly = onlineOnly;
	}

	public Boolean getOnlineOnly() {
		return onlineOnly;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Unboxing throws NullPointerException if withPhotos, onlineOnly, ageFrom, ageTo or
		// hideHiddenOnlyPhotos is null, as it is after a failed JSON parse.
		dest.writeInt(withPhotos ? 1 : 0);
		dest.writeInt(onlineOnly ? 1 : 0);
		// whereSelected and the picker flags are never null here, because they have defaults and
		// are only ever assigned true or false.
		dest.writeInt(whereSelected ? 1 : 0);
		dest.writeInt(isCountry ? 1 : 0);
		dest.writeInt(isRegion ? 1 : 0);
		dest.writeInt(isCity ? 1 : 0);
		dest.writeInt(isCitySelector ? 1 : 0);

		dest.writeInt(ageFrom);
		dest.writeInt(ageTo);
		dest.writeString(lookFor);
		// The string fields may be null. Parcel.writeString accepts null, and readString returns
		// it unchanged.
		dest.writeString(cityKey);
		dest.writeString(cityId);
		dest.writeString(regionId);
		dest.writeString(countryId);
		dest.writeString(where);
		dest.writeString(whereKey);
		dest.writeString(iAm);
		dest.writeInt(hideHiddenOnlyPhotos ? 1 : 0);
	}

	/**
	 * Android calls this to rebuild SearchSettings objects from a Parcel through the private
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public SearchSettings createFromParcel(Parcel in) {
			return new SearchSettings(in);
		}

		public SearchSettings[] newArray(int size) {
			return new SearchSettings[size];
		}
	};
}
