/*
 * Holds one user profile: the list fields (oid, id, folder, unread count, sync and message times,
 * name, place, last online, thumbnail, channel) and a group of profile detail fields. Instances
 * come from explicit values, from a JSON object, or from a Parcel. Only the list fields pass
 * through writeToParcel and the Parcel constructor, in one fixed order, so details such as age,
 * photos, online and the anketa array come back as their declared defaults after a parcel round
 * trip. Getters expose both groups, and the only setters are for list fields.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Anketa implements Parcelable {
	//parcelable constructor
	public Anketa(Parcel in) {
		// Reads in exactly the order writeToParcel writes (four ints, a long, four strings, a
		// long, a string); changing one side alone shifts every later field.
		oid=		in.readInt();
		id=			in.readInt();
		folderId=	in.readInt();
		unreadMessages = in.readInt();
		last_sync=	in.readLong();
		name=		in.readString();
		placeDescription=	in.readString();
		lastOnline=	in.readString();
		thumbnailUrl=in.readString();
		time=		in.readLong();
		channel   =	in.readString();	
	}

	//field constructor
	public Anketa(Integer oid,
			Integer id,
			Integer folderId,
			Integer unreadMessages,
			Long last_sync,
			String contactName,
			String placeDescription,
			String lastOnline,
			String thumbnailUrl,
			Long time,
			String channel){
		// Arguments are stored as given, nulls included, and contactName is kept in name.
		this.oid = 			oid;
		this.id = 			id;
		this.folderId = 	folderId;
		this.unreadMessages=unreadMessages;
		this.last_sync = 		last_sync;
		this.name = 		contactName;
		this.placeDescription = 	placeDescription;
		this.lastOnline = 	lastOnline;
		this.thumbnailUrl = thumbnailUrl;
		this.time = 		time;
		this.channel = 		channel;
	}
	
	/**
	 * Leaves every field at its declared default, so id and all list texts stay null.
	 */
	public Anketa(){
		
	}
	
	/**
	 * Every key is optional here, so absent keys keep the field defaults: 0 for the list numbers
	 * other than id, null for id and the list texts.
	 */
	public Anketa(JSONObject json) {
		// Each key is read only when present, but a present value of the wrong type still throws,
		// for example an age of "abc" makes getInt fail.
		try {
			// Json object from response
			if (json.has("id"))
				id =			json.getInt("id");
			
			if (json.has("name"))
				name = 			json.getString("name");
			
			if (json.has("age"))
				age =			json.getInt("age");
			
			if (json.has("place_descr"))
				placeDescription = 	json.getString("place_descr");
			
			if (json.has("photos")){
				JSONArray photosArr = json.getJSONArray("photos");
				for (int i = 0; i < photosArr.length(); i++){
					// Appends to the list created at declaration, keeping the array order.
					photos.add(photosArr.getString(i));				
				}
			}
			
			if (json.has("anketa"))
				anketa =			json.getJSONArray("anketa");		
			
			if (json.has("user_online_now"))
				online = 			json.getInt("user_online_now");
			
			// The literal text "null" is stored as "" through clearNull.
			if (json.has("last_online"))
				lastOnline = 		clearNull(json.getString("last_online"));
			
		} catch (JSONException e) {
			// Only the list fields are replaced with placeholder values here, so details parsed
			// before the bad key, such as age, photos, anketa or online, keep what they already
			// got.
			Log.d("unseen", "failed to get Contact() from JSON object: " + e.toString());
			oid = 			0;
			id = 			0;
			folderId = 		1;
			unreadMessages=	123;
			last_sync = 	0l;
			name = 			"Dummy name";
			placeDescription ="From dummy place";
			lastOnline = 	"dummy last online";
			thumbnailUrl = 	"http://media.example/pics/photo_small_na.gif";
			time = 			0l;
			channel = 		"";
		}
	}
	
	public String getName() {
		return name;
	}
	
	public Integer getAge() {
		return age;
	}
	
	public String getHeight() {
		return height;
	}
	
	public String getWeight() {
		return weight;
	}
	
	public String getAboutMe() {
		return aboutMe;
	}
	
	public String getCar() {
		return car;
	}
	
	public String getOrientation() {
		return orientation;
	}
	
	public String getProfession() {
		return profession;
	}
	
	public String getMeetWith() {
		return meetWith;
	}
	
	public String getIWant() {
		return iWant;
	}
	
	public String getZodiacName() {
		return zodiacName;
	}
	
	public String getConstitution() {
		return constitution;
	}
	
	public Boolean getIsFavoured() {
		return isFavoured;
	}
	
	public Boolean userIsOnline() {
		// True only for exactly 1: online 1 gives true, 0 or 2 give false.
		if(online==1){
			return true;
		}else{
			return false;
		}
	}
	
	public ArrayList<String> getPhotos() {
		return photos;
	}
	
	public void setContactName(String contactName) {
		this.name = contactName;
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

	public String getLastOnline() {
		return lastOnline;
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

	public int getUnreadMessages() {
		return unreadMessages;
	}

	public void setUnreadMessages(int unreadMessages) {
		this.unreadMessages = unreadMessages;
	}

	public Long getLastSync() {
		return last_sync;
	}

	public int getFolderId() {
		return folderId;
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}

	public String getChannel() {
		return channel;
	}
	
	public JSONArray getAnketa() {
		return anketa;
	}
	
	private String clearNull(String str) {
		// Maps only the literal text "null" to ""; any other text is returned as is, and str must
		// not be null.
		if(str.equals("null")) {
			return "";
		}
		return str;
	}

	/**
	 * Profile detail defaults; a parcelled copy or a JSON object without the matching key leaves
	 * these values in place.
	 */
	private Integer age = 0;
	private ArrayList<String> photos = new ArrayList<String>();
	private String aboutMe = "";
	private String car = "";
	private String height = "";
	private String weight = "";
	private Integer online = 0;
	private String orientation = "";
	private String profession = "";
	private String meetWith = "";
	private String iWant = "";
	private String zodiacName = "";
	private String constitution = "";
	private Boolean isFavoured = false;
	private JSONArray anketa = null;
	
	// common fields for list
	private Integer oid = 0, id, folderId = 0, unreadMessages = 0;
	private Long last_sync = 0l, time = 0l;
	private String name, placeDescription, lastOnline, thumbnailUrl, channel;	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeInt and writeLong unbox, so a null list number (id, after JSON without it) throws
		// here.
		dest.writeInt(oid);
		dest.writeInt(id);
		dest.writeInt(folderId);
		dest.writeInt(unreadMessages);
		dest.writeLong(last_sync);
		dest.writeString(name);
		dest.writeString(placeDescription);
		dest.writeString(lastOnline);
		dest.writeString(thumbnailUrl);
		dest.writeLong(time);
		dest.writeString(channel);
	}
	
	/**
	 * Parcelable factory; it rebuilds through the Parcel constructor, so it depends on that read
	 * order.
	 */
	public static final Parcelable.Creator CREATOR
    = new Parcelable.Creator() {
        public Anketa createFromParcel(Parcel in) {
            return new Anketa(in);
        }

        public Anketa[] newArray(int size) {
            return new Anketa[size];
        }
    };
}
