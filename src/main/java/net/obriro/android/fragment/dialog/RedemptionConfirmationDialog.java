/*
 * Asks the user to confirm redeeming a coupon or punchcard at a location and reports the
 * confirmation to a Listener. The caller sets the location, redeemable and listener before the
 * dialog is created; onCreateDialog builds the view and then calls setup. When the redeemable has
 * no redemption locations, setup fetches its full details, through a caching loader when the app
 * is online or from the offline store on a background task. Pressing confirm sets mIsConfirmed; if
 * details are still loading, the report waits until the load finishes. A failed online load clears
 * the confirmation and shows the content again with a toast.
 */
package net.obriro.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.Collection;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.api.cache.loader.CBCachingApiLoadResult;
import net.obriro.android.api.cache.loader.CBCachingCouponsLoader;
import net.obriro.android.api.cache.loader.CBCachingPunchcardsLoader;
import net.obriro.android.api.model.CBCoupon;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBRedeemable;
import net.obriro.android.api.params.CBGetCouponsParams;
import net.obriro.android.api.params.CBGetPunchcardsDetailsParams;
import net.obriro.android.offline.CBOfflineManager;
import net.obriro.android.offline.model.CBOfflineCoupon;
import net.obriro.android.offline.model.CBOfflinePunchcard;
import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

/**
 * Uses the raw LoaderCallbacks type so one set of callbacks serves both the coupon and the
 * punchcard loader, which each callback tells apart by loader ID.
 */
public class RedemptionConfirmationDialog extends DialogFragment implements LoaderManager.LoaderCallbacks {

    /***********************************************************************************************
     * Constants
     **********************************************************************************************/

    private static final String EXTRA_PARAMS = "EXTRA_PARAMS";

    /**
     * The interface for a listener for redemption confirmation dialog.
     */
    public static interface Listener {

        /***********************************************************************************************
         * Public Methods
         **********************************************************************************************/

        /**
         * Called when redemption is confirmed.
         * 
         * @param location
         *            The location where the redeemable is redeemed.
         * @param redeemable
         *            The redeemable that was confirmed.
         */
        void onRedemptionConfirmed(
                CBLocation location,
                CBRedeemable redeemable);
    }

    /***********************************************************************************************
     * Fields
     **********************************************************************************************/
    private CBLocation    mLocation;
    private CBRedeemable  mRedeemable;
    /**
     * Set when the user presses confirm; a details load that finishes later checks it to decide
     * whether to report the redemption, and a failed online load clears it.
     */
    private boolean       mIsConfirmed;

    /**
     * Receives the confirmed location and redeemable; when it is null, confirming only dismisses
     * the dialog.
     */
    private Listener      mListener;

    private View          mDialogView;
    /**
     * Shown while details load; setup hides it and each load path shows it at the start and hides
     * it when the result arrives.
     */
    private ViewGroup     mProgressContainer;
    /**
     * True while a details load is running; the confirm button reports at once only when this is
     * false.
     */
    private boolean       mIsLoadingDetails;
    private ViewGroup     mContentContainer;

    public final void setLocation(
            CBLocation location) {
        mLocation = location;
    }

    /**
     * Must be non-null by the time the dialog is created, because setup reads its redemption
     * locations.
     */
    public final void setRedeemable(
            CBRedeemable redeemable) {
        mRedeemable = redeemable;
    }

    public final void setListener(
            Listener listener) {
        mListener = listener;
    }

    /***********************************************************************************************
     * Derived Methods
     **********************************************************************************************/

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public final void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A dialog that the system recreates, after a rotation for example, has lost the
        // redeemable and the listener that only the caller sets, so it is closed instead of shown.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public final Dialog onCreateDialog(
            Bundle savedInstanceState) {

        Activity activity;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;
        LayoutInflater inflater;

        View.OnClickListener clickListener;
        TextView locationTextView;
        TextView groupTextView1;
        TextView groupTextView2;
        TextView groupTextView3;
        String locationName;

        activity = getActivity();
        dialogBuilder = new AlertDialog.Builder(activity);

        inflater = activity.getLayoutInflater();

        mDialogView = inflater.inflate(R.layout.fragment_dialog_confirm_redemption, null);
        mProgressContainer = (ViewGroup)mDialogView.findViewById(R.id.container_progress);
        mContentContainer = (ViewGroup)mDialogView.findViewById(R.id.container_content);

        // set click listener
        clickListener = new View.OnClickListener() {

            /*
             * (non-Javadoc)
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public final void onClick(
                    View v) {
                int id = v.getId();
                if (id == R.id.button_positive) {
                    onPositiveButtonPressed();
                }
                else if (id == R.id.button_neutral) {
                    onNeutralButtonPressed();
                }
            }
        };

        // set location and texts
        locationTextView = (TextView)mDialogView.findViewById(R.id.text_location_name);

        groupTextView1 = (TextView)mContentContainer.findViewById(R.id.text_group_1);
        groupTextView2 = (TextView)mContentContainer.findViewById(R.id.text_group_2);
        groupTextView3 = (TextView)mContentContainer.findViewById(R.id.text_group_3);

        // The location name row is hidden when there is no location or its name is null or empty.
        locationName = (mLocation != null) ? mLocation.getName() : null;
        if ((locationName != null) && (locationName.length() > 0)) {
            locationTextView.setVisibility(View.VISIBLE);
            locationTextView.setText(locationName);
        }
        else {
            locationTextView.setVisibility(View.GONE);
        }

        // set text
        if (CBPreferencesManager.getInstance().getCouponRedemptionsCount() == 0) {
            // The first-coupon wording is used only while the stored coupon redemption count is
            // zero; any other count selects the regular texts.
            groupTextView1.setText(R.string.KConfirmRedeemFirstCouponText1);
            groupTextView2.setText(R.string.KConfirmRedeemFirstCouponText2);
            groupTextView3.setText(R.string.KConfirmRedeemFirstCouponText3);
        }
        else {
            groupTextView1.setText(R.string.KConfirmRedeemCouponText1);
            groupTextView2.setText(R.string.KConfirmRedeemCouponText2);
            groupTextView3.setText(R.string.KConfirmRedeemCouponText3);
        }

        // set buttons
        mDialogView.findViewById(R.id.button_positive).setOnClickListener(clickListener);
        // Both layout buttons share one listener that dispatches on view ID; the builder is given
        // no buttons, so these are the dialog's own actions.
        mDialogView.findViewById(R.id.button_neutral).setOnClickListener(clickListener);

        dialogBuilder.setView(mDialogView);

        dialog = dialogBuilder.create();

        // Runs after the dialog is built so each new dialog starts with cleared flags, hidden
        // progress and, if needed, a fresh details load; it relies on the containers found above.
        setup();

        return dialog;
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public final Loader onCreateLoader(
            int id,
            Bundle args) {

        Loader loader;

        loader = null;
        // The ID decides the loader type, and the params come from the bundle that
        // loadIncompleteCoupon or loadIncompletePunchcard stored under EXTRA_PARAMS; an unknown ID
        // returns null.
        if (id == CBCachingCouponsLoader.LOADER_ID) {
            CBGetCouponsParams params;

            params = (CBGetCouponsParams)args.getParcelable(EXTRA_PARAMS);
            loader = new CBCachingCouponsLoader(getActivity(), params);
        }
        else if (id == CBCachingPunchcardsLoader.LOADER_ID) {
            CBGetPunchcardsDetailsParams params;

            params = (CBGetPunchcardsDetailsParams)args.getParcelable(EXTRA_PARAMS);
            loader = new CBCachingPunchcardsLoader(getActivity(), params);
        }

        return loader;
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx.loader.content.Loader, java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void onLoadFinished(
            Loader loader,
            Object data) {

        int id;

        id = loader.getId();

        // The loader is destroyed before its result is handled so that a later initLoader with the
        // same ID builds a new loader from new params instead of reusing this one and delivering
        // its old result again.
        getLoaderManager().destroyLoader(id);

        if (id == CBCachingCouponsLoader.LOADER_ID) {
            onLoadIncompleteCouponFinished((CBCachingApiLoadResult<Coupon[]>)data);
        }
        else if (id == CBCachingPunchcardsLoader.LOADER_ID) {
            onLoadIncompletePunchcardFinished((CBCachingApiLoadResult<Punchcard[]>)data);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoaderReset(androidx.loader.content.Loader)
     */
    @Override
    public final void onLoaderReset(
            Loader loader) {
        int id;

        id = loader.getId();

        // Destroying on reset leaves no stale loader registered under this ID.
        getLoaderManager().destroyLoader(id);
    }

    /***********************************************************************************************
     * Methods
     **********************************************************************************************/

    /**
     * Called when positive button is pressed.
     */
    private final void onPositiveButtonPressed() {

        mIsConfirmed = true;

        // INVISIBLE, unlike GONE, keeps the content's space in the layout while the confirmation
        // waits or is reported.
        mContentContainer.setVisibility(View.INVISIBLE);

        // Example: confirm pressed while a coupon load runs leaves mIsConfirmed true and reports
        // nothing here; when onIncompleteCouponLoaded runs later it sees mIsConfirmed and calls
        // onRedemptionConfirmed.
        if (!mIsLoadingDetails) {
            onRedemptionConfirmed();
        }
    }

    /**
     * Called when neutral button is pressed.
     */
    private final void onNeutralButtonPressed() {
        // Dismisses without calling the listener, so no redemption is reported.
        getDialog().dismiss();
    }

    /**
     * Called when redemption confirmation is done.
     */
    private final void onRedemptionConfirmed() {

        // A dialog that is already gone was cancelled, so nothing is reported.
        if (getDialog() == null) {
            return;
        }

        // Dismissal comes before the callback, so the listener runs with the dialog already
        // closing.
        getDialog().dismiss();

        if (mListener != null) {
            mListener.onRedemptionConfirmed(mLocation, mRedeemable);
        }
    }

    /**
     * Resets the dialog state and loads the full redeemable details when its
     * redemption locations are missing.
     */
    private final void setup() {

        // Both flags are reset here because the same fragment may build its dialog again; a
        // leftover mIsConfirmed would report as soon as a new load finishes.
        mIsConfirmed = false;
        mIsLoadingDetails = false;

        mProgressContainer.setVisibility(View.GONE);
        mContentContainer.setVisibility(View.VISIBLE);

        // Only a redeemable whose redemption locations are null or empty, as counted by
        // ArrayUtil.length, triggers a details load; otherwise the dialog is ready at once.
        if (ArrayUtil.length(mRedeemable.getRedemptionLocations()) == 0) {
            if (mRedeemable instanceof CBCoupon) {

                // The networking mode chooses between the server loader and the local offline
                // store; any mode other than ONLINE uses the offline store.
                if (((CBApplication)CBApplication.getInstance()).getNetworkingMode() == CBApplication.NetworkingMode.ONLINE) {
                    loadIncompleteCoupon(((CBCoupon)mRedeemable).getId());
                }
                else {
                    loadIncompleteCouponOffline(((CBCoupon)mRedeemable).getId());
                }
            }
            else if (mRedeemable instanceof CBPunchcard) {

                if (((CBApplication)CBApplication.getInstance()).getNetworkingMode() == CBApplication.NetworkingMode.ONLINE) {
                    // Punchcards are looked up by the ID that Punchcard.getId builds from the
                    // punchcard ID and the user punchcard ID, on both the online and the offline
                    // path.
                    loadIncompletePunchcard(Punchcard.getId(((CBPunchcard)mRedeemable).getPunchcardId(), ((CBPunchcard)mRedeemable)
                            .getUserPunchcardId()));
                }
                else {
                    loadIncompletePunchcardOffline(Punchcard.getId(((CBPunchcard)mRedeemable).getPunchcardId(), ((CBPunchcard)mRedeemable)
                            .getUserPunchcardId()));
                }
            }
        }
    }

    private final void loadIncompleteCouponOffline(
            final String incompleteCouponId) {

        // The flag and progress are set on the calling thread before the task starts, so a confirm
        // pressed in between already waits for the result.
        mIsLoadingDetails = true;
        mProgressContainer.setVisibility(View.VISIBLE);

        AsyncTask<Void, Void, CBCoupon> task = new AsyncTask<Void, Void, CBCoupon>() {

            /*
             * (non-Javadoc)
             * 
             * @see android.os.AsyncTask#doInBackground(Params[])
             */
            @Override
            protected final CBCoupon doInBackground(
                    Void... params) {
                CBCoupon coupon;
                Collection<CBOfflineCoupon> coupons;
                int size;

                coupon = null;

                // Runs off the main thread; only the first coupon the store returns is used, and a
                // null or empty result yields null.
                coupons = CBOfflineManager.getInstance().getCoupons(new String[] { incompleteCouponId });
                size = (coupons != null) ? coupons.size() : 0;
                if (size > 0) {
                    coupon = coupons.iterator().next();
                }

                return coupon;
            }

            @Override
            protected final void onPostExecute(
                    CBCoupon coupon) {
                // Runs on the main thread. When no offline coupon is found, only the loading state
                // is cleared and the redeemable is left as it was.
                mIsLoadingDetails = false;
                mProgressContainer.setVisibility(View.GONE);

                if (coupon != null) {
                    onIncompleteCouponLoaded(coupon);
                }

            }
        };

        task.execute();
    }

    private final void loadIncompleteCoupon(
            String incompleteCouponId) {

        CBGetCouponsParams params;
        Bundle bundle;

        mIsLoadingDetails = true;
        mProgressContainer.setVisibility(View.VISIBLE);

        params = new CBGetCouponsParams();
        params.setCouponIds(new String[] { incompleteCouponId });

        bundle = new Bundle();
        bundle.putParcelable(EXTRA_PARAMS, params);

        // Works with the destroyLoader call in onLoadFinished: because the previous loader with
        // this ID was removed, initLoader creates a new one from this bundle.
        getLoaderManager().initLoader(CBCachingCouponsLoader.LOADER_ID, bundle, this);
    }

    private final void onLoadIncompleteCouponFinished(
            CBCachingApiLoadResult<Coupon[]> data) {

        Coupon[] coupons;

        mIsLoadingDetails = false;
        mProgressContainer.setVisibility(View.GONE);

        // A cached result takes priority; the HTTP response is consulted only when no cached array
        // is present.
        coupons = data.getCachedResult();
        if (coupons == null) {
            HttpResponse response;

            response = data.getResult();
            // A missing response or any status other than 200 counts as failure. Example: a 404
            // whose body parses into a ResponseError with errors shows the first error's message;
            // an empty body, unparsable JSON or an empty error list falls back to KErrLoadingData.
            if ((response == null) || (response.getCode() != 200)) {
                byte[] responseData;
                String responseString;
                JSONObject jsonObject;
                ResponseError error;
                ResponseError.Error[] errors;
                String errorMessage;
                Toast toast;

                errorMessage = null;

                responseData = (response != null) ? response.getData() : null;
                // The body bytes are turned into text with the platform default charset; an empty
                // body gives null and skips parsing.
                responseString = ((responseData != null) && (responseData.length > 0)) ? new String(responseData) : null;

                try {
                    jsonObject = (responseString != null) ? new JSONObject(responseString) : null;
                    error = (jsonObject != null) ? new ResponseError(jsonObject) : null;
                    errors = (error != null) ? error.getErrors() : null;
                    errorMessage = (errors != null) && (errors.length > 0) ? errors[0].getMessage() : null;
                }
                catch (Throwable t) {
                    // Any parse failure is only logged, leaving errorMessage null so the generic
                    // text is used.
                    Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
                }

                if (errorMessage == null) {
                    errorMessage = getString(R.string.KErrLoadingData);
                }

                toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
                toast.show();

                // Clearing the confirmation and showing the content again lets the user press
                // confirm a second time; since mIsLoadingDetails is now false, that press reports
                // at once.
                mIsConfirmed = false;
                mContentContainer.setVisibility(View.VISIBLE);

                return;
            }

            // On success the response object is cast to a coupon array; a null or empty array
            // reports nothing.
            coupons = (Coupon[])response.getObject();
        }

        if (ArrayUtil.length(coupons) > 0) {
            onIncompleteCouponLoaded(coupons[0]);
        }
    }

    /**
     * The loaded details are copied into the existing CBCoupon, so the listener receives the same
     * object the caller set, now filled in.
     */
    private final void onIncompleteCouponLoaded(
            Coupon coupon) {

        // update coupon with full copy
        ((CBCoupon)mRedeemable).copy(coupon);

        // A confirm that arrived during loading is reported here, once the details are in place.
        if (mIsConfirmed) {
            onRedemptionConfirmed();
        }
    }

    private final void loadIncompletePunchcardOffline(
            final String incompletePunchcardId) {

        mIsLoadingDetails = true;
        mProgressContainer.setVisibility(View.VISIBLE);

        AsyncTask<Void, Void, CBPunchcard> task = new AsyncTask<Void, Void, CBPunchcard>() {

            /*
             * (non-Javadoc)
             * 
             * @see android.os.AsyncTask#doInBackground(Params[])
             */
            @Override
            protected final CBPunchcard doInBackground(
                    Void... params) {

                CBPunchcard punchcard;
                Collection<CBOfflinePunchcard> punchcards;
                int size;

                punchcard = null;

                // Same lookup as the coupon path, against the offline punchcard store, keeping
                // only the first match.
                punchcards = CBOfflineManager.getInstance().getPunchcards(new String[] { incompletePunchcardId });
                size = (punchcards != null) ? punchcards.size() : 0;
                if (size > 0) {
                    punchcard = punchcards.iterator().next();
                }

                return punchcard;
            }

            @Override
            protected final void onPostExecute(
                    CBPunchcard punchcard) {
                // Mirrors the coupon path: the loading state is cleared on the main thread, and
                // nothing further happens when no punchcard is found.
                mIsLoadingDetails = false;
                mProgressContainer.setVisibility(View.GONE);

                if (punchcard != null) {
                    onIncompletePunchcardLoaded(punchcard);
                }

            }
        };

        task.execute();
    }

    private final void loadIncompletePunchcard(
            String incompletePunchcardId) {

        CBGetPunchcardsDetailsParams params;
        Bundle bundle;

        mIsLoadingDetails = true;
        mProgressContainer.setVisibility(View.VISIBLE);

        params = new CBGetPunchcardsDetailsParams();
        params.setPunchcardsIds(new String[] { incompletePunchcardId });

        bundle = new Bundle();
        bundle.putParcelable(EXTRA_PARAMS, params);

        // The punchcard load uses its own loader ID, which onLoadFinished uses to route the result
        // to onLoadIncompletePunchcardFinished.
        getLoaderManager().initLoader(CBCachingPunchcardsLoader.LOADER_ID, bundle, this);
    }

    private final void onLoadIncompletePunchcardFinished(
            CBCachingApiLoadResult<Punchcard[]> data) {

        Punchcard[] punchcards;

        mIsLoadingDetails = false;
        mProgressContainer.setVisibility(View.GONE);

        punchcards = data.getCachedResult();
        if (punchcards == null) {
            HttpResponse response;

            response = data.getResult();
            // Same failure handling as the coupon path: no response or a status other than 200
            // leads to a toast with the first server error message or KErrLoadingData.
            if ((response == null) || (response.getCode() != 200)) {
                byte[] responseData;
                String responseString;
                JSONObject jsonObject;
                ResponseError error;
                ResponseError.Error[] errors;
                String errorMessage;
                Toast toast;

                errorMessage = null;

                responseData = (response != null) ? response.getData() : null;
                responseString = ((responseData != null) && (responseData.length > 0)) ? new String(responseData) : null;

                try {
                    jsonObject = (responseString != null) ? new JSONObject(responseString) : null;
                    error = (jsonObject != null) ? new ResponseError(jsonObject) : null;
                    errors = (error != null) ? error.getErrors() : null;
                    errorMessage = (errors != null) && (errors.length > 0) ? errors[0].getMessage() : null;
                }
                catch (Throwable t) {
                    Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
                }

                if (errorMessage == null) {
                    errorMessage = getString(R.string.KErrLoadingData);
                }

                toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
                toast.show();

                // Resets the confirmation so the content is usable again and a new confirm reports
                // immediately.
                mIsConfirmed = false;
                mContentContainer.setVisibility(View.VISIBLE);

                return;
            }

            // A successful response carries a punchcard array; only its first element is used.
            punchcards = (Punchcard[])response.getObject();
        }

        if (ArrayUtil.length(punchcards) > 0) {
            onIncompletePunchcardLoaded(punchcards[0]);
        }
    }

    /**
     * Unlike the coupon path, the redeemable is replaced with a new CBPunchcard built from the
     * loaded data, so the listener receives a different object than the one passed to
     * setRedeemable.
     */
    private final void onIncompletePunchcardLoaded(
            Punchcard punchcard) {

        // update punchcard with full copy
        mRedeemable = new CBPunchcard(punchcard);

        if (mIsConfirmed) {
            onRedemptionConfirmed();
        }
    }
}
