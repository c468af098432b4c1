/*
 * Shows which affiliate, and optionally which promoter, a purchase will credit, and reports
 * confirm or back to a Listener. The host hands over the pair through
 * setUpdateAffiliateWithPromoter. When a needed name is missing, the fragment starts one loader
 * keyed by code, stores the reply and redraws through setup. The pair is written to the
 * saved-state bundle and replayed in onActivityCreated, so it survives recreation. A failed fetch
 * shows an error toast and keeps the old pair. A successful reply with no object shows a not-found
 * toast and then cancels.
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

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetAffiliateDetailsLoader;
import net.obriro.android.api.loader.CBGetPromoterDetailsLoader;
import net.obriro.android.api.model.CBAffiliate;
import net.obriro.android.api.model.CBPromoter;
import net.obriro.android.api.params.CBGetAffiliateDetailsParams;
import net.obriro.android.api.params.CBGetPromoterDetailsParams;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.Promoter;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

public final class CBAffiliateUpdateInfoFragment
		extends CBBaseFragment {

	/**
	 * Bundle keys for the held affiliate and promoter; onCreate reads them back from the same keys
	 * that onSaveInstanceState writes.
	 */
	private static final String EXTRA_UPDATE_AFFILIATE = "UPDATE_AFFILIATE";
	private static final String EXTRA_UPDATE_PROMOTER = "UPDATE_PROMOTER";

	/**
	 * Only the positive button is wired to this listener. Any other view id that reaches it is
	 * ignored.
	 */
	private final View.OnClickListener mClickListener =
			new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (v.getId() == R.id.button_positive) {
					onConfirm();
				}
			}

		};

	/**
	 * Stays null until the host or the saved state sets it. While it is null or its name is empty,
	 * setup hides the whole view.
	 */
	private CBAffiliate mUpdateAffiliate;
	private CBPromoter mUpdatePromoter;

	/**
	 * May be null; onCancel and onConfirm then do nothing.
	 */
	private Listener mListener;

	public interface Listener {

		public abstract void onCancel();

		public abstract void onConfirm();

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Either value can come back null, because onSaveInstanceState stores whatever is held,
		// including null.
		if (savedInstanceState != null) {
			mUpdateAffiliate = (CBAffiliate)savedInstanceState.getParcelable(
					EXTRA_UPDATE_AFFILIATE);
			mUpdatePromoter = (CBPromoter)savedInstanceState.getParcelable(
					EXTRA_UPDATE_PROMOTER);
		}
	}

	@Override
	public final View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_affiliate_update_info, container, false);

		TextView activateMessageTextView = (TextView)v.findViewById(R.id.text_activate_message);
		activateMessageTextView.setText(
				CompatUtils.Html.fromHtml(getString(R.string.KActivateSubscriptionToSave)));

		View positiveBtn = v.findViewById(R.id.button_positive);
		positiveBtn.setOnClickListener(mClickListener);

		return v;
    }

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A pair set before the fragment was added was only stored. Replaying it here draws it and
		// starts any fetch it still needs now that a view exists.
		if (mUpdateAffiliate != null) {
			setUpdateAffiliateWithPromoter(mUpdateAffiliate, mUpdatePromoter);
		} else {
			// With no affiliate, setup hides the inflated view.
			setup();
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(EXTRA_UPDATE_AFFILIATE, mUpdateAffiliate);
		outState.putParcelable(EXTRA_UPDATE_PROMOTER, mUpdatePromoter);
	}

	/**
	 * Back counts as a cancel. This is not an override, so it runs only when something calls it.
	 */
	public final void onBackPressed() {
		onCancel();
	}

	private final void onCancel() {
		Listener l = mListener;
		if (l != null) {
			l.onCancel();
		}
	}

	private final void onConfirm() {
		Listener l = mListener;
		if (l != null) {
			l.onConfirm();
		}
	}

	@Override
	public final Loader onCreateLoader(int id, Bundle args) {
		// The params come from the bundle that loadAffiliateDetails or loadPromoterDetails built
		// under the matching key.
		if (id == CBGetAffiliateDetailsLoader.LOADER_ID) {
			CBGetAffiliateDetailsParams params =
					(CBGetAffiliateDetailsParams)args.getParcelable(
					EXTRA_GET_AFFILIATE_DETAILS_PARAMS);
			return new CBGetAffiliateDetailsLoader(getActivity(), params);
		} else if (id == CBGetPromoterDetailsLoader.LOADER_ID) {
			CBGetPromoterDetailsParams params =
					(CBGetPromoterDetailsParams)args.getParcelable(
					EXTRA_GET_PROMOTER_DETAILS_PARAMS);
			return new CBGetPromoterDetailsLoader(getActivity(), params);
		}

		// Loader ids not handled here go to the base fragment.
		return super.onCreateLoader(id, args);
	}

	@Override
	public final void onLoadFinished(Loader loader, Object result) {
		int loaderId = loader.getId();

		// The loader is destroyed before its result is handled. A later initLoader with the same
		// id then builds a new loader with new args instead of handing back this finished one.
		getLoaderManager().destroyLoader(loaderId);

		if (loaderId == CBGetAffiliateDetailsLoader.LOADER_ID) {
			onLoadAffiliateDetailsFinished((CBApiLoadResult< Affiliate >)result);
		} else if (loaderId == CBGetPromoterDetailsLoader.LOADER_ID) {
			onLoadPromoterDetailsFinished((CBApiLoadResult< Promoter >)result);
		} else {
			super.onLoadFinished(loader, result);
		}
	}

	@Override
	public final void onLoaderReset(Loader loader) {
		getLoaderManager().destroyLoader(loader.getId());
	}

	private final static String EXTRA_GET_AFFILIATE_DETAILS_PARAMS =
			"GET_AFFILIATE_DETAILS_PARAMS";

	private final void loadAffiliateDetails(String affiliateCode) {
		// The progress token is the loader class's hashCode. The finish handler passes the same
		// value to hideIndeterminateProgress, so each show is matched by one hide.
		showIndeterminateProgress(CBGetAffiliateDetailsLoader.class.hashCode());

		CBGetAffiliateDetailsParams params = new CBGetAffiliateDetailsParams();
		params.setAffiliateCode(affiliateCode);

		Bundle args = new Bundle();
		args.putParcelable(EXTRA_GET_AFFILIATE_DETAILS_PARAMS, params);

		getLoaderManager().initLoader(CBGetAffiliateDetailsLoader.LOADER_ID, args, this);
	}

	private final void onLoadAffiliateDetailsFinished(
			CBApiLoadResult< Affiliate > result) {
		hideIndeterminateProgress(CBGetAffiliateDetailsLoader.class.hashCode());

		HttpResponse< Affiliate > response = result.getResult();
		// A null response and any status other than 200 both take the error path.
		if ((response == null) || (response.getCode() != 200)) {
			byte[] data = (response != null) ? response.getData() : null;
			// An empty or missing body gives null text, which skips the JSON parse below.
			String responseStr = (data != null && data.length > 0) ? new String(data) : null;
			String errMsg = null;

			// Each step yields null if the one before it did, so errMsg stays null unless the body
			// holds at least one error. Only the first error's message is used. Any exception,
			// such as a body that is not JSON, is logged and the generic message is used.
			try {
				JSONObject jsonData = (responseStr != null) ?
						new JSONObject(responseStr) :
						null;
				ResponseError jsonErrData = (jsonData != null) ?
						new ResponseError(jsonData) :
						null;
				ResponseError.Error[] jsonErrs = (jsonErrData != null) ?
						jsonErrData.getErrors() :
						null;
				if ((jsonErrs != null) && (jsonErrs.length > 0)) {
					errMsg = jsonErrs[0].getMessage();
				}
			} catch (Throwable t) {
				Log.e(LOG_TAG, t.getMessage(), t);
			}

			// The toast needs an attached activity, so it is skipped if the fragment has been
			// detached.
			if (isAdded()) {
				Toast.makeText(
						getActivity(),
						(errMsg != null) ? errMsg : getString(R.string.KErrLoadingData),
						Toast.LENGTH_LONG)
						.show();
			}
			// The stored pair and the view are left as they were.
			return;
		}

		Affiliate affiliate = response.getObject();
		if (affiliate == null) {
			// The toast and the cancel run in a later main-thread turn, not inside the
			// onLoadFinished call. The toast is shown first, then the cancel.
			getMainHandler().post(new Runnable() {

					@Override
					public void run() {
						if (isAdded()) {
							Toast.makeText(
									getActivity(),
									getString(R.string.KPartnerNotFound),
									Toast.LENGTH_LONG)
									.show();
						}

						onCancel();
					}

				});
			return;
		}

		onAffiliateDetailsLoaded(affiliate);
	}

	private final void onAffiliateDetailsLoaded(Affiliate affiliate) {
		// Affiliate details carry no promoter, so the current promoter is kept. The reply is drawn
		// without fetching again, even if its name is empty.
		mUpdateAffiliate = new CBAffiliate(affiliate);
		setup();
	}

	private final static String EXTRA_GET_PROMOTER_DETAILS_PARAMS = "GET_PROMOTER_DETAILS_PARAMS";

	private final void loadPromoterDetails(String affiliateCode, String promoterCode) {
		// This uses its own progress token, different from the affiliate loader's, so the two can
		// be shown and hidden separately.
		showIndeterminateProgress(CBGetPromoterDetailsLoader.class.hashCode());

		CBGetPromoterDetailsParams params = new CBGetPromoterDetailsParams();
		// The promoter lookup sends both codes, the affiliate's and the promoter's.
		params.setAffiliateCode(affiliateCode);
		params.setPromoterCode(promoterCode);

		Bundle args = new Bundle();
		args.putParcelable(EXTRA_GET_PROMOTER_DETAILS_PARAMS, params);

		getLoaderManager().initLoader(CBGetPromoterDetailsLoader.LOADER_ID, args, this);
	}

	private final void onLoadPromoterDetailsFinished(
			CBApiLoadResult< Promoter > result) {
		hideIndeterminateProgress(CBGetPromoterDetailsLoader.class.hashCode());

		HttpResponse< Promoter > response = result.getResult();
		if ((response == null) || (response.getCode() != 200)) {
			byte[] data = (response != null) ? response.getData() : null;
			String responseStr = (data != null && data.length > 0) ? new String(data) : null;
			String errMsg = null;

			try {
				JSONObject jsonData = (responseStr != null) ?
						new JSONObject(responseStr) :
						null;
				ResponseError jsonErrData = (jsonData != null) ?
						new ResponseError(jsonData) :
						null;
				ResponseError.Error[] jsonErrs = (jsonErrData != null) ?
						jsonErrData.getErrors() :
						null;
				if ((jsonErrs != null) && (jsonErrs.length > 0)) {
					errMsg = jsonErrs[0].getMessage();
				}
			} catch (Throwable t) {
				Log.e(LOG_TAG, t.getMessage(), t);
			}

			if (isAdded()) {
				Toast.makeText(
						getActivity(),
						(errMsg != null) ? errMsg : getString(R.string.KErrLoadingData),
						Toast.LENGTH_LONG)
						.show();
			}
			return;
		}

		Promoter promoter = response.getObject();
		if (promoter == null) {
			getMainHandler().post(new Runnable() {

					@Override
					public void run() {
						if (isAdded()) {
							Toast.makeText(
									getActivity(),
									getString(R.string.KPromoterNotFound),
									Toast.LENGTH_LONG)
									.show();
						}

						onCancel();
					}

				});
			return;
		}

		onPromoterDetailsLoaded(promoter);
	}

	private final void onPromoterDetailsLoaded(Promoter promoter) {
		// Promoter details include their affiliate, so both replace the current pair. The reply is
		// drawn without fetching again, even if a name is empty.
		mUpdateAffiliate = new CBAffiliate(promoter.getAffiliate());
		mUpdatePromoter = new CBPromoter(promoter);
		setup();
	}

	private final void setup() {
		// This is a no-op before the view exists. The fetch handlers and
		// setUpdateAffiliateWithPromoter call it anyway.
		View v = getView();
		if (v == null) {
			return;
		}

		String affiliateName = (mUpdateAffiliate != null) ? mUpdateAffiliate.getName() : null;
		String promoterName = (mUpdatePromoter != null) ? mUpdatePromoter.getName() : null;

		TextView updateStatusTextView = (TextView)v.findViewById(R.id.text_update_status);

		// A zero-length affiliate name hides the whole root view and clears the status text,
		// whatever the promoter holds.
		if (StringUtil.length(affiliateName) == 0) {
			v.setVisibility(View.GONE);
			updateStatusTextView.setText(null);
			return;
		}

		v.setVisibility(View.VISIBLE);

		// For example, affiliate "A" with no promoter name fills KPurchaseBenefits with "A".
		// Affiliate "A" with promoter "P" fills KPurchaseBenefitsAndAttributed with "A" and "P".
		// The result is then rendered as HTML.
		if (StringUtil.length(promoterName) == 0) {
			updateStatusTextView.setText(CompatUtils.Html.fromHtml(
					String.format(getString(R.string.KPurchaseBenefits), affiliateName)));
		} else {
			updateStatusTextView.setText(CompatUtils.Html.fromHtml(
					String.format(getString(R.string.KPurchaseBenefitsAndAttributed),
					affiliateName,
					promoterName)));
		}
	}

	public final void setUpdateAffiliateWithPromoter(
			CBAffiliate updateAffiliate, CBPromoter updatePromoter) {
		// A null affiliate is ignored, so the current pair stays. The promoter, however, may be
		// null.
		if (updateAffiliate == null) {
			return;
		}

		mUpdateAffiliate = updateAffiliate;
		mUpdatePromoter = updatePromoter;

		// When the fragment is not added, the pair is only stored, and onActivityCreated replays
		// it later.
		if (isAdded()) {
			setup();

			String affiliateName = mUpdateAffiliate.getName();
			String promoterName = (mUpdatePromoter != null) ? mUpdatePromoter.getName() : null;

			// At most one fetch starts. A promoter code without a name comes first, because
			// promoter details also return the affiliate. Only then is a nameless affiliate
			// fetched by its code. The loaded result is stored and drawn without fetching again.
			if ((StringUtil.length(promoterName) == 0) && (mUpdatePromoter != null)) {
				// For example, affiliate "A" with a promoter whose name is empty fetches promoter
				// details. An empty affiliate name with no promoter fetches affiliate details
				// instead. "A" with promoter "P" fetches nothing.
				loadPromoterDetails(mUpdateAffiliate.getCode(), mUpdatePromoter.getCode());
			} else if (StringUtil.length(affiliateName) == 0) {
				loadAffiliateDetails(mUpdateAffiliate.getCode());
			}
		}
	}

	public final void setListener(Listener l) {
		mListener = l;
	}

}
