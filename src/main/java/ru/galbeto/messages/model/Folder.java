/*
 * Holds one message folder: its id, name, contact count, message count and new message count.
 * Instances come from explicit values, from a JSON object whose five keys are all required, or
 * from a Parcel. writeToParcel writes the same five fields in the order the Parcel constructor
 * reads them.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Folder implements Parcelable {

	
	public Folder(Integer id,	
			String name, 
			Integer contactsCount,
			Integer msgsCount,
			Integer newMsgsCount) {
			
		this.id = id;
		this.name = name;
		this.contactsCount = contactsCount;
		this.msgsCount = msgsCount;
		this.newMsgsCount = newMsgsCount;
		
	}

	public Folder(JSONObject json) {
		//parse json	
		try {
			// A missing or mistyped key jumps to the catch, which replaces all five fields with id
			// 0, the name "Failed" and zero counts.
			id = 			json.getInt("id");
			name =			json.getString("name");
			contactsCount = json.getInt("contacts_count");
			msgsCount =		json.getInt("msgs_count");
			newMsgsCount = 	json.getInt("new_msgs_count");
		} catch (JSONException e) {
			Log.e("unseen", "failed to get Contact() from JSON object: " + e.toString());
			id = 			0;
			name =			"Failed";
			contactsCount =	0;
			msgsCount = 	0;
			newMsgsCount = 	0;
			
		}
	}

	public Integer getId() {
		return id;
	}

	public String getFolderName() {
		return name;
	}
	
	public Integer getContactsCount(){
		// A null count, possible through the field constructor, reads as 0; for example null gives
		// 0 and 5 gives 5.
		if(this.contactsCount!=null ) {
			return this.contactsCount;
		}
		
		return 0;
	}
	
	public Integer getMsgsCount(){
		if(this.msgsCount!=null) {
			return this.msgsCount;
		}
		
		return 0;
	}
	
	public Integer getUnreadMessages() {
		return newMsgsCount;
	}
	
	private Integer id;
	private String name;
	private Integer contactsCount;
	private Integer msgsCount;
	private Integer newMsgsCount;

	//parcelable constructor
	public Folder(Parcel in) {
		id=			in.readInt();
		name=		in.readString();
		contactsCount=in.readInt();
		msgsCount=	in.readInt();
		newMsgsCount=in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// id and all three counts must be non-null, since writeInt unboxes them; the order must
		// match the Parcel constructor.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(contactsCount);
		dest.writeInt(msgsCount);
		dest.writeInt(newMsgsCount);
	}
	
	/**
	 * Parcelable factory that rebuilds through the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR
    = new Parcelable.Creator() {
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };
}
