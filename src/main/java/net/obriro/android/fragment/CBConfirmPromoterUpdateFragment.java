package net.obriro.android.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetPromoterDetailsLoader;
import net.obriro.android.api.model.CBAffiliate;
import net.obriro.android.api.model.CBPromoter;
import net.obriro.android.api.params.CBGetPromoterDetailsParams;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.Promoter;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserDetails;

import org.json.JSONObject;

/**
 * Fragment used to confirm an update to a promoter for an existing purchase that is connected to an existing
 *   partner
 */
public final class CBConfirmPromoterUpdateFragment extends CBBaseFragment
{

    /**
     * Callback interface that must be implemented if this fragment's lifecycle is to be managed by
     *   another object (e.g. an activity controller)
     */
    public interface Listener
    {

        /**
         * Callback called if the user cancels the purchase update
         */
        void onCancel();

        /**
         * Callback called if the user confirms the purchase update
         */
        void onConfirm();

    }

    /**
     *  Key used to persist / de-persist the update promoter data
     */
    private static final String EXTRA_UPDATE_PROMOTER = "UPDATE_PROMOTER";

    /**
     *  Key used to persist get promoter details params
     */
    private static final String EXTRA_GET_PROMOTER_DETAILS_PARAMS = "GET_PROMOTER_DETAILS_PARAMS";

    /**
     *  Data model representing the promoter the user would like to update the purchase attribution to
     */
    private CBPromoter mUpdatePromoter;

    /**
     *  Data model representing the current promoter the user has associated with their purchase
     */
    private CBPromoter mCurrentPromoter;

    /**
     *  Data model representing the current affiliate the user has associated with their purchase
     */
    private CBAffiliate mCurrentAffiliate;

    /**
     *  Callback listener
     */
    private Listener mListener;

    /**
     *  Click listener for the button configured for this fragment
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View view)
        {
            // Only the neutral and positive buttons are wired to this listener; any other view ID
            // is ignored.
            int id = view.getId();
            switch (id) {
                case R.id.button_neutral:        onCancel();   break;
                case R.id.button_positive:        onConfirm();  break;
            }
        }

    };

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // acquire the current user details
        UserDetails userDetails = CBApiManager.getInstance().getUserSession().getUserDetails();
        // Assumes the session already holds user details; a null from getUserDetails() throws
        // here.
        Affiliate currentAffiliate = userDetails.getAffiliate();
        Promoter currentPromoter = userDetails.getBenefitingPromoter();

        // convert the SDK objects to our types, if they are available
        mCurrentAffiliate = null != currentAffiliate ? new CBAffiliate(currentAffiliate) : null;
        mCurrentPromoter = null != currentPromoter ? new CBPromoter(currentPromoter) : null;

        // Only the update promoter is saved across recreation. The current affiliate and promoter
        // are re-read from the session on every creation.
        if (null != savedInstanceState) {
            mUpdatePromoter = savedInstanceState.getParcelable(EXTRA_UPDATE_PROMOTER);
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_confirm_promoter_update, container, false);

        fragmentView.findViewById(R.id.button_neutral).setOnClickListener(mClickListener);
        fragmentView.findViewById(R.id.button_positive).setOnClickListener(mClickListener);

        return fragmentView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Applies a promoter that was restored, or set before the fragment was attached. With
        // none, setup() hides the view.
        if (null != mUpdatePromoter) {
            setUpdatePromoter(mUpdatePromoter);
        }
        else {
            setup();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_UPDATE_PROMOTER, mUpdatePromoter);
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args)
    {
        if (id == CBGetPromoterDetailsLoader.LOADER_ID) {
            // The args always come from loadPromoterDetails(), which stores the params under this
            // key.
            CBGetPromoterDetailsParams params = args.getParcelable(EXTRA_GET_PROMOTER_DETAILS_PARAMS);
            return new CBGetPromoterDetailsLoader(getActivity(), params);
        }
        else {
            return super.onCreateLoader(id, args);
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data)
    {
        final int id = loader.getId();

        // Destroying the loader makes the next initLoader() with the same ID start a fresh request
        // instead of redelivering this cached result.
        getLoaderManager().destroyLoader(id);

        if (id == CBGetPromoterDetailsLoader.LOADER_ID) {
            onLoadPromoterDetailsFinished((CBApiLoadResult<Promoter>)data);
        }
        else {
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    public final void onLoaderReset(Loader loader)
    {
        final int id = loader.getId();

        getLoaderManager().destroyLoader(id);
    }

    /**
     * If you wish to reuse this fragment for your own flows, call this method if the user presses the back button
     *   within their flow
     */
    public final void onBackPressed()
    {
        // Back is treated as a decline, so the decline event is logged too.
        onCancel();
    }

    /**
     * Called when the user cancels the update process
     */
    private final void onCancel()
    {
        // The event is logged even when no listener is set.
        CBLogger.getInstance().log(new CBEvent(EventType.UPDATE_PROMOTER_DECLINED));
        if (null != mListener) {
            mListener.onCancel();
        }

    }

    /**
     *  Called when the user confirms the update process
     */
    private final void onConfirm()
    {
        CBLogger.getInstance().log(new CBEvent(EventType.UPDATE_PROMOTER_CONFIRMED));
        if (null != mListener) {
            mListener.onConfirm();
        }
    }

    /**
     *  Called to load details about the update promoter
     * @param affiliateCode     Code for the affiliate with which the promoter is associated
     * @param promoterId        Code for the promoter to update
     */
    private final void loadPromoterDetails(final String affiliateCode, final String promoterId)
    {
        // The progress indicator is keyed by the loader class hash, and
        // hideIndeterminateProgress() must use the same key.
        showIndeterminateProgress(CBGetPromoterDetailsLoader.class.hashCode());

        CBGetPromoterDetailsParams params = new CBGetPromoterDetailsParams();
        params.setAffiliateCode(affiliateCode);
        params.setPromoterCode(promoterId);

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_GET_PROMOTER_DETAILS_PARAMS, params);

        getLoaderManager().initLoader(CBGetPromoterDetailsLoader.LOADER_ID, args, this);
    }

    /**
     * Called when the loader has returned the result of loading promoter details
     * @param result        Loader result
     */
    private final void onLoadPromoterDetailsFinished(CBApiLoadResult<Promoter> result)
    {
        hideIndeterminateProgress(CBGetPromoterDetailsLoader.class.hashCode());

        HttpResponse<Promoter> loaderResult = result.getResult();
        // Only HTTP 200 counts as success. A 200 with no body object means the promoter was not
        // found.
        if (null != loaderResult && loaderResult.getCode() == 200) {
            Promoter promoter = loaderResult.getObject();
            if (null == promoter) {
                // no such promoter: tell the user and cancel the update
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            Toast.makeText(getActivity(), getString(R.string.KPromoterNotFound), Toast.LENGTH_LONG).show();
                        }
                        onCancel();
                    }
                });
            }
            else {
                onPromoterDetailsLoaded(promoter);
            }
            return;
        }

        // Shows the first server error message when the body parses as an error JSON. An empty
        // body or any parse failure falls back to the generic message.
        String errorMessage = null;
        byte[] dataBytes = (null != loaderResult ? loaderResult.getData() : null);
        String dataString = (null != dataBytes && dataBytes.length > 0 ? new String(dataBytes) : null);
        try {
            JSONObject responseJson = (null != dataString ? new JSONObject(dataString) : null);
            ResponseError responseError = (null != responseJson ? new ResponseError(responseJson) : null);
            ResponseError.Error[] errors = (null != responseError ? responseError.getErrors() : null);
            if (null != errors && errors.length > 0) {
                errorMessage = errors[0].getMessage();
            }
        }
        catch (Throwable t) {
            Log.e(LOG_TAG, t.getMessage(), t);
        }
        // Unlike the not-found case, the listener is not notified here.
        if (isAdded()) {
            Toast.makeText(getActivity(), (null != errorMessage ? errorMessage : getString(R.string.KErrLoadingData)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     *  Called when we have loaded more data about the promoter (e.g. the name)
     * @param promoter      The promoter
     */
    private final void onPromoterDetailsLoaded(Promoter promoter)
    {
        // Stored directly and the view redrawn with the loaded name, without requesting the details again.
        mUpdatePromoter = new CBPromoter(promoter);
        setup();
    }

    /**
     *  Called to initialize UI after loading the fragment
     */
    private final void setup()
    {
        View fragmentView = getView();
        // Before the view exists this does nothing; onActivityCreated() calls it again later.
        if (null == fragmentView) {
            return;
        }

        String updatePromoterName = (null != mUpdatePromoter ? mUpdatePromoter.getName() : null);
        // The whole fragment stays hidden until the update promoter has a name, which may mean
        // waiting for the details load.
        if (StringUtil.length(updatePromoterName) == 0) {
            fragmentView.setVisibility(View.GONE);
            return;
        }
        fragmentView.setVisibility(View.VISIBLE);

        String affiliateName = (null != mCurrentAffiliate ? mCurrentAffiliate.getName() : null);
        String currentPromoterName = (null != mCurrentPromoter ? mCurrentPromoter.getName() : null);

        TextView currentStatusTextView = (TextView)fragmentView.findViewById(R.id.text_current_status);
        TextView updateStatusTexView = (TextView)fragmentView.findViewById(R.id.text_update_status);

        // There are two wordings, depending on whether a current promoter name is known.
        if (StringUtil.length(currentPromoterName) == 0) {
            currentStatusTextView.setText(
                    CompatUtils.Html.fromHtml(
                            String.format(
                                    getString(R.string.KCurrentPurchaseWithPartnerNoPromoterFmt),
                                    affiliateName
                            )
                    )
            );

        }
        else {
            currentStatusTextView.setText(
                    CompatUtils.Html.fromHtml(
                            String.format(
                                    getString(R.string.KCurrentPurchaseWithPartnerAndPromoter),
                                    affiliateName,
                                    currentPromoterName
                            )
                    )
            );
        }

        updateStatusTexView.setText(
                CompatUtils.Html.fromHtml(
                        String.format(
                                getString(R.string.KUpdatePurchaseWithSamePartnerNewPromoterQFmt),
                                affiliateName,
                                updatePromoterName
                        )
                )
        );

    }

    /**
     * Set the update promoter for which the view should be initialized to a given promoter
     * @param promoter      Promoter with the data with which the view should be initialized
     */
    public final void setUpdatePromoter(CBPromoter promoter)
    {
        // A null promoter is ignored and keeps the previous one.
        if (null == promoter) {
            return;
        }
        mUpdatePromoter = promoter;

        // Before attachment the promoter is only stored; onActivityCreated() applies it.
        if (isAdded()) {
            setup();

            // An empty name means only the code is known, so the details are fetched using the
            // current affiliate's code, which may be null.
            if (StringUtil.length(mUpdatePromoter.getName()) == 0) {
                loadPromoterDetails(
                        null != mCurrentAffiliate ? mCurrentAffiliate.getCode() : null,
                        mUpdatePromoter.getCode()
                );
            }
        }

    }

    /**
     *  Set the callback listener for the fragment
     * @param listener      Callback listener for the fragment
     */
    public final void setListener(Listener listener)
    {
        mListener = listener;
    }

}
