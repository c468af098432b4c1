/*
 * Carries one download request (row id, source URL, target file path, whether an existing file is
 * replaced, and how many retries remain) and moves it between Android components as a Parcel.
 * writeToParcel and the Parcel constructor write and read the five fields in the same order, so a
 * field added to one must go at the same position in the other.
 */
package net.obriro.android.download;

import android.os.Parcel;
import android.os.Parcelable;

public final class CBDownload implements Parcelable {

    private static final int DEFAULT_RETRIES_COUNT = 3;

    private long mId;

    private String mResourceUrl;

    private String mFileName;

    private boolean mForce;

    private int mRetriesCount;

    public CBDownload() {
        // The id starts at Long.MIN_VALUE rather than 0, and the retry budget starts at
        // DEFAULT_RETRIES_COUNT (3).
        mId = Long.MIN_VALUE;
        mResourceUrl = null;
        mFileName = null;
        mForce = false;
        mRetriesCount = DEFAULT_RETRIES_COUNT;
    }

    /**
     * Copies every field; the two strings are shared references, which is harmless because String
     * is immutable.
     */
    public CBDownload(CBDownload source) {
        mId = source.mId;
        mResourceUrl = source.mResourceUrl;
        mFileName = source.mFileName;
        mForce = source.mForce;
        mRetriesCount = source.mRetriesCount;
    }

    public final long getId() {
        return mId;
    }

    public final void setId(long id) {
        mId = id;
    }

    public final String getResourceUrl() {
        return mResourceUrl;
    }

    public final void setResourceUrl(String resourceUrl) {
        mResourceUrl = resourceUrl;
    }

    public final String getFileName() {
        return mFileName;
    }

    public final void setFileName(String fileName) {
        mFileName = fileName;
    }

    public final boolean isForce() {
        return mForce;
    }

    public final void setForce(boolean force) {
        mForce = force;
    }

    public final int getRetriesCount() {
        return mRetriesCount;
    }

    public final void setRetriesCount(int retriesCount) {
        mRetriesCount = retriesCount;
    }

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel out, int flags) {
        out.writeLong(mId);
        out.writeString(mResourceUrl);
        out.writeString(mFileName);
        // The flag travels as one byte, 1 or 0; the Parcel constructor reads any nonzero byte back
        // as true.
        out.writeByte(mForce ? (byte) 1 : (byte) 0);
        out.writeInt(mRetriesCount);
    }

    public CBDownload(Parcel in) {
        mId = in.readLong();
        mResourceUrl = in.readString();
        mFileName = in.readString();
        mForce = in.readByte() != 0;
        mRetriesCount = in.readInt();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild objects from a Parcel;
     * newArray returns a typed array of null entries.
     */
    public static final Creator<CBDownload> CREATOR = new Creator<CBDownload>() {
        public final CBDownload createFromParcel(Parcel in) {
            return new CBDownload(in);
        }

        public final CBDownload[] newArray(int size) {
            return new CBDownload[size];
        }
    };

}
