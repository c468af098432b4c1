/*
 * Parses one Cognito sync record, whose value is JSON object text describing a user's punchcard,
 * into typed fields and carries those fields across Android parcels. The record constructor first
 * passes the dataset and record to the superclass, then reads each key with a default. Missing
 * keys therefore yield null strings, zero counts and false. Parceling writes the superclass state
 * first and then this class's fields in a fixed order, and the private parcel constructor reads
 * them back in that order after the superclass has read its part. Setters only overwrite fields
 * and write nothing back to the record.
 */
package net.obriro.android.cognito.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBCognitoPunchcardData extends CBCognitoData implements Parcelable {
    /**
     * These are the JSON key names the record constructor reads. The punches count is read with
     * the literal "punches", which is the same text as JSON_KEY_PUNCHES.
     */
    private static final String JSON_KEY_BRANDING_URL = "branding_url";
    private static final String JSON_KEY_LOGO = "logo";
    private static final String JSON_KEY_MESSAGE = "message";
    private static final String JSON_KEY_OFFER = "offer";
    private static final String JSON_KEY_OFFER_DETAILS = "offer_details";
    private static final String JSON_KEY_ORGANIZATION_ID = "organization_id";
    private static final String JSON_KEY_ORGANIZATION_NAME = "organization_name";
    private static final String JSON_KEY_PUNCHCARD_ID = "punchcard_id";
    private static final String JSON_KEY_PUNCHES = "punches";
    private static final String JSON_KEY_PUNCHES_REQUIRED = "punches_required";
    private static final String JSON_KEY_REDEMPTION_EXPIRATION = "redemption_expiration";
    private static final String JSON_KEY_REDEMPTION_EXPIRATION_DATE = "redemption_expiration_date";
    private static final String JSON_KEY_USED_FIRST_TIME_CODE = "used_first_time_code";
    private static final String JSON_KEY_USER_PUNCHCARD_ID = "user_punchcard_id";
    /**
     * Unparceling goes through this creator, which delegates to the private Parcel constructor.
     * newArray only allocates an array of the given size whose slots are all null.
     */
    public static final Parcelable.Creator<CBCognitoPunchcardData> CREATOR = new Parcelable.Creator<CBCognitoPunchcardData>() {
        @Override // android.os.Parcelable.Creator
        public CBCognitoPunchcardData createFromParcel(Parcel in) {
            return new CBCognitoPunchcardData(in);
        }

        @Override // android.os.Parcelable.Creator
        public CBCognitoPunchcardData[] newArray(int size) {
            return new CBCognitoPunchcardData[size];
        }
    };
    private String mBrandingUrl;
    private String mLogo;
    private String mMessage;
    private String mOffer;
    private String mOfferDetails;
    private String mOrganizationId;
    private String mOrganizationName;
    private String mPunchcardId;
    private int mPunches;
    private int mPunchesRequired;
    private String mRedemptionExpiration;
    private String mRedemptionExpirationDate;
    private String mUserPunchcardId;
    private boolean mUsedFirstTimeCode;

    /**
     * The record value must be JSON object text; text that does not parse makes the JSONObject
     * constructor throw JSONException to the caller. Any key the object lacks keeps its default.
     */
    public CBCognitoPunchcardData(Dataset dataset, Record record) throws JSONException {
        super(dataset, record);
        String jsonString = record.getValue();
        JSONObject jsonObject = new JSONObject(jsonString);
        // optString with a null fallback leaves a field null when its key is absent, so every
        // string getter here can return null. The punchcard model conversion checks the logo and
        // branding values for null before using them.
        this.mPunchcardId = jsonObject.optString(JSON_KEY_PUNCHCARD_ID, null);
        this.mUserPunchcardId = jsonObject.optString(JSON_KEY_USER_PUNCHCARD_ID, null);
        this.mOrganizationId = jsonObject.optString(JSON_KEY_ORGANIZATION_ID, null);
        this.mOrganizationName = jsonObject.optString(JSON_KEY_ORGANIZATION_NAME, null);
        this.mOffer = jsonObject.optString(JSON_KEY_OFFER, null);
        this.mOfferDetails = jsonObject.optString(JSON_KEY_OFFER_DETAILS, null);
        this.mMessage = jsonObject.optString(JSON_KEY_MESSAGE, null);
        this.mLogo = jsonObject.optString(JSON_KEY_LOGO, null);
        this.mBrandingUrl = jsonObject.optString(JSON_KEY_BRANDING_URL, null);
        // A missing or non-numeric count falls back to 0; for example, a record without
        // punches_required gives 0 required punches.
        this.mPunchesRequired = jsonObject.optInt(JSON_KEY_PUNCHES_REQUIRED, 0);
        this.mPunches = jsonObject.optInt("punches", 0);
        // The flag is stored as a number in JSON and any nonzero value counts as used. A value of
        // 1 gives true, while 0 or a missing key gives false.
        this.mUsedFirstTimeCode = jsonObject.optInt(JSON_KEY_USED_FIRST_TIME_CODE, 0) != 0;
        this.mRedemptionExpiration = jsonObject.optString(JSON_KEY_REDEMPTION_EXPIRATION, null);
        this.mRedemptionExpirationDate = jsonObject.optString(JSON_KEY_REDEMPTION_EXPIRATION_DATE, null);
    }

    public String getPunchcardId() {
        return this.mPunchcardId;
    }

    public void setPunchcardId(String punchcardId) {
        this.mPunchcardId = punchcardId;
    }

    public String getUserPunchcardId() {
        return this.mUserPunchcardId;
    }

    public void setUserPunchcardId(String userPunchcardId) {
        this.mUserPunchcardId = userPunchcardId;
    }

    public String getOrganizationId() {
        return this.mOrganizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.mOrganizationId = organizationId;
    }

    public String getOrganizationName() {
        return this.mOrganizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.mOrganizationName = organizationName;
    }

    public String getOffer() {
        return this.mOffer;
    }

    public void setOffer(String offer) {
        this.mOffer = offer;
    }

    public String getOfferDetails() {
        return this.mOfferDetails;
    }

    public void setOfferDetails(String offerDetails) {
        this.mOfferDetails = offerDetails;
    }

    public String getMessage() {
        return this.mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getLogo() {
        return this.mLogo;
    }

    public void setLogo(String logo) {
        this.mLogo = logo;
    }

    public String getBrandingUrl() {
        return this.mBrandingUrl;
    }

    public void setBrandingUrl(String brandingUrl) {
        this.mBrandingUrl = brandingUrl;
    }

    public int getPunchesRequired() {
        return this.mPunchesRequired;
    }

    public void setPunchesRequired(int punchesRequired) {
        this.mPunchesRequired = punchesRequired;
    }

    public int getPunches() {
        return this.mPunches;
    }

    public void setPunches(int punches) {
        this.mPunches = punches;
    }

    public boolean isUsedFirstTimeCode() {
        return this.mUsedFirstTimeCode;
    }

    public void setUsedFirstTimeCode(boolean usedFirstTimeCode) {
        this.mUsedFirstTimeCode = usedFirstTimeCode;
    }

    public String getRedemptionExpiration() {
        return this.mRedemptionExpiration;
    }

    public void setRedemptionExpiration(String redemptionExpiration) {
        this.mRedemptionExpiration = redemptionExpiration;
    }

    public String getRedemptionExpirationDate() {
        return this.mRedemptionExpirationDate;
    }

    public void setRedemptionExpirationDate(String redemptionExpirationDate) {
        this.mRedemptionExpirationDate = redemptionExpirationDate;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, after super(in) has read the
     * superclass fields. Reordering one side without the other shifts every later value.
     */
    private CBCognitoPunchcardData(Parcel in) {
        super(in);
        this.mPunchcardId = in.readString();
        this.mUserPunchcardId = in.readString();
        this.mOrganizationId = in.readString();
        this.mOrganizationName = in.readString();
        this.mOffer = in.readString();
        this.mOfferDetails = in.readString();
        this.mMessage = in.readString();
        this.mLogo = in.readString();
        this.mBrandingUrl = in.readString();
        this.mPunchesRequired = in.readInt();
        this.mPunches = in.readInt();
        // The boolean is carried as a single byte, 1 for true and 0 for false, matching the write
        // in writeToParcel.
        this.mUsedFirstTimeCode = in.readByte() != 0;
        this.mRedemptionExpiration = in.readString();
        this.mRedemptionExpirationDate = in.readString();
    }

    @Override // net.obriro.android.cognito.data.CBCognitoData, android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields must go first because the parcel constructor calls super(in) before
        // reading this class's values.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mPunchcardId);
        dest.writeString(this.mUserPunchcardId);
        dest.writeString(this.mOrganizationId);
        dest.writeString(this.mOrganizationName);
        dest.writeString(this.mOffer);
        dest.writeString(this.mOfferDetails);
        dest.writeString(this.mMessage);
        dest.writeString(this.mLogo);
        dest.writeString(this.mBrandingUrl);
        dest.writeInt(this.mPunchesRequired);
        dest.writeInt(this.mPunches);
        dest.writeByte((byte) (this.mUsedFirstTimeCode ? 1 : 0));
        dest.writeString(this.mRedemptionExpiration);
        dest.writeString(this.mRedemptionExpirationDate);
    }
}
