/*
 * Holds one chat message: body, timestamp with its derived date text, server msgid, seen and send
 * states, who sent it, and a unique id. Instances come from server JSON, from a bare msgid
 * placeholder, from database values, or from a Parcel. setTime keeps date in step with timestamp
 * through LocaleController, and left is the opposite of from_me being 1, so a message from me has
 * left false. writeToParcel and the Parcel constructor share one fixed field order.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.LocaleController;

public class ConversationMessage implements Parcelable{

	// load constructor; a message without msgid is refused with the JSONException
	public ConversationMessage(JSONObject json) throws JSONException {
		// msg, timestamp, msgid, seen and from_me are required; any missing or mistyped one throws
		// into the catch.
		try {
			setBody(   json.getString("msg"));
			setTime(   json.getLong  ("timestamp"));
			setMsgId(  json.getLong  ("msgid"));
			setSeen(   json.getInt   ("seen"));
			from_me =  json.getInt("from_me");
			send = SEND_STATE_DONE;
			
			// from_me is read again as text: a stored 1 reads as "1", so the message is mine and
			// left is false; any other value puts it on the left.
			if(json.getString("from_me").equals("1")) 
				setLeft(false);
			else setLeft(true);
			
			// Without unique_id a random UUID is used, so every message built from JSON has a
			// non-null uniqueId.
			if(json.has("unique_id")){
				uniqueId = json.getString("unique_id");
			}else{
				uniqueId = UUID.randomUUID().toString();
			}
		} catch (JSONException e) {	
			// If msgid still reads, the message is kept with every other field replaced by
			// placeholder values timed at 1; without msgid the second JSONException goes up to the
			// caller.
			Log.d("unseen", "JSON format failed:"+e.toString() + " filling with dummy message (hoping msgid is set)");
			// trying to set msgid, the message is refused if it is missing
				try {
					setMsgId(json.getLong("msgid"));
					
					// dummy message 
					setBody("Dummy message text");
					setTime(1l);
					setSeen(1);
					from_me = 1;
					send = SEND_STATE_DONE;
					setLeft(false);
					uniqueId = UUID.randomUUID().toString();
				} catch (JSONException e1) {
					Log.d("unseen", "Critical error. "+e1.toString());
					throw e1;
				}				
		}
	}
	
	//loading constructor (no input data given, set defaults)
	public ConversationMessage(Long msgId){ 
		// Placeholder with time 1, seen 0, send 0 and from me; left keeps its default false and
		// uniqueId stays null.
		Log.d("unseen", "setting empty message:");
		setBody		("текст моего сообщения");
		setTime		(1l);
		setMsgId	(msgId);
		setSeen		(0);
		setSend		(0);
		setFromMe	(true);
	
	}
	
	// database fetch constructor
	public ConversationMessage(Long msgId, String msg, Integer fromMe, Long timestamp, Integer seen, Integer send, String uniqueId) {
		// fromMe must be non-null, since intValue unboxes it; 1 means mine and clears left.
		this.msgId = msgId;
		body = msg;
		from_me = fromMe;
		
		if(from_me.intValue()==1) setLeft(false);
		else setLeft(true);

		setTime(timestamp);
		setDate(timestamp);
		
		setSeen(seen);
		setSend(send);
		
		// generate a unique id when none is stored
		this.uniqueId = uniqueId == null ? UUID.randomUUID().toString() : uniqueId;
	}
		
	private String uniqueId;

	public void setMsgId(Long msgId){
		this.msgId = msgId;
	}
	public Long getMsgId(){
		return msgId;
	}

	public void setUniqueId(String uniqueId){
		this.uniqueId = uniqueId;
	}
	public String getUniqueId(){
		return uniqueId;
	}
	
	public void setSeen(Integer seen){
		this.seen = seen;
	}
	public Integer getSeen(){
		return this.seen;
	}
	
	public void setSend(Integer send){
		this.send = send;
	}
	
	public Integer getSend(){
		// Returns the stored value either way, for example 2 gives 2 and 0 gives 0; send must not
		// be null.
		if(send.intValue() != 0){
			return send;
		}
		return 0;
	}
	
	/**
	 * Returns true if the seen status is positive
	 */
	public boolean isSeen(){
		// For example seen 3 gives true, while 0 or -1 give false; a null seen throws when
		// unboxed.
		return this.seen > 0 ? true : false;
	}
	
	public void setBody(String body){
		this.body = body;
	}
	public String getBody(){
		return body;
	}
	
	/**
	 * Also recomputes date, so the divider text follows the latest timestamp.
	 */
	public void setTime(Long time){
		this.timestamp = time;
		setDate(time);
	}
	public Long getTime(){
		return timestamp;
	}
	
	public String getShortTime(){
		// Formatting of the stored timestamp is left to LocaleController.
		return LocaleController.stringShortTime(timestamp);
	}
	
	// Sets true if message was from opponent, false if message was from me.
	
	public void setLeft(boolean left){
		this.left = left;
	}
	public boolean getLeft(){
		return left;
	}
	
	public Integer getFromMe(){
		return from_me;
	}
	
	/**
	 * Sets only from_me and leaves left unchanged, so callers have to keep the two in step.
	 */
	public void setFromMe(Boolean from_me){
		if(from_me){
			this.from_me = 1;
		}else{
			this.from_me = 0;
		}
	}
	
	public void setDate(Long timestamp){
		this.date = LocaleController.stringMessagesDateDivider(timestamp);
	}
	
	public String getDate(){
		return date;
	}
	
	private boolean left;
	private Long timestamp;
	private String body;
	private Integer seen;
	private Long msgId;
	private Integer SEND_STATE_DONE       = 1;
	private Integer SEND_STATE_WORKING    = 1;
	private Integer from_me;
	private Integer send;
	public 	static Long MSGID_IS_NOT_SET = -1l;
	private String date;

	//parcelable constructor
	public ConversationMessage(Parcel in) {
		// Read order must match writeToParcel; a nonzero byte gives left true.
		left=		in.readByte() != 0;
		timestamp=	in.readLong();
		body=		in.readString();
		seen=		in.readInt();
		msgId=		in.readLong();
		send=		in.readInt();	
		uniqueId = 	in.readString();
		from_me=	in.readInt();
		date=		in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// timestamp, seen, msgId, send and from_me must be non-null, since the writes unbox them;
		// left goes out as 1 or 0.
		dest.writeByte((byte) (left ? 1 : 0));
		dest.writeLong(   timestamp);
		dest.writeString( body);
		dest.writeInt   ( seen);
		dest.writeLong(   msgId);
		dest.writeInt   ( send);
		dest.writeString( uniqueId);
		dest.writeInt   ( from_me);
		dest.writeString( date);
	}
	
	/**
	 * Parcelable factory that rebuilds through the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR
    = new Parcelable.Creator() {
        public ConversationMessage createFromParcel(Parcel in) {
            return new ConversationMessage(in);
        }

        public ConversationMessage[] newArray(int size) {
            return new ConversationMessage[size];
        }
    };

}
