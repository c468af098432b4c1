/*
 * Collects the fields of an event to publish: client and OS details, a timestamp, an EventType,
 * optional ids of related entities, a position with its accuracy, and a free-form JSON payload.
 * Every setter returns this, so an event is built as one chain of calls. The class has no
 * serialization of its own and only stores values for whatever reads them back through the
 * getters. Objects default to null, the position and accuracy to NaN, and the timestamp to 0.
 */
package net.obriro.sdk.requests.params;

import net.obriro.sdk.model.EventType;

import org.json.JSONObject;

/**
 * Chinook Book request.
 */
public class PublishEventParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private String mOsName = null;
    private String mOsVersion = null;
    private String mClientVersion = null;
    /**
     * Zero until set; the class fixes no unit and only stores the long it is given.
     */
    private long mTimestamp = 0;
    private EventType mType = null;
    private String mLocationId = null;
    private String mCouponId = null;
    private String mBrandingId = null;
    private String mCommunityId = null;
    private String mFullAccessCodeBatchId = null;
    /**
     * NaN means no position was given, the same marker the JSON-building params in this package
     * use for an unset coordinate.
     */
    private double mLatitude = Double.NaN;
    private double mLongitude = Double.NaN;
    /**
     * Accuracy has its own float NaN marker, separate from the coordinates, so it can be missing
     * while a position is present.
     */
    private float mAccuracy = Float.NaN;
    /**
     * Stored by reference: getData returns the same JSONObject that was set, so edits made to it
     * after setData still show in this event.
     */
    private JSONObject mData = null;

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final String getOsName() {
        return mOsName;
    }

    /**
     * Returns this, so an event can be built as new
     * PublishEventParams().setType(t).setTimestamp(ts).setData(d).
     */
    public final PublishEventParams setOsName(String value) {
        mOsName = value;
        return this;
    }

    public final String getOsVersion() {
        return mOsVersion;
    }

    public final PublishEventParams setOsVersion(String value) {
        mOsVersion = value;
        return this;
    }

    public final String getClientVersion() {
        return mClientVersion;
    }

    public final PublishEventParams setClientVersion(String value) {
        mClientVersion = value;
        return this;
    }

    public final long getTimestamp() {
        return mTimestamp;
    }

    public final PublishEventParams setTimestamp(long value) {
        mTimestamp = value;
        return this;
    }

    public final EventType getType() {
        return mType;
    }

    /**
     * A null type is accepted and stored as is.
     */
    public final PublishEventParams setType(EventType value) {
        mType = value;
        return this;
    }

    public final String getLocationId() {
        return mLocationId;
    }

    public final PublishEventParams setLocationId(String value) {
        mLocationId = value;
        return this;
    }

    public final String getCouponId() {
        return mCouponId;
    }

    public final PublishEventParams setCouponId(String value) {
        mCouponId = value;
        return this;
    }

    public final String getBrandingId() {
        return mBrandingId;
    }

    public final PublishEventParams setBrandingId(String value) {
        mBrandingId = value;
        return this;
    }

    public final String getCommunityId() {
        return mCommunityId;
    }

    public final PublishEventParams setCommunityId(String value) {
        mCommunityId = value;
        return this;
    }

    public final String getFullAccessCodeBatchId() {
        return mFullAccessCodeBatchId;
    }

    public final PublishEventParams setFullAccessCodeBatchId(String value) {
        mFullAccessCodeBatchId = value;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final PublishEventParams setLatitude(double value) {
        mLatitude = value;
        return this;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public final PublishEventParams setLongitude(double value) {
        mLongitude = value;
        return this;
    }

    public final float getAccuracy() {
        return mAccuracy;
    }

    public final PublishEventParams setAccuracy(float value) {
        mAccuracy = value;
        return this;
    }

    public final JSONObject getData() {
        return mData;
    }

    public final PublishEventParams setData(JSONObject value) {
        mData = value;
        return this;
    }
}
