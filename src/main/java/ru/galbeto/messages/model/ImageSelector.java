/*
 * Holds one selectable image entry: its number, its thumbnail URL and a checked flag that the UI
 * can toggle with setChecked.
 */
package ru.galbeto.messages.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSelector {
	private Integer num = 0;
	private String thumbnailUrl = "";
	private Boolean checked = false;
	
	public ImageSelector(Integer num, String thumbnailUrl, Boolean checked) {
		this.num = num;
		this.thumbnailUrl = thumbnailUrl;
		this.checked = checked;
	}
	
	/**
	 * A missing num or thumbnail_url gives num -1 and an empty URL, which marks the entry as bad.
	 * checked defaults to false when the key is absent.
	 */
	public ImageSelector(JSONObject obj) {
		try {
			this.num = obj.getInt("num");
			this.thumbnailUrl = obj.getString("thumbnail_url");
			if (obj.has("checked")) {
				this.checked = obj.getBoolean("checked");
			} else {
				this.checked = false;
			}
		} catch (JSONException e) {
			this.num = -1;
			this.thumbnailUrl = "";
			this.checked = false;
			Log.d("unseen", "bad json ImageSelector(JSONObject obj)");
		}
	}
	
	public Integer getNum() {
		return num;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public Boolean getChecked() {
		return checked;
	}
	
	public void setChecked(Boolean checked) {
		this.checked = checked;
	}
}
