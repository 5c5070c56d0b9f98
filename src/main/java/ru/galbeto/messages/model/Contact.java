/*
 * Holds one conversation list entry: ids, folder, unread count, sync and message times, name,
 * place, last online, online flag, thumbnail and channel. Instances come from explicit values,
 * from a JSON object where every key but online_now is required, from a database Cursor row, or
 * from a Parcel. writeToParcel and the Parcel constructor share one fixed field order, with
 * onlineNow between lastOnline and thumbnailUrl, and all twelve fields survive the round trip.
 * isOnline reduces onlineNow to a boolean.
 */
package ru.galbeto.messages.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Parcelable {
	//parcelable constructor
	public Contact(Parcel in) {	
		// Read order must match writeToParcel exactly; onlineNow sits between lastOnline and
		// thumbnailUrl.
		oid=		in.readInt();
		id=			in.readInt();
		folderId=	in.readInt();
		unreadMessages = in.readInt();
		last_sync=	in.readLong();
		contactName=in.readString();
		placeDescription=	in.readString();
		lastOnline=	in.readString();
		onlineNow = in.readInt();
		thumbnailUrl=in.readString();
		time=		in.readLong();
		channel   =	in.readString();	
	}

	//new Contact() constructor
	public Contact(Integer oid,
			Integer id,
			Integer folderId,
			Integer unreadMessages,
			Long last_sync,
			String contactName,
			String placeDescription,
			String lastOnline,
			Integer onlineNow,
			String thumbnailUrl,
			Long time,
			String channel){
		// Arguments are stored as given; only onlineNow is normalised, a null becoming 0, so
		// isOnline and writeToParcel can rely on it.
		this.oid = 			oid;
		this.id = 			id;
		this.folderId = 	folderId;
		this.unreadMessages=unreadMessages;
		this.last_sync = 		last_sync;
		this.contactName = 	contactName;
		this.placeDescription = 	placeDescription;
		this.lastOnline = 	lastOnline;
		if(onlineNow!=null){
			this.onlineNow =	onlineNow;
		}else{
			this.onlineNow =	0;
		}
		this.thumbnailUrl = thumbnailUrl;
		this.time = 		time;
		this.channel = 		channel;
	}
	
	/**
	 * Leaves every field null, and writeToParcel unboxes the numbers, so an instance built here
	 * cannot be parcelled as is; id, time, last_sync, channel and onlineNow have no setters.
	 */
	public Contact(){
		
	}
	
	public Contact(JSONObject json) {
		// Every key except online_now is required; the first missing or mistyped one jumps to the
		// catch.
		try {
			// Json object from response
			oid =			json.getInt("oid");
			id =			json.getInt("id");
			folderId = 		json.getInt("folder_id");
			unreadMessages=	json.getInt("unread_messages");
			last_sync = 	json.getLong("last_sync");
			contactName =	json.getString("name");
			placeDescription=json.getString("place_descr");
			// The text "null" becomes ""; any other value is read a second time and kept as is.
			if(json.getString("last_online").equals("null")){
				lastOnline = "";
			}else{
				lastOnline = json.getString("last_online");
			}
			
			// online_now is optional and defaults to 0, which isOnline reads as offline.
			if(json.has("online_now")){
				onlineNow = json.getInt("online_now");
			}else{
				onlineNow = 0;
			}
			thumbnailUrl = 	json.getString("thumbnail_url");
			time = 			json.getLong("time");			
			channel = 		json.getString("channel");
			
		} catch (JSONException e) {
			// All twelve fields are overwritten with placeholder values, so nothing parsed before
			// the failing key survives.
			Log.d("unseen", "failed to get Contact() from JSON object: " + e.toString());
			oid = 			0;
			id = 			0;
			folderId = 		1;
			unreadMessages=	123;
			last_sync = 	0l;
			contactName =	"Dummy name";
			placeDescription ="From dummy place";
			lastOnline = 	"dummy last online";
			onlineNow =		0;
			thumbnailUrl = 	"http://media.example/pics/photo_small_na.gif";
			time = 			0l;
			channel = 		"";
		}
	}
	
	// Cursor to Contact() constructor
	public Contact(Cursor cursor){
		// Reads the row the cursor is on, by column name; unreadMessages comes from
		// messages_unread and placeDescription from place, names that differ from the JSON keys,
		// and onlineNow is set to 0 rather than read.
		oid = 			cursor.getInt(cursor.getColumnIndex("oid"));
		id = 			cursor.getInt(cursor.getColumnIndex("id"));
		folderId = 		cursor.getInt(cursor.getColumnIndex("folder_id"));
		unreadMessages=	cursor.getInt(cursor.getColumnIndex("messages_unread"));
		last_sync = 	cursor.getLong(cursor.getColumnIndex("last_sync"));
		contactName =	cursor.getString(cursor.getColumnIndex("name"));
		placeDescription =cursor.getString(cursor.getColumnIndex("place"));
		lastOnline = 	cursor.getString(cursor.getColumnIndex("last_online"));	
		thumbnailUrl = 	cursor.getString(cursor.getColumnIndex("thumbnail_url"));
		time = 			cursor.getLong(cursor.getColumnIndex("time"));
		channel = 		cursor.getString(cursor.getColumnIndex("channel"));
		onlineNow = 0;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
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
	
	public Boolean isOnline(){
		// Null counts as offline; for example null or 0 gives false, 1 gives true.
		if(onlineNow!=null){
			if(onlineNow.equals(1)){
				return true;
			}
		}
		return false;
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
	
	// common fields for list
	private Integer oid, id, folderId, unreadMessages, onlineNow;
	private Long last_sync, time;
	private String contactName, placeDescription, lastOnline, thumbnailUrl, channel;	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every number field must be non-null, since writeInt and writeLong unbox; the order must
		// match the Parcel constructor.
		dest.writeInt(oid);
		dest.writeInt(id);
		dest.writeInt(folderId);
		dest.writeInt(unreadMessages);
		dest.writeLong(last_sync);
		dest.writeString(contactName);
		dest.writeString(placeDescription);
		dest.writeString(lastOnline);
		dest.writeInt(onlineNow);
		dest.writeString(thumbnailUrl);
		dest.writeLong(time);
		dest.writeString(channel);
	}
	
	/**
	 * Parcelable factory that rebuilds through the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR
    = new Parcelable.Creator() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
