package net.obriro.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push alert feed entry data.
 */
public class PushAlertFeedEntry extends FeedEntry {
	/**
	 * JSON key for push alert ID.
	 */
	private static final String JSON_KEY_USER_PUSH_ALERT_ID = "user_push_alert_id";
	/**
	 * JSON key for icon URL.
	 */
	private static final String JSON_KEY_ICON_URL = "icon_url";
	/**
	 * JSON key for text.
	 */
	private static final String JSON_KEY_TEXT = "text";
	/**
	 * JSON key for background color.
	 */
	private static final String JSON_KEY_BACKGROUND_COLOR = "background_color";
	/**
	 * JSON key for target.
	 */
	private static final String JSON_KEY_TARGET = "target";
	
	/**
	 * ID of push alert.
	 */
	private String mPushAlertId;
	/**
	 * Icon URL.
	 */
	private String mIconUrl;
	/**
	 * Text.
	 */
	private String mText;
	/**
	 * Background color string. This is a hex color string that has one of
	 * either the following formats: "#RRGGBB" or "#AARRGGBB".
	 */
	private String mBackgroundColorString;
	/**
	 * Target.
	 */
	private String mTarget;
	/**
	 * Background color computed from the background color string.
	 */
	private int mBackgroundColor;
	
	/**
	 * Create a {@code PushAlertFeedEntry}.
	 */
	public PushAlertFeedEntry() {
		mPushAlertId = null;
		mIconUrl = null;
		mText = null;
		mBackgroundColorString = null;
		mTarget = null;
		// MIN_VALUE means the color has not been parsed yet. getBackgroundColor fills it in on
		// first use.
		mBackgroundColor = Integer.MIN_VALUE;
	}
	
	/**
	 * Create a copy of a {@code PushAlertFeedEntry}.
	 * @param pushAlert Push alert to copy.
	 */
	public PushAlertFeedEntry(PushAlertFeedEntry pushAlert) {
		super(pushAlert);
		
		mPushAlertId = pushAlert.mPushAlertId;
		mIconUrl = pushAlert.mIconUrl;
		mText = pushAlert.mText;
		mBackgroundColorString = pushAlert.mBackgroundColorString;
		mTarget = pushAlert.mTarget;
		mBackgroundColor = pushAlert.mBackgroundColor;
	}
	
	/**
	 * Create a {@code PushAlertFeedEntry} from a JSON object.
	 * @param json JSON object representing a push alert feed entry.
	 */
	public PushAlertFeedEntry(JSONObject json) {
		super(json);
		
		mPushAlertId = json.optString(JSON_KEY_USER_PUSH_ALERT_ID);
		mIconUrl = json.optString(JSON_KEY_ICON_URL);
		mText = json.optString(JSON_KEY_TEXT);
		// A missing key defaults to "#00000000", which is fully transparent in the #AARRGGBB form.
		// Other missing keys give empty strings.
		mBackgroundColorString = json.optString(JSON_KEY_BACKGROUND_COLOR, "#00000000");
		mTarget = json.optString(JSON_KEY_TARGET);
		// The cache is reset so the color is parsed from the string just read.
		mBackgroundColor = Integer.MIN_VALUE;
	}
	
	/**
	 * Get the push alert ID.
	 * @return Push alert ID.
	 */
	public final String getPushAlertId() {
		return mPushAlertId;
	}
	
	/**
	 * Set the push alert ID.
	 * @param id Push alert ID.
	 */
	public final void setPushAlertId(String id) {
		mPushAlertId = id;
	}
	
	/**
	 * Get the icon URL.
	 * @return Icon URL.
	 */
	public final String getIconUrl() {
		return mIconUrl;
	}
	
	/**
	 * Set the icon URL.
	 * @param url Icon URL.
	 */
	public final void setIconUrl(String url) {
		mIconUrl = url;
	}
	
	/**
	 * Get the text.
	 * @return Text.
	 */
	public final String getText() {
		return mText;
	}
	
	/**
	 * Set the text.
	 * @param text Text.
	 */
	public final void setText(String text) {
		mText = text;
	}
	
	/**
	 * Get the background color string. This is a hex color string that has one
	 * of either the following formats: "#RRGGBB" or "#AARRGGBB".
	 * @return Background color string.
	 */
	public final String getBackgroundColorString() {
		return mBackgroundColorString;
	}
	
	/**
	 * Set the background color string. This is a hex color string that has one
	 * of either the following formats: "#RRGGBB" or "#AARRGGBB".
	 * @param colorString Background color string.
	 */
	public final void setBackgroundColorString(String colorString) {
		mBackgroundColorString = colorString;
		// The cached color is cleared so the next getBackgroundColor parses the new string.
		mBackgroundColor = Integer.MIN_VALUE;
	}
	
	/**
	 * Get the target.
	 * @return Target.
	 */
	public final String getTarget() {
		return mTarget;
	}
	
	/**
	 * Set the target.
	 * @param target Target.
	 */
	public final void setTarget(String target) {
		mTarget = target;
	}
	
	/**
	 * Gets the background color as a 32-bit integer that includes an alpha
	 * channel. The integer is computed from the background color string.
	 * @return Background color as a 32-bit integer.
	 */
	public final int getBackgroundColor() {
		int color;
		// A string that parses to exactly 0x80000000 caches MIN_VALUE. It is then parsed again on
		// every call, and the result is still the same.
		if (mBackgroundColor != Integer.MIN_VALUE) {
			color = mBackgroundColor;
		} else {
			if (mBackgroundColorString != null) {
				// The character after the '#' is skipped. Parsing as a long lets 8-digit values
				// above Integer.MAX_VALUE through, and the cast keeps the low 32 bits. Example:
				// "#FF8800" gives 0x00FF8800, and because its length is 7 it is ORed with
				// 0xFF000000 to give opaque 0xFFFF8800. Malformed strings throw.
				color = (int) (Long.parseLong(mBackgroundColorString.substring(1), 16) | ((mBackgroundColorString.length() == 7) ? 0xFF000000 : 0x0));
			} else {
				// A null string gives 0, and that 0 is cached.
				color = 0;
			}
			mBackgroundColor = color;
		}
		return color;
	}
	
	/**
	 * Serialize the push alert feed entry as a JSON object.
	 * @return JSON object representing the push alert feed entry.
	 */
	@Override
	public JSONObject toJSONObject() {
		try {
			// The base class's object is extended, so its keys appear alongside these.
			JSONObject json = super.toJSONObject();
			json.put(JSON_KEY_USER_PUSH_ALERT_ID, mPushAlertId);
			json.put(JSON_KEY_ICON_URL, mIconUrl);
			json.put(JSON_KEY_TEXT, mText);
			json.put(JSON_KEY_BACKGROUND_COLOR, mBackgroundColorString);
			json.put(JSON_KEY_TARGET, mTarget);
			return json;
		} catch (JSONException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Rethrow a checked exception without declaring it.
	 * @param thrown Exception to rethrow.
	 * @return Never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
