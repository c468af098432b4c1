package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Date;

import net.obriro.android.CBBundleRegistry;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBRedeemable;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.fragment.CBRedeemFragment;
import net.obriro.android.location.CBLocationRemindersManager;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;

/**
 * Activity for redeeming a redeemable at a location.
 */
public class CBRedeemActivity extends CBBaseAuthenticatedActivity {

    /** Extra for the location  */
    public static final String EXTRA_REDEEM_LOCATION = "EXTRA_REDEEM_LOCATION";

    /** Extra for the data bundle registry Id. */
    public static final String EXTRA_REDEEM_DATA_BUNDLE_REGISTRY_ID = "EXTRA_REDEEM_DATA_BUNDLE_REGISTRY_ID";

    /** Extra for the redeemable.  If this extra is not set the activity finishes immediately. */
    public static final String EXTRA_REDEEMABLE = "EXTRA_REDEEMABLE";

    /** Extra for the time this coupon is being redeemed.  May be null.  */
    public static final String EXTRA_REDEEM_TIME = "EXTRA_REDEEM_TIME";

    /** Extra whether the redeem is complete or not.  False if the redemption is in progress. */
    public static final String EXTRA_REDEEM_COMPLETE = "EXTRA_REDEEM_COMPLETE";

    /** Extra for the redemption being edited. */
    public static final String EXTRA_REDEMPTION = "EXTRA_REDEMPTION";



    private CBRedeemFragment mRedeemFragment;

    private Date mRedeemTime;

    private boolean mRedeemComplete;

    // Something to create or redeem the redemption against.  Or both.
    private CBRedeemable mRedeemable;

    // The location to redeem the Redemption against
    private CBLocation mRedeemLocation;

    // Id of the notification suppressor so that we can cancel it after redeeming is complete
    private long mNotificationSuppressorId;

    // Published redemption, if publishing worked.
    private CBRedemption mRedemption;


    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result starts as cancelled and becomes RESULT_OK only once a redemption is started
        // or restored. Finishing early, as with a missing redeemable, therefore reports a cancel.
        setResult(RESULT_CANCELED);

        setTitleVisibility(View.GONE);
        setContentView(R.layout.activity_redeem);

        // The fragment comes from the layout, so this must follow setContentView. The listener is
        // set before the data so that fragment callbacks reach this activity.
        mRedeemFragment = (CBRedeemFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_redeem);
        mRedeemFragment.setFragmentListener(new CBRedeemFragment.FragmentListener() {
            @Override
            public final void onRedeemStarted(CBRedemption redemption) {
                CBRedeemActivity.this.onRedeemStarted(redemption);
            }
            @Override
            public final void onRedeemComplete() {
                CBRedeemActivity.this.onRedeemComplete();
            }
            @Override
            public final void onRedeemFinished() {
                // Finishing keeps whatever result was last set, either cancelled or the started
                // redemption.
                CBRedeemActivity.this.finish();
            }
        });

        // On a fresh launch the data comes from the intent. On recreation it comes from the state
        // written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            // Extract the serialized redeem data, if that's what was passed into the intent
            long bundleRegistryId = intent.getLongExtra(EXTRA_REDEEM_DATA_BUNDLE_REGISTRY_ID, Long.MIN_VALUE);
            // Long.MIN_VALUE means no registry id was passed, so the location and redeemable are
            // read directly from the intent extras.
            if (bundleRegistryId == Long.MIN_VALUE) {
                mRedeemLocation = intent.getParcelableExtra(EXTRA_REDEEM_LOCATION);
                mRedeemable = intent.getParcelableExtra(EXTRA_REDEEMABLE);
            } else {
                // The registry bundle uses the same keys as the intent extras, so both paths fill
                // the same fields.
                Bundle redeemDataBundle = CBBundleRegistry.getInstance().unregisterBundle(bundleRegistryId);
                mRedeemLocation = redeemDataBundle.getParcelable(EXTRA_REDEEM_LOCATION);
                mRedeemable = redeemDataBundle.getParcelable(EXTRA_REDEEMABLE);
            }
            mRedeemTime = null;
            mRedeemComplete = false;
            mRedemption = null;

            // This check runs only on a fresh launch. The return skips suppression and data setup,
            // and the result stays RESULT_CANCELED.
            if (mRedeemable == null) {
                Log.w(LOG_TAG, String.format("Missing extra %1$s", EXTRA_REDEEMABLE));
                finish();
                return;
            }
        } else {
            // These values are the fragment's state saved at onSaveInstanceState, not this
            // activity's original fields. Keys missing from the state come back as null or false.
            mRedeemLocation = savedInstanceState.getParcelable(EXTRA_REDEEM_LOCATION);
            mRedeemable = savedInstanceState.getParcelable(EXTRA_REDEEMABLE);
            mRedeemTime = (Date) savedInstanceState.getSerializable(EXTRA_REDEEM_TIME);
            mRedeemComplete = savedInstanceState.getBoolean(EXTRA_REDEEM_COMPLETE);
            mRedemption = savedInstanceState.getParcelable(EXTRA_REDEMPTION);
        }

        // Suppress any location reminder notifications
        suppressLocationReminderNotifications();

        // Display the redemption information
        mRedeemFragment.setRedemptionData(mRedeemLocation, mRedeemable, mRedeemTime, mRedeemComplete, mRedemption);

        // A recreated activity starts with the cancelled result again, so a restored published
        // redemption must set RESULT_OK once more.
        if (mRedemption != null) {
            // Set the result data to the published redemption
            Intent intent = new Intent();
            intent.putExtra(CBRedeemActivity.EXTRA_REDEMPTION, mRedemption);
            setResult(RESULT_OK, intent);
        }
    }


    /**
     * Called to store some state.  Stores the redemption data held by the fragment.
     *
     * @param outState The bundle to store the state in.
     */
    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // The fragment's current values are saved, not this activity's fields, because the redeem
        // time, completion and redemption move forward in the fragment after onCreate.
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_REDEEM_LOCATION, mRedeemFragment.getRedeemLocation());
        outState.putParcelable(EXTRA_REDEEMABLE, mRedeemFragment.getRedeemable());
        outState.putSerializable(EXTRA_REDEEM_TIME, mRedeemFragment.getRedeemTime());
        outState.putBoolean(EXTRA_REDEEM_COMPLETE, mRedeemFragment.isRedeemComplete());
        outState.putParcelable(EXTRA_REDEMPTION, mRedeemFragment.getPublishedRedemption());
    }

    @Override
    protected final void onDestroy() {
        // Removes the suppressor even when the redeem never completed, so reminders are not left
        // suppressed after the screen is gone.
        super.onDestroy();

        // Cancel any notification suppressors
        cancelSupressLocationReminderNotifications();
    }



    /**
     * Suppress location reminder notifications.
     */
    private final void suppressLocationReminderNotifications() {
        // This runs on every onCreate, including recreation, and adds a new suppressor after the
        // old instance removed its own in onDestroy.
        UserSession session = CBApiManager.getInstance().getUserSession();
        UserDetails user = (session != null ? session.getUserDetails() : null);
        // A missing session, missing user details or disabled location alerts all mean no
        // suppressor is added.
        boolean canReceiveRemindersNotifications = (user != null ? user.isLocationAlertEnabled() : false);

        if (canReceiveRemindersNotifications) {
            // Suppress location notifications while the redemption is in progress
            mNotificationSuppressorId = CBLocationRemindersManager.getInstance().addNotificationSuppressor(new CBLocationRemindersManager.RedemptionInProgressNotificationSuppressor(mRedeemLocation));
        } else {
            // Long.MIN_VALUE marks that no suppressor was added, so the cancel path skips removal.
            mNotificationSuppressorId = Long.MIN_VALUE;
        }
    }

    /**
     * Cancel the notification suppressor for location reminder alerts.
     */
    private final void cancelSupressLocationReminderNotifications() {
        // Removal is skipped only for the Long.MIN_VALUE marker.
        if (mNotificationSuppressorId != Long.MIN_VALUE) {
            CBLocationRemindersManager.getInstance().removeNotificationSuppressor(mNotificationSuppressorId);
        }
    }



    /**
     * Called when the user started redeeming a coupon.
     */
    private final void onRedeemStarted(CBRedemption redemption) {
        // Set the result data to the started redemption
        Intent intent = new Intent();
        // The result becomes RESULT_OK as soon as redeeming starts, so the caller receives the
        // redemption even if the activity closes before completion.
        intent.putExtra(EXTRA_REDEMPTION, redemption);
        setResult(RESULT_OK, intent);
    }

    /**
     * Called when the redeem transaction is complete.
     */
    private final void onRedeemComplete() {
        // Stop suppressing location reminder notifications
        cancelSupressLocationReminderNotifications();
    }

}
