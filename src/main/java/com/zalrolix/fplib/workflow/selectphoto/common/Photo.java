/*
 * A serializable photo record that is copied through its JSON form: copyPhoto writes a photo with
 * toJSONObject and reads it back with loadFromJSONObject. Only fields both methods handle survive
 * a copy. Fields outside that set, such as isNew, the two border states and lastmodified, revert
 * to their defaults in the copy, and timestampFetched takes the current time.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Serializable {

	private static final long serialVersionUID = -7776827869730168244L;
	 public String id;
	 public String name;
	 public int height;
	 public int width;
	 public String path;
	 /**
	  * -1 means no value; in JSON it travels under the key client_ori.
	  */
	 public int tag_orientation = -1;
	 public String thumbPath;
	 public String lowResPath;
	 public String pathFallBack;
	 public PhotoSource from;
	 public boolean isSquare;
	 public boolean isNew;
	 public String checkSum;
	 public String size;
	 public BorderImageView.SelectionStatus newBorderStates;		//new state for selection border
	 
	 public long timestamp;
	 public long latestmodifieditemstamp;
	 public String guid;
	 public int likesCount;
	 public String dateTitle;
	 public String handleTitle;

	 public int orientation;
	 public long lastmodified;
	 public String comment;
	 
	 public String location;
	 /**
	  * -1 means no eye position; the loader uses the same default when the keys are missing.
	  */
	 public double eyeCenterX = -1;
	 public double eyeCenterY = -1;
	 public String contributor;
	 public String contributorName;
	 public boolean isAlbum(){
		 return false;
	 }
	 
	
	 public BorderImageView.SelectionStatus currentBorderState = BorderImageView.SelectionStatus.NONE_SELECTED;
	 
	 //set to current timestamp when Photo object was created or loaded from JSON
	public long timestampFetched = System.currentTimeMillis();
	 
	 
	 public Photo(){
		 
	 }
	 
	 /**
	  * The source must have a non-null from, since toJSONObject calls getLabel on it.
	  */
	 public static Photo copyPhoto(Photo pSers){
		 return loadFromJSONObject(pSers.toJSONObject());
	 }

	 public JSONObject toJSONObject(){
		 JSONObject jsonObject = new JSONObject();
		 try {
			jsonObject.put("id", id);
			jsonObject.put("name", name);
			jsonObject.put("from", from.getLabel());
			jsonObject.put("path", path);
			jsonObject.put("pathFallBack", pathFallBack);
			jsonObject.put("lowResPath", lowResPath);
			jsonObject.put("thumbPath", thumbPath);
			jsonObject.put("height", height);
			jsonObject.put("width", width);
			jsonObject.put("isSquare", isSquare);
			jsonObject.put("timestamp", timestamp);
			jsonObject.put("latestmodifieditemstamp", latestmodifieditemstamp);
			jsonObject.put("orientation", orientation);
			jsonObject.put("checkSum", checkSum);
			jsonObject.put("size", size);
			
			jsonObject.put("comment", comment);
			jsonObject.put("likesCount", likesCount);
			jsonObject.put("location", location);
			jsonObject.put("eyeCenterX", eyeCenterX);
			jsonObject.put("eyeCenterY", eyeCenterY);
			
			jsonObject.put("dateTitle", dateTitle);
			jsonObject.put("handleTitle", handleTitle);

			jsonObject.put("client_ori", tag_orientation);
			jsonObject.put("contributor",contributor);
			jsonObject.put("contributorName", contributorName);
			
			// guid is written only when non-empty; when absent, the loader reads it back as an
			// empty string.
			if (!TextUtils.isEmpty(guid)){
				jsonObject.put("guid", guid);
			}
			
		 } catch (JSONException e) {
			// A JSONException, for example from a non-finite eyeCenter value, stops filling at
			// that key, but the partly filled object is still returned.
			e.printStackTrace();
		 }
		 return jsonObject;
	 }
	 
	 public static Photo loadFromJSONObject(JSONObject object){
		 
		 Photo pser = new Photo();
		 // optString turns a missing key into an empty string, and org.json drops keys put with
		 // null values, so null text fields come back as empty strings after a round trip. Missing
		 // numbers become 0 and missing booleans false.
		 pser.id = object.optString("id");
		 pser.name = object.optString("name");
		 pser.from = PhotoSource.getSource(object.optString("from"));
		 pser.path = object.optString("path");
		 pser.pathFallBack = object.optString("pathFallBack");
		 pser.lowResPath = object.optString("lowResPath");
		 pser.thumbPath = object.optString("thumbPath");
		 pser.height = object.optInt("height");
		 pser.width = object.optInt("width");
		 pser.isSquare = object.optBoolean("isSquare");
		 pser.timestamp = object.optLong("timestamp");
		 pser.latestmodifieditemstamp = object.optLong("latestmodifieditemstamp");
		 pser.orientation = object.optInt("orientation");
		 pser.checkSum = object.optString("checkSum");
		 pser.size = object.optString("size");
		 pser.comment = object.optString("comment");
		 pser.likesCount = object.optInt("likesCount");
		 pser.location = object.optString("location");
		 pser.eyeCenterX = object.optDouble("eyeCenterX", -1);
		 pser.eyeCenterY = object.optDouble("eyeCenterY", -1);
		 pser.dateTitle = object.optString("dateTitle");
		 pser.handleTitle = object.optString("handleTitle");
		 pser.tag_orientation = object.optInt("client_ori", -1);
		 pser.contributor = object.optString("contributor");
		 pser.contributorName = object.optString("contributorName");
		 pser.guid = object.optString("guid");
		 return pser;
	 }

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @param width the width to set
	 */
	public void setWidth(int width) {
		this.width = width;
	}
}
