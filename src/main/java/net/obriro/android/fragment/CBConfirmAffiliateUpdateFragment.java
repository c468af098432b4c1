/*
 * Asks the user to confirm switching the affiliate, and optionally the promoter, that their
 * purchases benefit. It shows the current pair read from the user session beside a proposed pair.
 * The host hands over the proposal through setUpdateAffiliateWithPromoter; when a name is missing,
 * a loader fetches promoter or affiliate details by code, and setup redraws with the reply. The
 * proposal is kept in the saved-state bundle and re-applied in onActivityCreated, which can start
 * the fetch again. Button taps and back presses log an event and then notify the optional
 * Listener.
 */
package net.obriro.android.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetAffiliateDetailsLoader;
import net.obriro.android.api.loader.CBGetPromoterDetailsLoader;
import net.obriro.android.api.model.CBAffiliate;
import net.obriro.android.api.model.CBPromoter;
import net.obriro.android.api.params.CBGetAffiliateDetailsParams;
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

public final class CBConfirmAffiliateUpdateFragment extends CBBaseFragment {
  /**
   * Bundle keys: the first two carry loader parameters into onCreateLoader, and the last two hold
   * the proposal in saved state.
   */
  private static final String EXTRA_GET_AFFILIATE_DETAILS_PARAMS = "GET_AFFILIATE_DETAILS_PARAMS";
  private static final String EXTRA_GET_PROMOTER_DETAILS_PARAMS = "GET_PROMOTER_DETAILS_PARAMS";
  private static final String EXTRA_UPDATE_AFFILIATE = "UPDATE_AFFILIATE";
  private static final String EXTRA_UPDATE_PROMOTER = "UPDATE_PROMOTER";

  public interface Listener {
    void onConfirm();
    void onCancel();
  }

  /**
   * Routes the two buttons of the inflated layout: neutral declines and positive confirms. Taps
   * from any other view are ignored.
   */
  private final View.OnClickListener mClickListener = new View.OnClickListener() {
    @Override
    public final void onClick(final View v) {
      final int id = v.getId();

      if (id == R.id.button_neutral) {
        onCancel();
      }
      else if (id == R.id.button_positive) {
        onConfirm();
      }
    }
  };

  /**
   * Copies of the session's affiliate and benefiting promoter, taken in onCreate and used only for
   * the current-status line; they are not saved, so each recreation reads the session again.
   */
  private CBAffiliate    mCurrentAffiliate;
  private CBPromoter     mCurrentPromoter;

  /**
   * Proposed values; while the affiliate is null or has an empty name, setup keeps the whole view
   * hidden.
   */
  private CBAffiliate    mUpdateAffiliate;
  private CBPromoter     mUpdatePromoter;

  /**
   * May stay null; confirm and cancel then only log their events.
   */
  private Listener       mListener;

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final UserDetails          userDetails = CBApiManager.getInstance().getUserSession().getUserDetails();
    final Affiliate            affiliate   = userDetails.getAffiliate();
    final Promoter             promoter    = userDetails.getBenefitingPromoter();

    // Either may be absent; an empty current promoter name makes setup use the no-promoter wording
    // for the current line.
    mCurrentAffiliate = (affiliate != null)? new CBAffiliate(affiliate) : null;
    mCurrentPromoter  = (promoter  != null)? new CBPromoter (promoter ) : null;

    // Only the proposal is restored here; it is drawn later, in onActivityCreated, once a view
    // exists.
    if (savedInstanceState != null) {
      mUpdateAffiliate = savedInstanceState.getParcelable(EXTRA_UPDATE_AFFILIATE);
      mUpdatePromoter  = savedInstanceState.getParcelable(EXTRA_UPDATE_PROMOTER );
    }
  }

  @Override
  public final View onCreateView(
    final LayoutInflater layoutInflater,
    final ViewGroup      container,
    final Bundle         savedInstanceState)
  {
    final View userView = layoutInflater.inflate(R.layout.fragment_confirm_affiliate_update, container, false);

    final View positiveButton = userView.findViewById(R.id.button_positive);
    positiveButton.setOnClickListener(mClickListener);

    final View neutralButton = userView.findViewById(R.id.button_neutral);
    neutralButton.setOnClickListener(mClickListener);

    return userView;
  }

  @Override
  public final void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // A restored proposal goes back through the setter so missing names are fetched again; without
    // one, setup hides the view because there is no proposed name.
    if (mUpdateAffiliate != null) {
      setUpdateAffiliateWithPromoter(mUpdateAffiliate, mUpdatePromoter);
    }
    else {
      setup();
    }
  }

  @Override
  public final Loader onCreateLoader(final int loaderId, final Bundle params) {
    // The params bundle is the one built by loadAffiliateDetails or loadPromoterDetails; any other
    // ID goes to the base class.
    if (loaderId == CBGetAffiliateDetailsLoader.LOADER_ID) {
      final CBGetAffiliateDetailsParams loaderParams = params.getParcelable(EXTRA_GET_AFFILIATE_DETAILS_PARAMS);
      return new CBGetAffiliateDetailsLoader(getActivity(), loaderParams);
    }

    if (loaderId == CBGetPromoterDetailsLoader.LOADER_ID) {
      final CBGetPromoterDetailsParams loaderParams = params.getParcelable(EXTRA_GET_PROMOTER_DETAILS_PARAMS);
      return new CBGetPromoterDetailsLoader(getActivity(), loaderParams);
    }

    return super.onCreateLoader(loaderId, params);
  }

  @Override
  public final void onLoadFinished(final Loader loader, final Object data) {
    final int loaderId = loader.getId();
    // Destroying first means the next initLoader with this ID builds a new loader with new
    // parameters, because LoaderManager otherwise hands back the existing loader for that ID.
    getLoaderManager().destroyLoader(loaderId);

    // The loader ID decides which result type the data is cast to.
    if (loaderId == CBGetAffiliateDetailsLoader.LOADER_ID) {
      onLoadAffiliateDetailsFinished((CBApiLoadResult<Affiliate>)data);
    }
    else if (loaderId == CBGetPromoterDetailsLoader.LOADER_ID) {
      onLoadPromoterDetailsFinished((CBApiLoadResult<Promoter>)data);
    }
    else {
      super.onLoadFinished(loader, data);
    }
  }

  @Override
  public final void onLoaderReset(final Loader loader) {
    final int loaderId = loader.getId();
    getLoaderManager().destroyLoader(loaderId);
  }

  @Override
  public final void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    // Null values are stored as they are, so onCreate restores null and nothing is shown.
    outState.putParcelable(EXTRA_UPDATE_AFFILIATE, mUpdateAffiliate);
    outState.putParcelable(EXTRA_UPDATE_PROMOTER , mUpdatePromoter );
  }

  public final void onBackPressed() {
    onCancel();
  }

  /**
   * Logs the confirmed event before the listener runs.
   */
  private final void onConfirm() {
    CBLogger.getInstance().log(
      new CBEvent(
        EventType.UPDATE_AFFILIATE_CONFIRMED));

    if (mListener != null) {
      mListener.onConfirm();
    }
  }

  /**
   * Shared by the neutral button, the back press and both not-found paths; the declined event is
   * logged even with no listener set.
   */
  private final void onCancel() {
    CBLogger.getInstance().log(
      new CBEvent(
        EventType.UPDATE_AFFILIATE_DECLINED));

    if (mListener != null) {
      mListener.onCancel();
    }
  }

  private final void loadAffiliateDetails(final String affiliateCode) {
    // Keys the progress indicator by the loader class's hash, so the finish handler hides the same
    // indicator.
    showIndeterminateProgress(CBGetAffiliateDetailsLoader.class.hashCode());

    final CBGetAffiliateDetailsParams loaderParams = new CBGetAffiliateDetailsParams();
    loaderParams.setAffiliateCode(affiliateCode);

    final Bundle params = new Bundle();
    params.putParcelable(EXTRA_GET_AFFILIATE_DETAILS_PARAMS, loaderParams);

    getLoaderManager().initLoader(CBGetAffiliateDetailsLoader.LOADER_ID, params, this);
  }

  /**
   * Three outcomes: HTTP 200 with an affiliate stores and draws it; 200 with no object toasts
   * not-found and cancels; any other code or no response toasts an error message.
   */
  private final void onLoadAffiliateDetailsFinished(final CBApiLoadResult<Affiliate> resultWrapper) {
    hideIndeterminateProgress(CBGetAffiliateDetailsLoader.class.hashCode());

    final HttpResponse<Affiliate> response = resultWrapper.getResult();
    if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
      final Affiliate affiliate = response.getObject();
      if (affiliate != null) {
        onAffiliateDetailsLoaded(affiliate);
      }
      else {
        // Runs later on the main thread, when the fragment may be detached; the toast is guarded
        // by isAdded, but the cancel is delivered either way.
        getMainHandler().post(
          new Runnable() {
            @Override
            public final void run() {
              if (isAdded()) {
                Toast.makeText(getActivity(), getString(R.string.KPartnerNotFound), Toast.LENGTH_LONG).show();
              }

              onCancel();
            }
          });
      }
    }
    else {
      String errMsgTxt = null;

      // A missing or empty body leaves json null, so no parse is tried and the generic message is
      // used.
      byte[]  data = (response != null)? response.getData() : null;
      String json  = (data != null && data.length > 0)? new String(data) : null;
      // Any failure while parsing, such as a body that is not JSON, is logged and falls back to
      // the generic message.
      try {
        final JSONObject errorJsonObject = (json != null)? new JSONObject(json) : null;
        final ResponseError error = (errorJsonObject != null)? new ResponseError(errorJsonObject) : null;
        final ResponseError.Error[] errors = (error != null)? error.getErrors() : null;
        if (errors != null && errors.length > 0) {
          // Only the first error is shown; for example, a reply with two errors toasts just the
          // first message.
          errMsgTxt = errors[0].getMessage();
        }
      }
      catch (final Throwable t) {
        Log.e(LOG_TAG, t.getMessage(), t);
      }

      // The toast needs the activity, so it is skipped once the fragment is detached. This path
      // sends no cancel, so the prompt stays open.
      if (isAdded()) {
        Toast.makeText(
          getActivity(),
          (errMsgTxt != null)? errMsgTxt : getString(R.string.KErrLoadingData),
          Toast.LENGTH_LONG).show();
      }
    }
  }

  private final void onAffiliateDetailsLoaded(final Affiliate affiliate) {
    // An affiliate-only lookup keeps any promoter that was set. The reply is drawn without
    // fetching again, even if its name is empty.
    mUpdateAffiliate = new CBAffiliate(affiliate);
    setup();
  }

  /**
   * Sends both codes, because the promoter lookup takes the affiliate code as well.
   */
  private final void loadPromoterDetails(final String affiliateCode, final String promoterCode) {
    showIndeterminateProgress(CBGetPromoterDetailsLoader.class.hashCode());

    final CBGetPromoterDetailsParams loaderParams = new CBGetPromoterDetailsParams();
    loaderParams.setAffiliateCode(affiliateCode);
    loaderParams.setPromoterCode(promoterCode);

    final Bundle params = new Bundle();
    params.putParcelable(EXTRA_GET_PROMOTER_DETAILS_PARAMS, loaderParams);

    getLoaderManager().initLoader(CBGetPromoterDetailsLoader.LOADER_ID, params, this);
  }

  /**
   * Same three outcomes as the affiliate handler, with the promoter not-found text.
   */
  private final void onLoadPromoterDetailsFinished(final CBApiLoadResult<Promoter> resultWrapper) {
    hideIndeterminateProgress(CBGetPromoterDetailsLoader.class.hashCode());

    final HttpResponse<Promoter> response = resultWrapper.getResult();
    if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
      final Promoter promoter = response.getObject();
      if (promoter != null) {
        onPromoterDetailsLoaded(promoter);
      }
      else {
        getMainHandler().post(
          new Runnable() {
            @Override
            public final void run() {
              if (isAdded()) {
                Toast.makeText(getActivity(), getString(R.string.KPromoterNotFound), Toast.LENGTH_LONG).show();
              }

              onCancel();
            }
          });
      }
    }
    else {
      String errMsgTxt = null;

      byte[]  data = (response != null)? response.getData() : null;
      String json  = (data != null && data.length > 0)? new String(data) : null;
      try {
        final JSONObject errorJsonObject = (json != null)? new JSONObject(json) : null;
        final ResponseError error = (errorJsonObject != null)? new ResponseError(errorJsonObject) : null;
        final ResponseError.Error[] errors = (error != null)? error.getErrors() : null;
        if (errors != null && errors.length > 0) {
          errMsgTxt = errors[0].getMessage();
        }
      }
      catch (final Throwable t) {
        Log.e(LOG_TAG, t.getMessage(), t);
      }

      if (isAdded()) {
        Toast.makeText(
          getActivity(),
          (errMsgTxt != null)? errMsgTxt : getString(R.string.KErrLoadingData),
          Toast.LENGTH_LONG).show();
      }
    }
  }

  private final void onPromoterDetailsLoaded(final Promoter promoter) {
    // Both values come from the promoter reply, so the affiliate passed in is replaced by the one
    // this promoter carries. The reply is drawn without fetching again, even if a name is empty.
    mUpdateAffiliate = new CBAffiliate(promoter.getAffiliate());
    mUpdatePromoter  = new CBPromoter(promoter);
    setup();
  }

  private final void setup() {
    // Redraws from the fields; before the view exists nothing happens, and onActivityCreated draws
    // later.
    final View userView = getView();
    if (userView != null) {
      final String updateAffiliateName = mUpdateAffiliate != null? mUpdateAffiliate.getName() : null;
      final String updatePromoterName  = mUpdatePromoter  != null? mUpdatePromoter .getName() : null;

      // Example: a proposed affiliate "Acme" with no promoter name, while the session holds "Zeta"
      // with promoter "Lee", shows the current line with both names and the no-promoter question
      // for Acme.
      if (StringUtil.length(updateAffiliateName) == 0) {
        userView.setVisibility(View.GONE);
      }
      else {
        userView.setVisibility(View.VISIBLE);

        final String currentAffiliateName = mCurrentAffiliate != null? mCurrentAffiliate.getName() : null;
        final String currentPromoterName  = mCurrentPromoter  != null? mCurrentPromoter .getName() : null;

        final TextView textCurrentStatus = (TextView)userView.findViewById(R.id.text_current_status);
        final TextView textUpdateStatus  = (TextView)userView.findViewById(R.id.text_update_status);

        // The two-argument current format is used only when a current promoter name is present.
        if (StringUtil.length(currentPromoterName) == 0) {
          textCurrentStatus.setText(
            CompatUtils.Html.fromHtml(
              String.format(
                getString(R.string.KCurrentPurchaseWithPartnerNoPromoterFmt),
                currentAffiliateName)));
        }
        else {
          textCurrentStatus.setText(
            CompatUtils.Html.fromHtml(
              String.format(
                getString(R.string.KCurrentPurchaseWithPartnerAndPromoter),
                currentAffiliateName,
                currentPromoterName)));
        }

        if (StringUtil.length(updatePromoterName) == 0) {
          textUpdateStatus.setText(
            CompatUtils.Html.fromHtml(
              String.format(
                getString(R.string.KUpdatePurchaseWithPartnerNoPromoterQFmt),
                updateAffiliateName)));
        }
        else {
          textUpdateStatus.setText(
            CompatUtils.Html.fromHtml(
              String.format(
                getString(R.string.KUpdatePurchaseWithPartnerAndPromoterQFmt),
                updateAffiliateName,
                updatePromoterName)));
        }
      }
    }
  }

  /**
   * Stores the proposed affiliate and optional promoter. A null affiliate is ignored and keeps the
   * previous values. Before the fragment is added, the values are only stored, and
   * onActivityCreated applies them. At most one details lookup starts per call, and its result is
   * stored and drawn without fetching again.
   */
  public final void setUpdateAffiliateWithPromoter(final CBAffiliate updateAffiliate, final CBPromoter updatePromoter) {
    if (updateAffiliate == null) {
      return;
    }

    mUpdateAffiliate = updateAffiliate;
    mUpdatePromoter  = updatePromoter;

    if (isAdded()) {
      // Draws first with the names already present, which keeps the view hidden while the
      // affiliate name is empty and a reply is pending.
      setup();

      final String     updateAffiliateName  = mUpdateAffiliate.getName();
      final CBPromoter updatePromoterLocal  = mUpdatePromoter;
      final String     updatePromoterName   = updatePromoterLocal  != null? updatePromoterLocal.getName() : null;

      // Fetch missing names: promoter details also carry the affiliate
      if (StringUtil.length(updatePromoterName) == 0 && updatePromoterLocal != null) {
        // Example: an empty affiliate name together with a present but unnamed promoter starts
        // only this lookup, and its reply replaces both values.
        loadPromoterDetails(mUpdateAffiliate.getCode(), updatePromoterLocal.getCode());
      }
      else if (StringUtil.length(updateAffiliateName) == 0) {
        // Reached only when there is no promoter or it already has a name; for example, an empty
        // affiliate name with a named promoter fetches just the affiliate.
        loadAffiliateDetails(mUpdateAffiliate.getCode());
      }
    }
  }

  public final void setListener(final Listener listener) {
    mListener = listener;
  }
}
