/*
 * Shows one punchcard's branding, logo, organization, offer, expiration text and details, and
 * shows a redeem button only for a complete, unexpired card. A host passes the card and location
 * through setData, and the fragment keeps them across recreation through the saved-instance
 * Bundle. When a reload is requested, it refetches the card with a loader in online mode or with a
 * background task against the offline store; either path ends in onPunchcardLoaded, which feeds
 * the fresh card back through setData. Redeeming goes through a confirmation dialog and then a
 * redeem activity, whose result is passed to the FragmentListener.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.calrebex.android.util.SafeComparator;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Collection;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBRedeemActivity;
import net.obriro.android.api.cache.loader.CBCachingApiLoadResult;
import net.obriro.android.api.cache.loader.CBCachingPunchcardsLoader;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBRedeemable;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.api.params.CBGetPunchcardsDetailsParams;
import net.obriro.android.fragment.dialog.RedemptionConfirmationDialog;
import net.obriro.android.offline.CBOfflineManager;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

/**
 * Punchcard details fragment.
 */
public final class CBPunchcardDetailsFragment extends CBBaseFragment {

    /**
     * Bundle key under which loadPunchcard hands the request parameters to onCreateLoader.
     */
    private static final String EXTRA_GET_PUNCHCARDS_PARAMS = "EXTRA_GET_PUNCHCARDS_PARAMS";

    /**
     * Keys shared by onSaveInstanceState and onCreate, so each saved value is read back under the
     * same name.
     */
    public static final String EXTRA_PUNCHCARD = "EXTRA_PUNCHCARD";
    public static final String EXTRA_LOCATION = "EXTRA_LOCATION";
    public static final String EXTRA_RELOAD_REQUIRED = "EXTRA_RELOAD_REQUIRED";

    /**
     * Assigned once at class initialization by incrementing the inherited generator, so
     * onActivityResult can tell this fragment's redeem result apart from other requests.
     */
    private static final int REQUEST_CODE_REDEEM = ++REQUEST_CODE_GENERATOR;

    /**
     * Notified after the redeem activity reports success, with the redemption it returned.
     */
    public interface FragmentListener {

        public void onPunchcardRedemption(CBRedemption redemption);

    }

    /** Punchcard details being displayed. */
    private CBPunchcard mPunchcard;
    /** Required for punchcard redemption when the punchcard is complete. */
    private CBLocation mLocation;
    /** Redeem button. */
    private Button mRedeemButton;
    /** Flags indicating whether to reload the punchcard details. */
    private boolean mReloadRequired;

    /**
     * May stay null; onActivityResult checks before calling it.
     */
    private FragmentListener mFragmentListener;

    /*
     * Life cycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only state that was saved is restored; views are not built yet, so display waits for
        // onActivityCreated.
        if (savedInstanceState != null) {
            mPunchcard = savedInstanceState.getParcelable(EXTRA_PUNCHCARD);
            mLocation = savedInstanceState.getParcelable(EXTRA_LOCATION);
            mReloadRequired = savedInstanceState.getBoolean(EXTRA_RELOAD_REQUIRED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_punchcard_details, container, false);

        // A single listener filters by view id, so any other view wired to it does nothing.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (v.getId() == R.id.button_redeem) {
                    CBPunchcardDetailsFragment.this.onRedeemButtonPressed();
                }
            }
        };

        mRedeemButton = (Button) view.findViewById(R.id.button_redeem);
        mRedeemButton.setOnClickListener(onClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Data restored in onCreate, or set before the view existed, is displayed here, because
        // setup returns early while getView is null.
        if (mPunchcard != null) {
            setup();

            // A reload that was pending when the state was saved is started again, since the
            // loader or task did not survive.
            if (mReloadRequired) {
                loadPunchcard(mPunchcard.getPunchcardId(), mPunchcard.getUserPunchcardId());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for this fragment's redeem request are handled here; all others go to the
        // base class.
        if (requestCode == REQUEST_CODE_REDEEM) {
            if (resultCode == Activity.RESULT_OK) {
                // Punchcard redeemed
                CBRedemption redemption = data.getParcelableExtra("EXTRA_REDEMPTION");
                if (mFragmentListener != null) {
                    mFragmentListener.onPunchcardRedemption(redemption);
                }

                // Punchcard no longer redeemable
                mRedeemButton.setVisibility(View.GONE);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Mirrors onCreate; the flag is saved so a reload not yet finished is retried after
        // recreation.
        outState.putParcelable(EXTRA_PUNCHCARD, mPunchcard);
        outState.putParcelable(EXTRA_LOCATION, mLocation);
        outState.putBoolean(EXTRA_RELOAD_REQUIRED, mReloadRequired);
    }

    /*
     * Loaders
     */

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The parameters come from the Bundle built in loadPunchcard(String[]).
        if (id == CBCachingPunchcardsLoader.LOADER_ID) {
            CBGetPunchcardsDetailsParams params = (CBGetPunchcardsDetailsParams) args.getParcelable(EXTRA_GET_PUNCHCARDS_PARAMS);
            return new CBCachingPunchcardsLoader(getActivity(), params);
        }

        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        final int id = loader.getId();
        // Destroying the loader once it delivers lets the next initLoader build a new loader with
        // new parameters, because initLoader reuses a live loader with the same id and ignores new
        // args.
        getLoaderManager().destroyLoader(id);

        if (id == CBCachingPunchcardsLoader.LOADER_ID) {
            onLoadPunchcardFinished((CBCachingApiLoadResult<Punchcard[]>) data);
        }

        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        int id = loader.getId();
        getLoaderManager().destroyLoader(id);
        super.onLoaderReset(loader);
    }

    /*
     * Actions
     */

    private void onRedeemButtonPressed() {
        // The dialog receives the current location and card, and hands back the pair that was
        // confirmed.
        RedemptionConfirmationDialog dialog = new RedemptionConfirmationDialog();
        dialog.setLocation(mLocation);
        dialog.setRedeemable(mPunchcard);
        dialog.setListener(new RedemptionConfirmationDialog.Listener() {
            @Override
            public void onRedemptionConfirmed(CBLocation location, CBRedeemable redeemable) {
                CBPunchcardDetailsFragment.this.onRedemptionConfirmed(location, redeemable);
            }
        });

        // Shown without a tag, so the fragment manager cannot find it by name later.
        dialog.show(getFragmentManager(), null);
    }

    private void onRedemptionConfirmed(CBLocation location, CBRedeemable redeemable) {
        // Starts the redeem flow for the confirmed pair; the outcome comes back in
        // onActivityResult under REQUEST_CODE_REDEEM.
        Intent intent = new Intent(getActivity(), CBRedeemActivity.class);
        intent.putExtra("EXTRA_REDEEM_LOCATION", location);
        intent.putExtra("EXTRA_REDEEMABLE", redeemable);
        startActivityForResult(intent, REQUEST_CODE_REDEEM);
    }

    /*
     * Accessors
     */

    public void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }

    /**
     * Sets data without forcing a fetch from the server or the offline store.
     */
    public void setData(Punchcard punchcard, Location location) {
        this.setData(punchcard, location, false);
    }

    public void setData(Punchcard punchcard, Location location, boolean reload) {
        if (mPunchcard != null && punchcard != null) {
            if (SafeComparator.STRING.compare(mPunchcard.getPunchcardId(), punchcard.getPunchcardId()) != 0) {
                SafeComparator.STRING.compare(mPunchcard.getUserPunchcardId(), punchcard.getUserPunchcardId());
            }
        }

        // A plain SDK Punchcard or Location is wrapped in its CB subclass so it can be stored as a
        // Parcelable; an object that is already a CB instance is kept as is.
        mPunchcard = (punchcard != null ?
                (punchcard instanceof CBPunchcard ? (CBPunchcard) punchcard : new CBPunchcard(punchcard))
                : null);
        mLocation = (location != null ?
                (location instanceof CBLocation ? (CBLocation) location : new CBLocation(location))
                : null);
        mReloadRequired = reload;
        // Refreshes the view at once if it exists; if not, onActivityCreated displays the data
        // later.
        setup();

        // Fetches a fresh copy by id; onPunchcardLoaded clears the flag before it calls back into
        // setData, so a finished load does not start another.
        if (mReloadRequired) {
            loadPunchcard(mPunchcard.getPunchcardId(), mPunchcard.getUserPunchcardId());
        }
    }

    public CBPunchcard getPunchcard() {
        return mPunchcard;
    }

    public CBLocation getLocation() {
        return mLocation;
    }

    /*
     * Display
     */

    private void setup() {
        final View view = getView();
        if (view == null)
            return;

        CBPunchcard punchcard = mPunchcard;
        // With no card, only the redeem button is hidden; the other views keep whatever they
        // showed.
        if (punchcard == null) {
            mRedeemButton.setVisibility(View.GONE);
            return;
        }

        final String brandingUrl = mPunchcard.getBrandingUrl();
        final String logoUrl = mPunchcard.getLogoUrl();
        final String organization = mPunchcard.getOrganizationName();
        final String offer = mPunchcard.getOffer();
        final String offerDetails = mPunchcard.getOfferDetails();
        final String expirationDisclaimer = mPunchcard.getRedemptionExpiration();
        final String expirationDate = mPunchcard.getRedemptionExpirationDate();
        // The date is split on hyphens, and the Calendar code below reads the parts as year, month
        // and day in that order; an empty or missing date gives null, which skips both uses.
        final String[] expirationDateComps = ((StringUtil.length(expirationDate) > 0) ?
                expirationDate.split("-")
                : null);

        final ImageView brandingImageView = (ImageView) view.findViewById(R.id.image_branding);
        final ImageView logoImageView = (ImageView)view.findViewById(R.id.image_logo);
        final TextView organizationTextView = (TextView) view.findViewById(R.id.text_organization);
        final TextView offerTextView = (TextView) view.findViewById(R.id.text_offer);
        final TextView offerDetailsTextView = (TextView) view.findViewById(R.id.text_offer_details);
        final TextView expirationTextView = (TextView) view.findViewById(R.id.text_expiration);

        final Picasso picasso = CBPicassoManager.getInstance().getPicasso();

        // Branding
        if (brandingUrl != null && brandingUrl.length() > 0) {
            picasso.load(brandingUrl).noFade().into(brandingImageView);
        }

        // Logo
        if (StringUtil.length(logoUrl) > 0) {
            logoImageView.setVisibility(View.VISIBLE);
            picasso.load(logoUrl).noFade().into(logoImageView);
        } else {
            logoImageView.setVisibility(View.GONE);
        }

        // Organization
        if (StringUtil.length(organization) > 0) {
            organizationTextView.setVisibility(View.VISIBLE);
            organizationTextView.setText(organization);
        } else {
            organizationTextView.setVisibility(View.GONE);
        }

        // Offer
        if (StringUtil.length(offer) > 0) {
            offerTextView.setVisibility(View.VISIBLE);
            offerTextView.setText(offer);
        } else {
            offerTextView.setVisibility(View.GONE);
        }

        // Expiration
        if (StringUtil.length(expirationDisclaimer) > 0) {
            expirationTextView.setVisibility(View.VISIBLE);
            expirationTextView.setText(CompatUtils.Html.fromHtml(expirationDisclaimer));
        } else {
            expirationTextView.setText(ArrayUtil.length(expirationDateComps) == 3 ?
                    String.format(getString(R.string.KExpirationFmt), expirationDateComps[1], expirationDateComps[2], expirationDateComps[0])
                    : null);
            // Setting null text gives length zero, so a missing or malformed date hides the view
            // instead of showing it empty.
            expirationTextView.setVisibility(expirationTextView.length() == 0 ? View.GONE : View.VISIBLE);
        }

        // Offer details
        if (offerDetails != null && offerDetails.length() > 0) {
            offerDetailsTextView.setVisibility(View.VISIBLE);
            offerDetailsTextView.setText(offerDetails);
        } else {
            offerDetailsTextView.setVisibility(View.GONE);
        }

        // Redeem
        boolean isComplete = mPunchcard.getPunchesRequired() > 0 && mPunchcard.getPunches() == mPunchcard.getPunchesRequired();

        if (isComplete) {
            // Without a three-part date, a complete card stays redeemable with no time limit.
            if (ArrayUtil.length(expirationDateComps) == 3) {
                Calendar expirationDateTime = Calendar.getInstance();
                expirationDateTime.set(Calendar.YEAR, Integer.parseInt(expirationDateComps[0]));
                // Calendar months start at zero, so a month part of "3" is stored as 2, which is
                // March.
                expirationDateTime.set(Calendar.MONTH, Integer.parseInt(expirationDateComps[1]) - 1);
                expirationDateTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(expirationDateComps[2]));
                // Moving the time to 23:59:59 keeps the card redeemable for the whole of its
                // expiration day.
                expirationDateTime.set(Calendar.HOUR_OF_DAY, 23);
                expirationDateTime.set(Calendar.MINUTE, 59);
                expirationDateTime.set(Calendar.SECOND, 59);
                Calendar now = Calendar.getInstance();
                isComplete = now.before(expirationDateTime);
            }
        }

        mRedeemButton.setVisibility(isComplete ? View.VISIBLE : View.GONE);
    }

    /*
     *  Loading
     */

    private void loadPunchcard(String punchcardId, String userPunchcardId) {
        // The two ids are combined into one key by Punchcard.getId and sent as a one-element
        // array.
        final String[] ids = new String[] { Punchcard.getId(punchcardId, userPunchcardId) };

        final CBApplication app = (CBApplication) CBApplication.getInstance();
        final CBApplication.NetworkingMode mode = app.getNetworkingMode();
        // Any mode other than ONLINE reads from the offline store instead of the network.
        if (mode == CBApplication.NetworkingMode.ONLINE) {
            loadPunchcard(ids);
        } else {
            loadPunchcardOffline(ids);
        }
    }

    private void loadPunchcard(String[] ids) {
        // The progress indicator is keyed by the loader class hash, and onLoadPunchcardFinished
        // hides it with the same key.
        showIndeterminateProgress(CBCachingPunchcardsLoader.class.hashCode());

        CBGetPunchcardsDetailsParams params = new CBGetPunchcardsDetailsParams();
        params.setPunchcardsIds(ids);

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_GET_PUNCHCARDS_PARAMS, params);
        getLoaderManager().initLoader(CBCachingPunchcardsLoader.LOADER_ID, args, this);
    }

    private void loadPunchcardOffline(final String[] ids) {
        AsyncTask<Void, Void, CBPunchcard[]> task = new AsyncTask<Void, Void, CBPunchcard[]>() {
            @Override protected void onPreExecute() {
                // getClass here is the anonymous task class, so onPostExecute hides the indicator
                // under the same key that was shown.
                showIndeterminateProgress(getClass().hashCode());
            }

            @Override
            protected CBPunchcard[] doInBackground(Void... params) {
                CBOfflineManager offline = CBOfflineManager.getInstance();
                Collection resultSet = offline.getPunchcards(ids);
                int len = resultSet != null ? resultSet.size() : 0;
                // An empty or missing result becomes null, which ArrayUtil.length treats as length
                // zero in onPostExecute.
                return len > 0 ? (CBPunchcard[]) resultSet.toArray(new CBPunchcard[len]) : null;
            }

            @Override
            protected void onPostExecute(CBPunchcard[] result) {
                hideIndeterminateProgress(getClass().hashCode());
                // The card is applied only when exactly one match comes back; otherwise the
                // indicator is hidden and the display is left as it was.
                if (ArrayUtil.length(result) == 1) {
                    CBPunchcardDetailsFragment.this.onPunchcardLoaded(result[0]);
                }
            }
        };
        task.execute();
    }

    private void onLoadPunchcardFinished(CBCachingApiLoadResult<Punchcard[]> result) {
        hideIndeterminateProgress(CBCachingPunchcardsLoader.class.hashCode());

        // A cached card list is used first; the HTTP response is read only when no cached list
        // exists.
        Punchcard[] cards = result.getCachedResult();

        if (cards == null) {
            HttpResponse response = result.getResult();
            if (response == null || response.getCode() != HttpURLConnection.HTTP_OK) {
                // error loading punchcard
                String errMsg = null;
                // Tries to turn the error body into the first server message; any parse failure is
                // logged and leaves the generic message in place.
                try {
                    byte[] data = (response != null) ?
                            response.getData()
                            : null;
                    String s = ((data != null && data.length > 0) ?
                            new String(data)
                            : null);
                    JSONObject obj = (s != null ? new JSONObject(s) : null);
                    ResponseError serr = (obj != null ? new ResponseError(obj) : null);
                    ResponseError.Error[] errors = (serr != null ?
                            serr.getErrors()
                            : null);
                    if (errors != null && errors.length > 0) {
                        errMsg = errors[0].getMessage();
                    }
                } catch (Throwable t) {
                    Log.e(LOG_TAG, t.getMessage(), t);
                }

                // The toast is skipped when the fragment is not visible, so an error from a load
                // in the background is dropped silently.
                if (isVisible()) {
                    Toast.makeText(getActivity(),
                            (errMsg != null ?
                                    errMsg
                                    : getString(R.string.KErrLoadingPunchcard))
                            , Toast.LENGTH_LONG).show();
                }

                return;
            }

            // On HTTP 200 the response's object is taken to be the parsed card array.
            cards = (Punchcard[]) response.getObject();
        }

        // Only the first card is used, matching the single id that was requested.
        if (ArrayUtil.length(cards) > 0) {
            onPunchcardLoaded(cards[0]);
        }
    }

    private void onPunchcardLoaded(Punchcard card) {
        // Cleared first so setData, which is called with reload false, displays the card without
        // fetching it again; the current location is kept.
        mReloadRequired = false;
        setData(new CBPunchcard(card), mLocation);
    }
}
