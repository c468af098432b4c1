package net.obriro.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import net.obriro.android.R;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBRedeemable;
import net.obriro.android.api.model.CBRedemption;

/**
 * Fragment of CBRedeemActivity that shows a redeemable being redeemed at a location.
 */
public class CBRedeemFragment extends CBBaseFragment {

    /**
     * Listener of the redeem's progress.
     */
    public interface FragmentListener {
        /** The user started redeeming; the redemption is the one being published. */
        void onRedeemStarted(CBRedemption redemption);
        /** The redeem transaction is complete. */
        void onRedeemComplete();
        /** The user is done with the screen. */
        void onRedeemFinished();
    }

    private FragmentListener mFragmentListener;

    private CBLocation mRedeemLocation;
    private CBRedeemable mRedeemable;
    private Date mRedeemTime;
    private boolean mRedeemComplete;
    private CBRedemption mPublishedRedemption;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_redeem, container, false);
    }

    public final void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }

    public final void setRedemptionData(CBLocation location, CBRedeemable redeemable, Date redeemTime, boolean redeemComplete, CBRedemption redemption) {
        mRedeemLocation = location;
        mRedeemable = redeemable;
        mRedeemTime = redeemTime;
        mRedeemComplete = redeemComplete;
        mPublishedRedemption = redemption;
    }

    public final CBLocation getRedeemLocation() {
        return mRedeemLocation;
    }

    public final CBRedeemable getRedeemable() {
        return mRedeemable;
    }

    public final Date getRedeemTime() {
        return mRedeemTime;
    }

    public final boolean isRedeemComplete() {
        return mRedeemComplete;
    }

    public final CBRedemption getPublishedRedemption() {
        return mPublishedRedemption;
    }
}
