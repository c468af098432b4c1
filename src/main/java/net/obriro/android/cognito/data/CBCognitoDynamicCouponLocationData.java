/*
 * Models a coupon location record whose JSON value carries a list of dated redemption codes,
 * alongside whatever the base coupon class reads from the same record. The public constructor
 * parses the record value once and passes that one JSONObject to the base class and then to the
 * loop over codes, where each array element becomes a Code. Both the outer class and the nested
 * Code can pass through an Android Parcel. Each Parcel constructor reads fields in exactly the
 * order its writeToParcel writes them, with the base class's fields first.
 */
package net.obriro.android.cognito.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.obriro.android.CBApplication;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CBCognitoDynamicCouponLocationData extends CBCognitoBaseCouponLocationData implements Parcelable {
	public static final Parcelable.Creator<CBCognitoDynamicCouponLocationData> CREATOR = new Parcelable.Creator<CBCognitoDynamicCouponLocationData>() {
		@Override
		public final CBCognitoDynamicCouponLocationData createFromParcel(Parcel source) {
			return new CBCognitoDynamicCouponLocationData(source);
		}

		@Override
		public final CBCognitoDynamicCouponLocationData[] newArray(int size) {
			return new CBCognitoDynamicCouponLocationData[size];
		}
	};

	/**
	 * One redemption code with an optional validity window, where a date of 0 means no date was
	 * given or it could not be parsed.
	 */
	public static final class Code implements Parcelable {
		public static final Parcelable.Creator<Code> CREATOR = new Parcelable.Creator<Code>() {
			@Override
			public final Code createFromParcel(Parcel source) {
				return new Code(source);
			}

			@Override
			public final Code[] newArray(int size) {
				return new Code[size];
			}
		};

		private long mStartDate;
		private long mEndDate;
		private String mRedemptionCodeType;
		private String mRedemptionCode;

		public Code() {
			mStartDate = 0L;
			mEndDate = 0L;
			mRedemptionCodeType = null;
			mRedemptionCode = null;
		}

		public Code(JSONObject json) {
			final String DATE_FORMAT = "yyyy-MM-dd";
			// The format uses the device's default time zone, so a day string yields the epoch
			// milliseconds of local midnight on that day.
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			String dateString;

			dateString = json.optString(JSON_KEY_START_DATE);
			if (StringUtil.length(dateString) > 0) {
				try {
					mStartDate = dateFormat.parse(dateString).getTime();
				} catch(ParseException e) {
					Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
				}
			} else {
				mStartDate = 0L;
			}

			dateString = json.optString(JSON_KEY_END_DATE);
			if (StringUtil.length(dateString) > 0) {
				try {
					mEndDate = dateFormat.parse(dateString).getTime();
				} catch(ParseException e) {
					Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
				}
			} else {
				mEndDate = 0L;
			}

			// The one-argument optString returns an empty string, not null, for a missing key, so
			// after this constructor these two fields are never null.
			mRedemptionCodeType = json.optString(JSON_KEY_TYPE);
			mRedemptionCode = json.optString(JSON_KEY_CODE);
		}

		/**
		 * Must read in the same order that writeToParcel writes: start, end, type, code.
		 */
		private Code(Parcel in) {
			mStartDate = in.readLong();
			mEndDate = in.readLong();
			mRedemptionCodeType = in.readString();
			mRedemptionCode = in.readString();
		}

		public final long getStartDate() {
			return mStartDate;
		}

		public final void setStartDate(long startDate) {
			mStartDate = startDate;
		}

		public final long getEndDate() {
			return mEndDate;
		}

		public final void setEndDate(long endDate) {
			mEndDate = endDate;
		}

		public final String getRedemptionCodeType() {
			return mRedemptionCodeType;
		}

		public final void setRedemptionCodeType(String redemptionCodeType) {
			mRedemptionCodeType = redemptionCodeType;
		}

		public final String getRedemptionCode() {
			return mRedemptionCode;
		}

		public final void setRedemptionCode(String redemptionCode) {
			mRedemptionCode = redemptionCode;
		}

		@Override
		public final int describeContents() {
			return 0;
		}

		@Override
		public final void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(mStartDate);
			dest.writeLong(mEndDate);
			dest.writeString(mRedemptionCodeType);
			dest.writeString(mRedemptionCode);
		}
	}

	/**
	 * Keys used in the record's JSON value
	 */
	private static final String JSON_KEY_START_DATE = "start_date";
	private static final String JSON_KEY_END_DATE = "end_date";
	private static final String JSON_KEY_TYPE = "type";
	private static final String JSON_KEY_CODE = "code";
	private static final String JSON_KEY_CODES = "codes";
	
	/**
	 * Null rather than an empty array when the record has no codes, so callers of getCodes must
	 * check for null.
	 */
	private Code[] mCodes;

	/**
	 * Throws JSONException when the record value is not a JSON object, and the next constructor
	 * throws it when any codes element is not an object.
	 */
	public CBCognitoDynamicCouponLocationData(Dataset dataset, Record record) throws JSONException {
		this(dataset, record, new JSONObject(record.getValue()));
	}

	protected CBCognitoDynamicCouponLocationData(Dataset dataset, Record record, JSONObject json) throws JSONException {
		super(dataset, record, json);

		JSONArray codeArray;
		int codeArrayLength;

		// A missing codes key and an empty array both leave mCodes null.
		codeArray = json.optJSONArray(JSON_KEY_CODES);
		if (codeArray != null) {
			codeArrayLength = codeArray.length();
		} else {
			codeArrayLength = 0;
		}
		if (codeArrayLength > 0) {
			mCodes = new Code[codeArrayLength];
			for (int i = 0; i < codeArrayLength; ++i) {
				mCodes[i] = new Code(codeArray.getJSONObject(i));
			}
		} else {
			mCodes = null;
		}
	}

	private CBCognitoDynamicCouponLocationData(Parcel in) {
		super(in);

		// The count written by writeToParcel decides whether a typed array follows, and
		// readTypedArray fills this array, sized in advance to that count, in place.
		final int codeArrayLength = in.readInt();
		if (codeArrayLength > 0) {
			mCodes = new Code[codeArrayLength];
			in.readTypedArray(mCodes, Code.CREATOR);
		} else {
			mCodes = null;
		}
	}

	public final Code[] getCodes() {
		return mCodes;
	}

	public final void setCodes(Code[] codes) {
		mCodes = codes;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		// A count of 0 is written with no array after it, and the Parcel constructor turns that
		// back into null, so an empty array comes back as null.
		final int codeArrayLength = ArrayUtil.length(mCodes);
		dest.writeInt(codeArrayLength);
		if (codeArrayLength > 0) {
			dest.writeTypedArray(mCodes, flags);
		}
	}
}
