package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the location configuration and adds parcelable and JSON capabilities to it.
 */
public final class CBLocationConfig implements Parcelable {

	/* JSON keys */
	private static final String JSON_KEY_STORY_AUTO_LOAD_COUNT = "story_auto_load_count";
	/**
	 * Both keys are read back by the JSON constructor. Renaming one breaks round trips through
	 * toJSONObject.
	 */
	private static final String JSON_KEY_STORY_AUTO_LOAD_SESSION_NUMBER = "story_auto_load_session_number";

	public static final Parcelable.Creator<CBLocationConfig> CREATOR = new Parcelable.Creator<CBLocationConfig>() {
		public CBLocationConfig createFromParcel(final Parcel src) {
			return new CBLocationConfig(src);
		}

		public CBLocationConfig[] newArray(final int size) {
			return new CBLocationConfig[size];
		}
	};

	private int mStoryAutoLoadCount;
	private int mStoryAutoLoadSessionNumber;

	/**
	 * Primary Constructor
	 */
	public CBLocationConfig() {

		/* Instance variable initialization */
		mStoryAutoLoadCount = 0;
		// These defaults match the optInt fallbacks in the JSON constructor. A new instance and
		// one built from an empty object both hold count 0 and session number -1.
		mStoryAutoLoadSessionNumber = -1;

	}

	/**
	 * Constructor with JSON object argument
	 * 
	 * @param jsonObject (Format: {@link #toJSONObject()})
	 */
	public CBLocationConfig(final JSONObject jsonObject) {

		/* Set instance variables */
		mStoryAutoLoadCount = jsonObject.optInt(JSON_KEY_STORY_AUTO_LOAD_COUNT, 0);
		// optInt falls back to the given default when the key is missing or its value cannot be
		// read as an int.
		mStoryAutoLoadSessionNumber = jsonObject.optInt(JSON_KEY_STORY_AUTO_LOAD_SESSION_NUMBER, -1);

	}

	/**
	 * Constructor with Parcel argument
	 * 
	 * @param parcel {@link Parcel}
	 */
	private CBLocationConfig(final Parcel parcel) {

		/* Set instance variables */
		mStoryAutoLoadCount = parcel.readInt();
		// Both fields are ints, read in the order writeToParcel writes them. Swapping either side
		// silently swaps the two values instead of failing.
		mStoryAutoLoadSessionNumber = parcel.readInt();

	}

	public final int getStoryAutoLoadCount() {
		return mStoryAutoLoadCount;
	}

	public final void setStoryAutoLoadCount(final int storyAutoLoadCount) {
		mStoryAutoLoadCount = storyAutoLoadCount;
	}

	public final int getStoryAutoLoadSessionNumber() {
		return mStoryAutoLoadSessionNumber;
	}

	public final void setStoryAutoLoadSessionNumber(final int storyAutoLoadSessionNumber) {
		mStoryAutoLoadSessionNumber = storyAutoLoadSessionNumber;
	}

	public final int describeContents() {
		return 0;
	}

	public final void writeToParcel(final Parcel dest, final int flags) {

		/* Write to the parcel */
		dest.writeInt(mStoryAutoLoadCount);
		dest.writeInt(mStoryAutoLoadSessionNumber);

	}

	/**
	 * @return JSON object.<br/>
	 *         <br/>
	 *         {<br/>
	 *         story_auto_load_count: {@link Integer},<br/>
	 *         story_auto_load_session_number: {@link Integer}<br/>
	 *         }
	 * @throws RuntimeException (wrapper for {@link JSONException})
	 */
	public final JSONObject toJSONObject() {

		/* Initialize or set writeable variables */
		final JSONObject json = new JSONObject();

		/* Catch JSONExceptions and wrap them in RuntimeExceptions */
		try {

			/* Populate the JSON object */
			json.put(JSON_KEY_STORY_AUTO_LOAD_COUNT, mStoryAutoLoadCount);
			json.put(JSON_KEY_STORY_AUTO_LOAD_SESSION_NUMBER, mStoryAutoLoadSessionNumber);

			/* Return the JSON object */
			return json;

		} catch (final JSONException e) {
			// The keys are constants and the values are ints, so put is not expected to throw. The
			// wrapper keeps a checked exception out of the signature.
			throw new RuntimeException(e);
		}

	}

}
