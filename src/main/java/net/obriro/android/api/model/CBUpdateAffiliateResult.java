/*
 * Makes the SDK affiliate-update result parcelable. The trial days are written as an int, then the
 * affiliate name as a string, and the private Parcel constructor reads them back in that order.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.UpdateAffiliateResult;

import org.json.JSONObject;

public final class CBUpdateAffiliateResult extends UpdateAffiliateResult implements Parcelable
{
    public CBUpdateAffiliateResult() {
        super();
    }
    
    public CBUpdateAffiliateResult(UpdateAffiliateResult source) {
        super(source);
    }
    
    public CBUpdateAffiliateResult(JSONObject jo) {
        super(jo);
    }
    
    /**
     * Reached through CREATOR. The int must be read before the string to match writeToParcel.
     */
    private CBUpdateAffiliateResult(Parcel source) {
        super();
        
        setTrialDays(source.readInt());
        setAffiliateName(source.readString());
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel format shared with the constructor above.
        dest.writeInt(getTrialDays());
        dest.writeString(getAffiliateName());
    }
    
    public static final Creator<CBUpdateAffiliateResult> CREATOR = new Creator<CBUpdateAffiliateResult>() {

        @Override
        public CBUpdateAffiliateResult createFromParcel(Parcel source) {
            return new CBUpdateAffiliateResult(source);
        }

        @Override
        public CBUpdateAffiliateResult[] newArray(int size) {
            return new CBUpdateAffiliateResult[size];
        }
        
    };
}
