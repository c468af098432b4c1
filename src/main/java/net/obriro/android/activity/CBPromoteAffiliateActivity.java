/*
 * Walks a signed-in user through adopting the affiliate passed in the launching intent, then
 * optionally becoming a promoter and entering promoter details. onStartPromote picks the first
 * step by comparing that affiliate's code with the user's current affiliate and promoter codes.
 * Each step is a fragment that reports back through a listener field. The affiliate update runs
 * through a loader whose result is posted to the main handler. A cancelled flow ends on the feed
 * and a completed one on the promotions screen. The affiliate and any unsent update params survive
 * recreation in the saved bundle, and onPostCreate finds the step fragments by tag and reattaches
 * their listeners.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBUpdateUserAffiliateLoader;
import net.obriro.android.api.model.CBAffiliate;
import net.obriro.android.api.params.CBUpdateUserAffiliateParams;
import net.obriro.android.fragment.CBConfirmAffiliateUpdateFragment;
import net.obriro.android.fragment.CBConfirmBecomePromoterFragment;
import net.obriro.android.fragment.CBUpdatePromoterDetailsFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.Promoter;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UpdateAffiliateResult;
import net.obriro.sdk.model.UserDetails;

import org.json.JSONObject;

public final class CBPromoteAffiliateActivity extends CBBaseAuthenticatedActivity {

	/**
	 * Key for the CBAffiliate to adopt, read from the launching intent on first creation and from
	 * the saved bundle after recreation.
	 */
	public static final String EXTRA_AFFILIATE = "AFFILIATE";
	/**
	 * Key for the pending update params, used in the saved bundle and in the loader's argument
	 * bundle.
	 */
	private final static String EXTRA_UPDATE_AFFILIATE_PARAMS = "UPDATE_AFFILIATE_PARAMS";
    private final static String EVENT_PROPERTY_METHOD = "method";
    private final static String EVENT_PROPERTY_VALUE_URL = "url";

	/**
	 * Fetched once, in the field initialiser, and reused for every fragment transaction and tag
	 * lookup below.
	 */
	private final FragmentManager mFragmentManager = getSupportFragmentManager();
	/**
	 * Session user details, read in onCreate and read again after a successful update.
	 */
	private UserDetails mUserDetails;
	/**
	 * The affiliate the user had before this flow started; onStartPromote compares its code with
	 * mAffiliate's.
	 */
	private Affiliate mCurrentAffiliate;
	private CBAffiliate mAffiliate;
	/**
	 * Non-null only while an update is pending: built in onUpdateAffiliate, cleared in
	 * onUpdateAffiliateFinished, and saved so a recreated activity can resend it from onResume.
	 */
	private CBUpdateUserAffiliateParams mUpdateAffiliateParams;
	/**
	 * Not saved, so it is false after recreation; that is what lets onResume resend restored
	 * params.
	 */
	private boolean mUpdateAffiliateIssued;
	private CBConfirmAffiliateUpdateFragment mConfirmAffiliateUpdateFragment;
	private CBConfirmBecomePromoterFragment mConfirmBecomePromoterFragment;
	private CBUpdatePromoterDetailsFragment mUpdatePromoterDetailsFragment;
	
	// SAVED INSTANCE STATE:
	// - affiliate
	// - pending update affiliate params

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mUserDetails = CBApiManager.getInstance().getUserSession().getUserDetails();
        mCurrentAffiliate = mUserDetails.getAffiliate();
		
		// A fresh start has no pending update; a recreation restores both the affiliate and any
		// update still awaiting its result.
		if (savedInstanceState == null) {
			mAffiliate = getIntent().getParcelableExtra(EXTRA_AFFILIATE);
			mUpdateAffiliateParams = null;
		} else {
			mAffiliate = savedInstanceState.getParcelable(EXTRA_AFFILIATE);
			mUpdateAffiliateParams = savedInstanceState.getParcelable(EXTRA_UPDATE_AFFILIATE_PARAMS);
		}

		setContentView(R.layout.activity_promote_affiliate);
		setTitleVisibility(View.GONE);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The flow starts only on first creation. On recreation the fragment manager has already
		// restored whichever step fragment was showing, so only the listeners need reattaching.
		if (savedInstanceState == null) {
			onStartPromote();
		}
		else {
			// The tag is the string form of the fragment's view id, the same tag used when the
			// step added it.
			mConfirmAffiliateUpdateFragment = (CBConfirmAffiliateUpdateFragment)
					mFragmentManager.findFragmentByTag(String.valueOf(R.id.fragment_confirm_affiliate_update));
			if (mConfirmAffiliateUpdateFragment != null) {
				mConfirmAffiliateUpdateFragment.setListener(mConfirmAffiliateUpdateFragmentListener);
			}
			mConfirmBecomePromoterFragment =(CBConfirmBecomePromoterFragment)
					mFragmentManager.findFragmentByTag(String.valueOf(R.id.fragment_confirm_become_promoter));
			if (mConfirmBecomePromoterFragment != null) {
				mConfirmBecomePromoterFragment.setListener(mConfirmBecomePromoterFragmentListener);
			}
			mUpdatePromoterDetailsFragment =(CBUpdatePromoterDetailsFragment)
					mFragmentManager.findFragmentByTag(String.valueOf(R.id.fragment_update_promoter_details));
			if (mUpdatePromoterDetailsFragment != null) {
				mUpdatePromoterDetailsFragment.setListener(mUpdatePromoterDetailsFragmentListener);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Non-null params mean an update was sent but its result was not handled, since
		// onUpdateAffiliateFinished clears them. An update restored from saved state is sent
		// again; one this instance already sent is not.
		if (mUpdateAffiliateParams != null && !mUpdateAffiliateIssued) {
			onUpdateAffiliate();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_AFFILIATE, mAffiliate);
		outState.putParcelable(EXTRA_UPDATE_AFFILIATE_PARAMS, mUpdateAffiliateParams);
	}
	
	@Override
	public void onBackPressed() {
		// Back goes to the visible step: the two confirmations handle it themselves, and the
		// details step returns to the become-promoter question instead of leaving. Only with no
		// step fragment does the activity close normally.
		if (mConfirmAffiliateUpdateFragment != null) {
			mConfirmAffiliateUpdateFragment.onBackPressed();
		}
		else if (mConfirmBecomePromoterFragment != null) {
			mConfirmBecomePromoterFragment.onBackPressed();
		}
		else if (mUpdatePromoterDetailsFragment != null) {
			onUpdatePromoterDetailsReconsidered();
		}
		else {
			super.onBackPressed();
		}
	}
	
    /************************************************************************
     * LOADERS
     ************************************************************************/

	@Override
	public Loader onCreateLoader(final int id, final Bundle args) {
		// Params come from the bundle built in onUpdateAffiliate; any other loader id is left to
		// the base class.
		if (id == CBUpdateUserAffiliateLoader.LOADER_ID) {
			final CBUpdateUserAffiliateParams params = (CBUpdateUserAffiliateParams)
					args.getParcelable(EXTRA_UPDATE_AFFILIATE_PARAMS);
			return new CBUpdateUserAffiliateLoader(this, params);
		}
		else {
			return super.onCreateLoader(id, args);
		}
	}
	
	@Override
	public void onLoadFinished(final Loader loader, final Object data) {
		final int loaderId = loader.getId();
		// The loader is destroyed as soon as it delivers, so a later initLoader with this id
		// starts a new request instead of handing back this result.
		getSupportLoaderManager().destroyLoader(loaderId);
		
		if (loaderId == CBUpdateUserAffiliateLoader.LOADER_ID) {
			// Handling is posted to the main handler rather than run inside this callback, because
			// it clears state, commits fragment transactions and may show a toast.
			getMainHandler().post(new Runnable() {
				public void run() {
					onUpdateAffiliateFinished((CBApiLoadResult<UpdateAffiliateResult>)data);
				}
			});
		}
		else {
			super.onLoadFinished(loader, data);
		}
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		final int loaderId = loader.getId();
		getSupportLoaderManager().destroyLoader(loaderId);
	}

	/************************************************************************
     * EVENT HANDLING
     ************************************************************************/
	
	private void onStartPromote() {
		// Validate: ensure affiliate has code
		String affiliateCode = mAffiliate == null? null : mAffiliate.getCode();
		// A missing affiliate or a null or empty code ends the flow at the feed without asking
		// anything.
		if (StringUtil.length(affiliateCode) == 0) {
			onPromoteCancelled();
			return;
		}

		// If user has no current affiliate, update to new, else validate and confirm change
		Affiliate currentAffiliate = mCurrentAffiliate;
		String currentAffiliateCode = currentAffiliate == null? null
				: currentAffiliate.getCode();
		// No current affiliate means update straight away; the same code skips the update; a
		// different code, e.g. current "A" and new "B", first asks the user to confirm replacing
		// it.
		if (StringUtil.length(currentAffiliateCode) == 0) {
			onUpdateAffiliate();
		}
		else if (currentAffiliateCode.equals(affiliateCode)) {
			// Same affiliate already set: confirm becoming promoter if user isn't one yet
			Promoter promoter = mUserDetails.getPromoter();
			String promoterCode = promoter == null? null : promoter.getCode();
			// If the user already has a promoter code there is nothing left to do, so the flow
			// goes straight to the promotions screen.
			if (StringUtil.length(promoterCode) == 0) {
				onConfirmBecomePromoter(mAffiliate);
			}
			else {
				onPromoteDone();
			}
		}
		else {
			onConfirmAffiliateUpdate();
		}
	}
	
	/**
	 * Kept in a field so the same listener can be reattached to a restored fragment in
	 * onPostCreate.
	 */
	private final CBConfirmAffiliateUpdateFragment.Listener mConfirmAffiliateUpdateFragmentListener = new CBConfirmAffiliateUpdateFragment.Listener() {
		public void onConfirm() 	{ onAffiliateUpdateConfirmed(); }
		public void onCancel()	 	{ onAffiliateUpdateDeclined(); }
	};
	
	private void onConfirmAffiliateUpdate() {
		mConfirmAffiliateUpdateFragment = new CBConfirmAffiliateUpdateFragment();
		mConfirmAffiliateUpdateFragment.setListener(mConfirmAffiliateUpdateFragmentListener);
		// The promoter argument is null, so the confirmation is for the affiliate change alone.
		mConfirmAffiliateUpdateFragment.setUpdateAffiliateWithPromoter(mAffiliate, null);
		mFragmentManager.beginTransaction()
			.add(R.id.activity_promote_affiliate, mConfirmAffiliateUpdateFragment,
					String.valueOf(R.id.fragment_confirm_affiliate_update))
			.commit();
	}
	
	private void onAffiliateUpdateDeclined() {
		mFragmentManager.beginTransaction().remove(mConfirmAffiliateUpdateFragment).commit();
		onPromoteCancelled();
	}

	private void onAffiliateUpdateConfirmed() {
		mFragmentManager.beginTransaction().remove(mConfirmAffiliateUpdateFragment).commit();
		mConfirmAffiliateUpdateFragment = null;
		onUpdateAffiliate();
	}
	
	/**
	 * Reached from onStartPromote, from a confirmed replacement, or from onResume when restored
	 * params are waiting.
	 */
	private void onUpdateAffiliate() {
		// Set first, so onResume in this instance does not send the same request again.
		mUpdateAffiliateIssued = true;

        // Log analytics event
        CBLogger logger = CBLogger.getInstance();
        // Logged on every send, including a resend after recreation.
        logger.log(new CBEvent(EventType.SET_PARTNER_ID)
        		.setUnstructuredData(new CBUnstructuredEventData()
        				.put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_URL)
        				.setPrimaryDataKey(EVENT_PROPERTY_METHOD)));
        
		// Restored params are sent as they are; only a new request builds params from mAffiliate's
		// code, with no promoter code.
		if (mUpdateAffiliateParams == null) {
			mUpdateAffiliateParams = new CBUpdateUserAffiliateParams();
			mUpdateAffiliateParams.setAffiliateCode(
					mAffiliate == null? null : mAffiliate.getCode());
			mUpdateAffiliateParams.setPromoterCode(null);
		}
		// The loader class's hashCode is the key that pairs this indicator with the hide call in
		// onUpdateAffiliateFinished.
		showIndeterminateProgress(CBUpdateUserAffiliateLoader.class.hashCode());
		final Bundle requestArgs = new Bundle();
		requestArgs.putParcelable(EXTRA_UPDATE_AFFILIATE_PARAMS, mUpdateAffiliateParams);
		// Initialised with this activity as callbacks, so the result arrives in onLoadFinished.
		getSupportLoaderManager().initLoader(CBUpdateUserAffiliateLoader.LOADER_ID,
				requestArgs, this);
	}
	
	private void onUpdateAffiliateFinished(CBApiLoadResult<UpdateAffiliateResult> loadResult) {
		hideIndeterminateProgress(CBUpdateUserAffiliateLoader.class.hashCode());
		// Cleared before the result is examined, so neither a success nor a failure is resent by
		// onResume or kept in saved state.
		mUpdateAffiliateParams = null;
		
		HttpResponse<UpdateAffiliateResult> httpResponse = loadResult.getResult();
		// Only HTTP 200 counts as success; a null response or any other code takes the error path.
		if (httpResponse != null && httpResponse.getCode() == 200) {
			onAffiliateUpdated();
		}
		else {
			// Notify of error
			byte[] responseData = httpResponse != null? httpResponse.getData() : null;
			// A non-empty body is decoded with the platform default charset and parsed as JSON;
			// the message of the first entry in the parsed error list becomes the toast text.
			String errorResponse = responseData != null && responseData.length > 0?
					new String(responseData) : null;
			String errorMessage = null;
			try {
				Object responseObj = errorResponse != null? new JSONObject(errorResponse) : null;
				ResponseError responseError = responseObj != null? new ResponseError((JSONObject)responseObj) : null;
				ResponseError.Error[] errors = responseError != null? responseError.getErrors() : null;
				errorMessage = errors != null && errors.length > 0? errors[0].getMessage() : null;
			}
			catch (Throwable t) {
				Log.e(LOG_TAG, t.getMessage(), t);
			}
			Toast.makeText(this, errorMessage == null? getString(R.string.KErrUpdatePartner) : errorMessage, Toast.LENGTH_LONG).show();
		}
	}
	
	private void onAffiliateUpdated() {
		// The user details are read again from the session, and the become-promoter prompt is
		// built from their affiliate rather than from mAffiliate.
		mUserDetails = CBApiManager.getInstance().getUserSession().getUserDetails();
		// If the activity is not visible when the result arrives, no next step is added.
		if (isVisible()) {
			onConfirmBecomePromoter(new CBAffiliate(mUserDetails.getAffiliate()));
		}
	}
	
	private final CBConfirmBecomePromoterFragment.Listener mConfirmBecomePromoterFragmentListener = new CBConfirmBecomePromoterFragment.Listener() {
		public void onConfirm() 	{ onBecomePromoterConfirmed(); }
		public void onCancel()	 	{ onBecomePromoterDeclined(); }
	};
	
	/**
	 * Called after an update with the session's affiliate, or from onStartPromote with mAffiliate
	 * when that affiliate was already set.
	 */
	private void onConfirmBecomePromoter(CBAffiliate affiliate) {
		mConfirmBecomePromoterFragment = new CBConfirmBecomePromoterFragment();
		mConfirmBecomePromoterFragment.setListener(mConfirmBecomePromoterFragmentListener);
		mConfirmBecomePromoterFragment.setAffiliate(affiliate);
		mFragmentManager.beginTransaction()
			.add(R.id.activity_promote_affiliate, mConfirmBecomePromoterFragment,
					String.valueOf(R.id.fragment_confirm_become_promoter))
			.commit();
	}
	
	/**
	 * Nulling the field lets onBackPressed fall through to the details step that is added next.
	 */
	private void onBecomePromoterConfirmed() {
		mFragmentManager.beginTransaction().remove(mConfirmBecomePromoterFragment).commit();
		mConfirmBecomePromoterFragment = null;
		onUpdatePromoterDetails();
	}
	
	private void onBecomePromoterDeclined() {
		mFragmentManager.beginTransaction().remove(mConfirmBecomePromoterFragment).commit();
		mConfirmBecomePromoterFragment = null;
		onPromoteCancelled();
	}

	private final CBUpdatePromoterDetailsFragment.Listener mUpdatePromoterDetailsFragmentListener =
			new CBUpdatePromoterDetailsFragment.Listener() {
		public void onPromoterDetailsUpdated() { CBPromoteAffiliateActivity.this.onPromoterDetailsUpdated(); }
	};

	/**
	 * The details step only reports completion; leaving it goes through onBackPressed, which
	 * brings back the become-promoter question.
	 */
	private void onUpdatePromoterDetails() {
		mUpdatePromoterDetailsFragment = new CBUpdatePromoterDetailsFragment();
		mUpdatePromoterDetailsFragment.setListener(mUpdatePromoterDetailsFragmentListener);
		mFragmentManager.beginTransaction()
			.add(R.id.activity_promote_affiliate, mUpdatePromoterDetailsFragment,
					String.valueOf(R.id.fragment_update_promoter_details))
			.commit();
	}
	
	private void onUpdatePromoterDetailsReconsidered() {
		mFragmentManager.beginTransaction().remove(mUpdatePromoterDetailsFragment).commit();
		mUpdatePromoterDetailsFragment = null;
		// The question is rebuilt from the session's affiliate, as after a successful update.
		onConfirmBecomePromoter(new CBAffiliate(mUserDetails.getAffiliate()));
	}
	
	private void onPromoterDetailsUpdated() {
		mFragmentManager.beginTransaction().remove(mUpdatePromoterDetailsFragment).commit();
		onPromoteDone();
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing feed activity to the front and closes the
	 * activities above it; this one then finishes as well.
	 */
	private void onPromoteCancelled() {
		Intent intent = new Intent(this, CBFeedActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Same ending as a cancel, but it lands on the promotions screen.
	 */
	private void onPromoteDone() {
		Intent intent = new Intent(this, CBPromotionsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
