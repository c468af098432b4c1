/*
 * Keeps the redemption in fields that setRedemptionData fills and the getters return, so a host
 * can save them and hand them back after recreation. setup() draws the screen from those fields
 * and is called from both setRedemptionData and onViewCreated, so whichever runs second finds both
 * the data and the view. redeem() runs only when a redeemable arrives without a redemption: it
 * builds the CBRedemption, logs an event and notifies onRedeemStarted. Done marks the redemption
 * complete and calls onRedeemComplete only on the first press, while onRedeemFinished is called on
 * every press.
 */
package net.obriro.android.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

import net.obriro.android.CBPicassoManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.api.CBRedeemService;
import net.obriro.android.api.model.CBCoupon;
import net.obriro.android.api.model.CBCouponRedemption;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBPunchcardRedemption;
import net.obriro.android.api.model.CBRedeemable;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.graphics.RedemptionCodeGenerator;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.CouponRedemption;
import net.obriro.sdk.model.CouponRedemptionLocation;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.PunchcardRedemption;
import net.obriro.sdk.model.Redeemable;
import net.obriro.sdk.model.RedemptionLocation;

/**
 * Redeems a coupon or a punchcard reward at a location. A redeemable handed in without a
 * redemption is redeemed at once: the redemption is queued with CBRedeemService, which publishes
 * it when online, and reported to the listener. The screen then shows the offer with the code to
 * show in store, or the online code and link, over an animated background until Done is pressed.
 */
public class CBRedeemFragment extends CBBaseFragment {

    /**
     * An interface for listening to events originating in this fragment.
     */
    public interface FragmentListener {
        /**
         * Called from redeem() with the redemption just queued, before setup() draws it.
         */
        void onRedeemStarted(CBRedemption redemption);
        /**
         * Called on the first Done press only, while the redemption is not yet complete.
         */
        void onRedeemComplete();
        /**
         * Called on every Done press, after onRedeemComplete when that one runs.
         */
        void onRedeemFinished();
    }

    private final CBPreferencesManager mPreferencesManager = CBPreferencesManager.getInstance();

    private FragmentListener mFragmentListener;

    private CBLocation mRedeemLocation;
    private CBRedeemable mRedeemable;
    /**
     * Set by redeem() to the moment of redemption, or handed in by setRedemptionData, and shown as
     * the redeemed-at text.
     */
    private Date mRedeemTime;
    /**
     * Once true, Done neither raises the rating counter nor calls onRedeemComplete again.
     */
    private boolean mRedeemComplete;
    /**
     * Null until redeem() runs or one is handed in; a non-null value stops setRedemptionData from
     * redeeming again.
     */
    private CBRedemption mRedemption;

    private ImageView mLogoImageView;
    private TextView mOrganizationTextView;
    private TextView mOfferTextView;
    private TextView mLocationTextView;
    private ImageView mRedemptionCodeImageView;
    private TextView mRedemptionCodeTextView;
    private TextView mInstructionsTextView;
    private Button mOnlineRedemptionButton;
    private TextView mRedemptionTimeTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redeem, container, false);
        mLogoImageView = view.findViewById(R.id.image_logo);
        mOrganizationTextView = view.findViewById(R.id.text_organization);
        mOfferTextView = view.findViewById(R.id.text_offer);
        mLocationTextView = view.findViewById(R.id.text_location_name);
        mRedemptionCodeImageView = view.findViewById(R.id.image_redemption_code);
        mRedemptionCodeTextView = view.findViewById(R.id.text_redemption_code);
        mInstructionsTextView = view.findViewById(R.id.text_instructions);
        mOnlineRedemptionButton = view.findViewById(R.id.button_online_redemption);
        // Both buttons share mClickListener, which tells them apart by view id.
        mOnlineRedemptionButton.setOnClickListener(mClickListener);
        mRedemptionTimeTextView = view.findViewById(R.id.text_redemption_time);
        view.findViewById(R.id.button_done).setOnClickListener(mClickListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The data may be set before the view exists.
        setup();
    }

    public final void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }

    /**
     * A null redemption means the redeemable has not been redeemed yet, so it is redeemed now. A
     * redemption handed back (after recreation) is only shown again.
     */
    public final void setRedemptionData(CBLocation location, CBRedeemable redeemable, Date redeemTime,
                                        boolean redeemComplete, CBRedemption redemption) {
        mRedeemLocation = location;
        mRedeemable = redeemable;
        mRedeemTime = redeemTime;
        mRedeemComplete = redeemComplete;
        mRedemption = redemption;

        // The only call to redeem(), so each call with a redeemable and a null redemption queues a
        // new one; passing getPublishedRedemption() back after recreation avoids a second
        // redemption.
        if (mRedeemable != null && mRedemption == null) {
            redeem();
        }
        // Fills the screen now if the view exists; otherwise onViewCreated does it later.
        setup();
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

    /**
     * Returns the redemption made by redeem() or the one handed in, null before either.
     */
    public final CBRedemption getPublishedRedemption() {
        return mRedemption;
    }

    private void redeem() {
        mRedeemTime = new Date();
        String locationId = mRedeemLocation != null ? mRedeemLocation.getId() : null;

        CBRedemption redemption = new CBRedemption();
        redemption.setTimestamp(mRedeemTime.getTime());
        // Whole hours, as punch scans carry it.
        redemption.setTimezoneOffset(TimeZone.getDefault().getOffset(mRedeemTime.getTime()) / (60 * 60 * 1000));

        CBEvent event = null;
        if (mRedeemable instanceof CBCoupon) {
            CBCoupon coupon = (CBCoupon) mRedeemable;
            // Online coupons carry their link and code; every other type is treated as in store.
            boolean online = coupon.getRedemptionType() == Redeemable.TYPE_ONLINE;
            CouponRedemptionLocation redemptionLocation = getCouponRedemptionLocation();

            CBCouponRedemption couponRedemption = new CBCouponRedemption();
            couponRedemption.setRedeemableId(coupon.getId());
            couponRedemption.setLocationId(locationId);
            // The online flag is sent as the string "1" or "0", not a boolean.
            couponRedemption.setIsOnline(online ? "1" : "0");
            if (online) {
                couponRedemption.setOnlineRedemptionUrl(coupon.getOnlineRedemptionUrl());
                couponRedemption.setOnlineRedemptionCode(coupon.getOnlineRedemptionCode());
            } else if (redemptionLocation != null) {
                couponRedemption.setCodeShown(redemptionLocation.getRedemptionCode());
            }
            redemption.setListId(coupon.getListId());
            redemption.setCouponRedemptions(new CouponRedemption[] { couponRedemption });

            // Only coupon redemptions raise this stored count; punchcard rewards leave it
            // unchanged.
            mPreferencesManager.setCouponRedemptionsCount(mPreferencesManager.getCouponRedemptionsCount() + 1);
            event = new CBEvent(EventType.COUPON_REDEMPTION).setCoupon(coupon);
        } else if (mRedeemable instanceof CBPunchcard) {
            CBPunchcardRedemption punchcardRedemption = new CBPunchcardRedemption();
            // A punchcard reward is redeemed by the user's punchcard id, not by the punchcard's
            // own id.
            punchcardRedemption.setRedeemableId(((CBPunchcard) mRedeemable).getUserPunchcardId());
            punchcardRedemption.setLocationId(locationId);
            redemption.setPunchcardRedemptions(new PunchcardRedemption[] { punchcardRedemption });
            event = new CBEvent(EventType.PUNCHCARD_REWARD_REDEEMED);
        }
        // The event gets the redeem location only when one was given, and no event is logged for a
        // redeemable that is neither a coupon nor a punchcard.
        if (event != null && mRedeemLocation != null) {
            event.setLocation(mRedeemLocation);
        }
        if (event != null) {
            CBLogger.getInstance().log(event);
        }

        // An in-store redemption is published with the place it was made at; an online one is not.
        CBRedeemService.getInstance().publishRedemption(redemption, mRedeemable.getRedemptionType() == Redeemable.TYPE_IN_STORE);
        // Stored before the listener is told, so getPublishedRedemption already returns it inside
        // onRedeemStarted.
        mRedemption = redemption;

        if (mFragmentListener != null) {
            mFragmentListener.onRedeemStarted(redemption);
        }
    }

    /**
     * The redemption location of the coupon at the redeem location, or the coupon's first one when
     * no location is given. Null for punchcards or when none matches.
     */
    private CouponRedemptionLocation getCouponRedemptionLocation() {
        // Scans in array order and returns the first CouponRedemptionLocation whose location id
        // equals the redeem location's; entries of any other RedemptionLocation type are skipped,
        // and a null array gives null.
        RedemptionLocation[] redemptionLocations = mRedeemable.getRedemptionLocations();
        String locationId = mRedeemLocation != null ? mRedeemLocation.getId() : null;
        if (redemptionLocations != null) {
            for (RedemptionLocation redemptionLocation : redemptionLocations) {
                if (redemptionLocation instanceof CouponRedemptionLocation
                        && (locationId == null || locationId.equals(redemptionLocation.getLocationId()))) {
                    return (CouponRedemptionLocation) redemptionLocation;
                }
            }
        }
        return null;
    }

    private void setup() {
        View view = getView();
        // Returns without drawing until both the view and the redeemable exist, which is what lets
        // either caller come first.
        if (view == null || mRedeemable == null) {
            return;
        }

        String logoUrl = null;
        String organizationName = null;
        String offer = null;
        if (mRedeemable instanceof CBCoupon) {
            CBCoupon coupon = (CBCoupon) mRedeemable;
            logoUrl = coupon.getLogoUrl();
            organizationName = coupon.getOrganizationName();
            offer = coupon.getOffer();
        } else if (mRedeemable instanceof CBPunchcard) {
            CBPunchcard punchcard = (CBPunchcard) mRedeemable;
            logoUrl = punchcard.getLogoUrl();
            organizationName = punchcard.getOrganizationName();
            offer = punchcard.getOffer();
        }

        // With no logo URL the image view is hidden rather than left showing an earlier logo.
        if (StringUtil.length(logoUrl) > 0) {
            mLogoImageView.setVisibility(View.VISIBLE);
            CBPicassoManager.getInstance().getPicasso().load(logoUrl).noFade().into(mLogoImageView);
        } else {
            mLogoImageView.setVisibility(View.GONE);
        }
        setText(mOrganizationTextView, organizationName);
        setText(mOfferTextView, offer);
        setText(mLocationTextView, mRedeemLocation != null ? mRedeemLocation.getName() : null);

        String code = null;
        String instructions = null;
        String url = null;
        Bitmap codeBitmap = null;
        // Punchcards set no code, instructions or link, so those views end up hidden.
        if (mRedeemable instanceof CBCoupon) {
            CBCoupon coupon = (CBCoupon) mRedeemable;
            if (coupon.getRedemptionType() == Redeemable.TYPE_ONLINE) {
                code = coupon.getOnlineRedemptionCode();
                instructions = coupon.getOnlineRedemptionInstructions();
                url = coupon.getOnlineRedemptionUrl();
            } else {
                CouponRedemptionLocation redemptionLocation = getCouponRedemptionLocation();
                code = redemptionLocation != null ? redemptionLocation.getRedemptionCode() : null;
                // A bitmap is drawn only when there is a code and the location names a code type;
                // if generating it throws, the error is logged and only the text code is shown.
                if (StringUtil.length(code) > 0 && redemptionLocation.getRedemptionCodeType() != null) {
                    try {
                        codeBitmap = RedemptionCodeGenerator.getInstance().generate(redemptionLocation.getRedemptionCodeType(), code);
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, t.getMessage(), t);
                    }
                }
            }
        }
        // A null bitmap clears any earlier image before the view is hidden.
        mRedemptionCodeImageView.setImageBitmap(codeBitmap);
        mRedemptionCodeImageView.setVisibility(codeBitmap != null ? View.VISIBLE : View.GONE);
        setText(mRedemptionCodeTextView, code);
        setText(mInstructionsTextView, instructions);
        // Shown only when there is a link, and only online coupons set one, so the cast to
        // CBCoupon in the click handler holds.
        mOnlineRedemptionButton.setVisibility(StringUtil.length(url) > 0 ? View.VISIBLE : View.GONE);

        // Date and time are formatted with the device's own date and time formats and put into
        // KRedeemedAtFmt; with no time the line is hidden.
        setText(mRedemptionTimeTextView, mRedeemTime != null
                ? String.format(getString(R.string.KRedeemedAtFmt), DateFormat.getDateFormat(getActivity()).format(mRedeemTime),
                        DateFormat.getTimeFormat(getActivity()).format(mRedeemTime))
                : null);
    }

    /**
     * Hides the view when the text is empty, so empty rows take no space on screen.
     */
    private static void setText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(StringUtil.length(text) > 0 ? View.VISIBLE : View.GONE);
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_online_redemption:
                    onOnlineRedemptionButtonPressed();
                    break;
                case R.id.button_done:
                    onDoneButtonPressed();
                    break;
            }
        }
    };

    /**
     * Opens the coupon's link in whichever app handles ACTION_VIEW for it.
     */
    private void onOnlineRedemptionButtonPressed() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((CBCoupon) mRedeemable).getOnlineRedemptionUrl())));
    }

    private void onDoneButtonPressed() {
        // Only the first press completes the redemption; later presses just finish.
        if (!mRedeemComplete) {
            mRedeemComplete = true;
            // Counted once per completed redemption, since mRedeemComplete blocks later presses.
            mPreferencesManager.setRateApplicationCounter(mPreferencesManager.getRateApplicationCounter() + 1);
            if (mFragmentListener != null) {
                mFragmentListener.onRedeemComplete();
            }
        }
        if (mFragmentListener != null) {
            mFragmentListener.onRedeemFinished();
        }
    }
}
