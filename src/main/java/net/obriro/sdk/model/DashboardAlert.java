/*
 * A standalone dashboard alert, with no superclass, holding its id, type, message, button text,
 * icon, colours, target, a close-on-tap flag and a rotation interval. The JSON constructor and
 * toJSONObject use the same ten keys. The type is carried as a string through the Type enum,
 * close-on-tap as 0 or 1, and rotate seconds is read as an int but written as a string.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class DashboardAlert {
	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_TYPE = "type";
	private static final String JSON_KEY_MESSAGE = "message";
	private static final String JSON_KEY_BUTTON_TEXT = "button_text";
	private static final String JSON_KEY_ICON = "icon";
	private static final String JSON_KEY_TEXT_COLOR = "text_color";
	private static final String JSON_KEY_BACKGROUND_COLOR = "background_color";
	private static final String JSON_KEY_TARGET = "target";
	private static final String JSON_KEY_CLOSE_ON_TAP = "close_on_tap";
	private static final String JSON_KEY_ROTATE_SECONDS = "rotate_seconds";

	/**
	 * Each constant holds the exact string used for "type" in JSON.
	 */
	public enum Type {
		INFORMATIONAL("informational"),
		ACTIONABLE("actionable");
		
		public final String value;
		
		private Type(String value) {
			this.value = value;
		}
		
		/**
		 * Does a linear scan over the constants. A value that matches no constant returns null; a
		 * null argument also returns null, because equals(null) is false and so nothing throws.
		 */
		public static final Type findByValue(String value) {
			final Type[] values = values();
			for (Type type: values) {
				if (type.value.equals(value)) {
					return type;
				}
			}
			
			return null;
		}
	}
	
	
	private String mId;
	private Type mType;
	private String mMessage;
	private String mButtonText;
	private String mIconUrl;
	private String mTextColor;
	private String mBackgroundColor;
	private String mTarget;
	/**
	 * Carried in JSON as 1 or 0.
	 */
	private boolean mCloseOnTap;
	private int mRotateSeconds;
	
	public DashboardAlert() {
		mId = null;
		mType = null;
		mMessage = null;
		mButtonText = null;
		mIconUrl = null;
		mTextColor = null;
		mBackgroundColor = null;
		mTarget = null;
		mCloseOnTap = false;
		mRotateSeconds = 0;
	}
	
	/**
	 * Copies all ten fields; every one is immutable, so the copy shares no mutable state with the
	 * original.
	 */
	public DashboardAlert(DashboardAlert orig) {
		mId = orig.mId;
		mType = orig.mType;
		mMessage = orig.mMessage;
		mButtonText = orig.mButtonText;
		mIconUrl = orig.mIconUrl;
		mTextColor = orig.mTextColor;
		mBackgroundColor = orig.mBackgroundColor;
		mTarget = orig.mTarget;
		mCloseOnTap = orig.mCloseOnTap;
		mRotateSeconds = orig.mRotateSeconds;
	}
	
	public DashboardAlert(JSONObject json) {
		mId = json.optString(JSON_KEY_ID, null);
		// An unknown or missing type string leaves mType null rather than failing.
		mType = Type.findByValue(json.optString(JSON_KEY_TYPE, null));
		mMessage = json.optString(JSON_KEY_MESSAGE, null);
		mButtonText = json.optString(JSON_KEY_BUTTON_TEXT, null);
		// Stored from the "icon" key.
		mIconUrl = json.optString(JSON_KEY_ICON, null);
		mTextColor = json.optString(JSON_KEY_TEXT_COLOR, null);
		mBackgroundColor = json.optString(JSON_KEY_BACKGROUND_COLOR, null);
		mTarget = json.optString(JSON_KEY_TARGET, null);
		// Any non-zero integer means true; a missing key means false.
		mCloseOnTap = json.optInt(JSON_KEY_CLOSE_ON_TAP, 0) != 0;
		// optInt also converts a numeric string, so the string written by toJSONObject, such as
		// "30", reads back as 30. A missing key gives 0.
		mRotateSeconds = json.optInt(JSON_KEY_ROTATE_SECONDS, 0);
	}

	public final String getId() {
		return mId;
	}

	public final void setId(String id) {
		mId = id;
	}

	public final Type getType() {
		return mType;
	}

	public final void setType(Type type) {
		mType = type;
	}

	public final String getMessage() {
		return mMessage;
	}

	public final void setMessage(String message) {
		mMessage = message;
	}

	public final String getButtonText() {
		return mButtonText;
	}

	public final void setButtonText(String buttonText) {
		mButtonText = buttonText;
	}

	public final String getIconUrl() {
		return mIconUrl;
	}

	public final void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
	}

	public final String getTextColor() {
		return mTextColor;
	}

	public final void setTextColor(String textColor) {
		mTextColor = textColor;
	}

	public final String getBackgroundColor() {
		return mBackgroundColor;
	}

	public final void setBackgroundColor(String backgroundColor) {
		mBackgroundColor = backgroundColor;
	}

	public final String getTarget() {
		return mTarget;
	}

	public final void setTarget(String target) {
		mTarget = target;
	}

	public final boolean isCloseOnTap() {
		return mCloseOnTap;
	}

	public final void setCloseOnTap(boolean closeOnTap) {
		mCloseOnTap = closeOnTap;
	}

	public final int getRotateSeconds() {
		return mRotateSeconds;
	}

	public final void setRotateSeconds(int rotateSeconds) {
		mRotateSeconds = rotateSeconds;
	}

	/**
	 * Declared without Override because this class extends no model base; SneakyThrows hides the
	 * checked JSONException from put.
	 */
	@SneakyThrows
	public JSONObject toJSONObject() {
		final JSONObject json = new JSONObject();
		json.put(JSON_KEY_ID, mId);
		// Writes the wire string for the type; a null type writes null, which leaves the key out.
		json.put(JSON_KEY_TYPE, (mType != null) ? mType.value : null);
		json.put(JSON_KEY_MESSAGE, mMessage);
		json.put(JSON_KEY_BUTTON_TEXT, mButtonText);
		json.put(JSON_KEY_ICON, mIconUrl);
		json.put(JSON_KEY_TEXT_COLOR, mTextColor);
		json.put(JSON_KEY_BACKGROUND_COLOR, mBackgroundColor);
		json.put(JSON_KEY_TARGET, mTarget);
		json.put(JSON_KEY_CLOSE_ON_TAP, mCloseOnTap ? 1 : 0);
		// Appending "" writes the number as a string, so 30 is sent as "30" rather than as a JSON
		// number.
		json.put(JSON_KEY_ROTATE_SECONDS, mRotateSeconds + "");
		return json;
	}
}
