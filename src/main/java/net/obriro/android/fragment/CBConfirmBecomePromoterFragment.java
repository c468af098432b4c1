/*
 * Asks the user to confirm becoming a promoter for one affiliate, named in a single question line.
 * The host hands over the affiliate through setAffiliate; when its name is empty, a loader fetches
 * the affiliate's details by code and setup redraws with the reply. The affiliate is kept in saved
 * state and re-applied in onActivityCreated. Both buttons and the back press log an event before
 * telling the optional Listener.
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
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetAffiliateDetailsLoader;
import net.obriro.android.api.model.CBAffiliate;
import net.obriro.android.api.params.CBGetAffiliateDetailsParams;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

public final class CBConfirmBecomePromoterFragment extends CBBaseFragment {
  /**
   * Bundle keys: one carries loader parameters into onCreateLoader, the other holds the affiliate
   * in saved state.
   */
  private static final String EXTRA_GET_AFFILIATE_DETAILS_PARAMS = "GET_AFFILIATE_DETAILS_PARAMS";
  private static final String EXTRA_AFFILIATE = "AFFILIATE";

  public interface Listener {
    public abstract void onConfirm();
    public abstract void onCancel();
  }

  /**
   * Neutral declines and positive confirms; taps from any other view are ignored.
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
   * Affiliate on offer; while it is null or has an empty name, setup keeps the whole view hidden.
   */
  private CBAffiliate mAffiliate = null;

  /**
   * May stay null; confirm and cancel then only log their events.
   */
  private Listener    mListener  = null;

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      // Only stored here; onActivityCreated draws it once the view exists.
      mAffiliate = savedInstanceState.getParcelable(EXTRA_AFFILIATE);
    }
  }

  @Override
  public final View onCreateView(
    final LayoutInflater layoutInflater,
    final ViewGroup      container,
    final Bundle         savedInstanceState)
  {
    final View userView = layoutInflater.inflate(R.layout.fragment_confirm_become_promoter, container, false);

    final View positiveButton = userView.findViewById(R.id.button_positive);
    positiveButton.setOnClickListener(mClickListener);

    final View neutralButton = userView.findViewById(R.id.button_neutral);
    neutralButton.setOnClickListener(mClickListener);

    return userView;
  }

  @Override
  public final void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (mAffiliate != null) {
      // A restored affiliate goes back through the setter so a missing name is fetched again;
      // without one, setup hides the view.
      setAffiliate(mAffiliate);
    }
    else {
      setup();
    }
  }

  @Override
  public final void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putParcelable(EXTRA_AFFILIATE, mAffiliate);
  }

  @Override
  public final Loader onCreateLoader(final int loaderId, final Bundle params) {
    if (loaderId == CBGetAffiliateDetailsLoader.LOADER_ID) {
      final CBGetAffiliateDetailsParams loaderParams = params.getParcelable(EXTRA_GET_AFFILIATE_DETAILS_PARAMS);
      return new CBGetAffiliateDetailsLoader(getActivity(), loaderParams);
    }

    return super.onCreateLoader(loaderId, params);
  }

  @Override
  public final void onLoadFinished(final Loader loader, final Object data) {
    final int loaderId = loader.getId();
    // Destroying first means the next initLoader with this ID builds a new loader with new
    // parameters instead of returning the finished one.
    getLoaderManager().destroyLoader(loaderId);

    if (loaderId == CBGetAffiliateDetailsLoader.LOADER_ID) {
      onLoadAffiliateDetailsFinished((CBApiLoadResult<Affiliate>)data);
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

  /**
   * Back acts as a decline, logging the same event as the neutral button.
   */
  public final void onBackPressed() {
    onCancel();
  }

  /**
   * Also reached from the not-found path; the declined event is logged even with no listener set.
   */
  private final void onCancel() {
    CBLogger.getInstance().log(
      new CBEvent(
        EventType.BECOME_PROMOTER_DECLINED));

    if (mListener != null) {
      mListener.onCancel();
    }
  }

  private final void onConfirm() {
    CBLogger.getInstance().log(
      new CBEvent(
        EventType.BECOME_PROMOTER_CONFIRMED));

    if (mListener != null) {
      mListener.onConfirm();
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
   * HTTP 200 with an affiliate stores and draws it; 200 with no object toasts not-found and
   * cancels; any other code or no response toasts an error message.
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
        // Runs later on the main thread; the toast is guarded by isAdded, but the cancel is
        // delivered either way.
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

      // A missing or empty body leaves json null, so the generic message is used.
      byte[]  data = (response != null)? response.getData() : null;
      String json  = (data != null && data.length > 0)? new String(data) : null;
      // Any parse failure is logged and falls back to the generic message; only the first server
      // error is ever shown.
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

      // Skipped once the fragment is detached. This path sends no cancel, so the prompt stays
      // open.
      if (isAdded()) {
        Toast.makeText(
          getActivity(),
          (errMsgTxt != null)? errMsgTxt : getString(R.string.KErrLoadingData),
          Toast.LENGTH_LONG).show();
      }
    }
  }

  private final void onAffiliateDetailsLoaded(final Affiliate affiliate) {
    // Replaces the passed affiliate with the fetched one; setup draws it without another fetch,
    // even if the name is still empty.
    mAffiliate = new CBAffiliate(affiliate);
    setup();
  }

  private final void setup() {
    final View userView = getView();
    if (userView != null) {
      // Example: a name "Acme" shows the view with the question formatted for Acme, while a null
      // or empty name hides it.
      final String affiliateName = mAffiliate != null? mAffiliate.getName() : null;

      if (StringUtil.length(affiliateName) == 0) {
        userView.setVisibility(View.GONE);
      }
      else {
        userView.setVisibility(View.VISIBLE);

        final TextView textUpdateStatus  = (TextView)userView.findViewById(R.id.text_update_status);

        textUpdateStatus.setText(
          CompatUtils.Html.fromHtml(
            String.format(
              getString(R.string.KBecomePromoterWithPartnerQFmt),
              affiliateName)));
      }
    }
  }

  /**
   * Stores the affiliate to offer; null is ignored and keeps the previous one. Before the fragment
   * is added it is only stored, and onActivityCreated applies it. With no name yet, the code is
   * used to fetch details, and the reply is stored and drawn without fetching again.
   */
  public final void setAffiliate(final CBAffiliate affiliate) {
    if (affiliate == null) {
      return;
    }

    mAffiliate = affiliate;

    if (isAdded()) {
      setup();

      final String affiliateName = mAffiliate.getName();

      // Only a missing name triggers the lookup; an affiliate that already has a name is drawn
      // without a fetch.
      if (StringUtil.length(affiliateName) == 0) {
        loadAffiliateDetails(mAffiliate.getCode());
      }
    }
  }

  public final void setListener(final Listener listener) {
    mListener  = listener;
  }
}
