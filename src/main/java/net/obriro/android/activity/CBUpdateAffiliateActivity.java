package net.obriro.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBUpdateUserAffiliateLoader;
import net.obriro.android.api.model.CBAffiliate;
import net.obriro.android.api.model.CBClaimAffiliateTrialResult;
import net.obriro.android.api.model.CBPromoter;
import net.obriro.android.api.model.CBUpdateAffiliateResult;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.api.params.CBUpdateUserAffiliateParams;
import net.obriro.android.fragment.CBAffiliatePurchaseFragment;
import net.obriro.android.fragment.CBAffiliateTrialClaimFragment;
import net.obriro.android.fragment.CBAffiliateUpdateResultFragment;
import net.obriro.android.fragment.CBConfirmAffiliateUpdateFragment;
import net.obriro.android.fragment.CBConfirmBecomePromoterFragment;
import net.obriro.android.fragment.CBConfirmPromoterUpdateFragment;
import net.obriro.android.fragment.CBUpdatePromoterDetailsFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.Promoter;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.model.UpdateAffiliateResult;
import net.obriro.sdk.model.UserDetails;

import org.json.JSONObject;

/**
 * Encapsulates an asychronous affiliate update process.
 * 
 * 
 *
 */
public final class CBUpdateAffiliateActivity extends CBBaseAuthenticatedActivity {

	/**
	 * The intent extra key for the affiliate to update to.
	 * 
	 */
	public static final String EXTRA_UPDATE_AFFILIATE = "UPDATE_AFFILIATE";

	/**
	 * The intent extra key for the promoter attached to the affiliate update.
	 * 
	 */
	public static final String EXTRA_UPDATE_PROMOTER = "UPDATE_PROMOTER";

	/**
	 * The event property for the update method.
	 * 
	 */
	private static final String EVENT_PROPERTY_METHOD = "method";

	/**
	 * The event property value indicating a URL update.
	 * 
	 */
	private static final String EVENT_PROPERTY_VALUE_URL = "url";

	/**
	 * The bundle key for this object's affiliate update parameters.
	 * 
	 */
	private static final String EXTRA_UPDATE_AFFILIATE_PARAMS = "UPDATE_AFFILIATE_PARAMS";

	/**
	 * The bundle key for this object's affiliate update request result.
	 * 
	 */
	private static final String EXTRA_UPDATE_AFFILIATE_RESULT = "UPDATE_AFFILIATE_RESULT";

	/**
	 * The bundle key for this object's completion intent.
	 * 
	 */
	private static final String EXTRA_COMPLETION_INTENT = "COMPLETION_INTENT";

	/**
	 * This object's fragment manager.
	 * 
	 */
	private final FragmentManager mFragmentManager;

	/**
	 * This object's current user details. They'll be updated during the
	 * activity lifecycle with the account/promoter data.
	 * 
	 */
	private UserDetails mUserDetails;

	/**
	 * This object's current Chinook affiliate.
	 * 
	 */
	private Affiliate mCurrentAffiliate;

	/**
	 * The promoter currently benefiting from the user.
	 * 
	 */
	private Promoter mCurrentPromoter;

	/**
	 * The affiliate to update to.
	 * 
	 */
	private CBAffiliate mUpdateAffiliate;

	/**
	 * The promoter attached to the affiliate update.
	 * 
	 */
	private CBPromoter mUpdatePromoter;

	/**
	 * This object's affiliate update request parameters. If this property is
	 * non-null, the results have not yet been acquired and the affiliate/user
	 * will not have been informed.
	 * 
	 */
	private CBUpdateUserAffiliateParams mUpdateAffiliateParams;

	/**
	 * Whether this activity instance has already issued the affiliate update
	 * request. It is not kept in saved state.
	 * 
	 */
	private boolean mUpdateAffiliateIssued;

	/**
	 * This object's affiliate update request result.
	 * 
	 */
	private CBUpdateAffiliateResult mUpdateAffiliateResult;

	/**
	 * An intent to dispatch upon the completion of this activity.
	 * 
	 */
	private Intent mCompletionIntent;

	/**
	 * This object's confirmation (that the user might want to reconsider their
	 * partner update) fragment.
	 * 
	 */
	private CBConfirmAffiliateUpdateFragment mConfirmAffiliateUpdateFragment;

	/**
	 * This object's promoter update confirmation fragment.
	 * 
	 */
	private CBConfirmPromoterUpdateFragment mConfirmPromoterUpdateFragment;

	/**
	 * This object's become promoter confirmation fragment.
	 * 
	 */
	private CBConfirmBecomePromoterFragment mConfirmBecomePromoterFragment;

	/**
	 * This object's update promoter details fragment.
	 * 
	 */
	private CBUpdatePromoterDetailsFragment mUpdatePromoterDetailsFragment;

	/**
	 * This object's affiliate update result fragment.
	 * 
	 */
	private CBAffiliateUpdateResultFragment mAffiliateUpdateResultFragment;

	/**
	 * This object's affiliate trial claim fragment.
	 * 
	 */
	private CBAffiliateTrialClaimFragment mAffiliateTrialClaimFragment;

	/**
	 * This object's affiliate purchase fragment.
	 * 
	 */
	private CBAffiliatePurchaseFragment mAffiliatePurchaseFragment;

	/**
	 * Creates a new CBUpdateAffiliateActivity object.
	 * 
	 */
	public CBUpdateAffiliateActivity() {
		super();

		mFragmentManager = getSupportFragmentManager();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Current affiliate and promoter are always read from the session, not from saved state,
		// so after recreation they reflect the session at that moment.
		mUserDetails = CBApiManager.getInstance().getUserSession().getUserDetails();
		mCurrentAffiliate = mUserDetails.getAffiliate();
		mCurrentPromoter = mUserDetails.getBenefitingPromoter();

		// On a fresh start the targets come from the launch intent, and no request, result or
		// completion intent exists yet.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			mUpdateAffiliate = (CBAffiliate) intent.getParcelableExtra(EXTRA_UPDATE_AFFILIATE);
			mUpdatePromoter  = (CBPromoter)  intent.getParcelableExtra(EXTRA_UPDATE_PROMOTER);

			mUpdateAffiliateParams = null;
			mUpdateAffiliateResult = null;
			mCompletionIntent = null;
		} else {
			// After recreation all flow state comes from the bundle written in
			// onSaveInstanceState, under the same keys.
			mUpdateAffiliate       = savedInstanceState.getParcelable(EXTRA_UPDATE_AFFILIATE);
			mUpdatePromoter        = savedInstanceState.getParcelable(EXTRA_UPDATE_PROMOTER);
			mUpdateAffiliateParams = savedInstanceState.getParcelable(EXTRA_UPDATE_AFFILIATE_PARAMS);
			mUpdateAffiliateResult = savedInstanceState.getParcelable(EXTRA_UPDATE_AFFILIATE_RESULT);
			mCompletionIntent      = savedInstanceState.getParcelable(EXTRA_COMPLETION_INTENT);
		}

		setContentView(R.layout.activity_update_affiliate);
		setTitleVisibility(View.GONE);
	}

	@Override
	protected final void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (savedInstanceState == null) {
			onStartUpdate();
		} else {
			// Each step's listener belongs to the activity instance, so every fragment found here
			// is pointed at this instance's listeners. The lookup tag must equal the one used when
			// the fragment was added. Only a fresh start enters onStartUpdate; a restored activity
			// continues at whichever step was showing.
			mConfirmAffiliateUpdateFragment = (CBConfirmAffiliateUpdateFragment) mFragmentManager.findFragmentByTag(
				String.valueOf(R.id.fragment_confirm_affiliate_update));

			if (mConfirmAffiliateUpdateFragment != null)
				mConfirmAffiliateUpdateFragment.setListener(mConfirmAffiliateUpdateFragmentListener);

			mConfirmPromoterUpdateFragment = (CBConfirmPromoterUpdateFragment) mFragmentManager.findFragmentByTag(
				String.valueOf(R.id.fragment_confirm_promoter_update));

			if (mConfirmPromoterUpdateFragment != null)
				mConfirmPromoterUpdateFragment.setListener(mConfirmPromoterUpdateFragmentListener);

			mConfirmBecomePromoterFragment = (CBConfirmBecomePromoterFragment) mFragmentManager.findFragmentByTag(
				String.valueOf(R.id.fragment_confirm_become_promoter));

			if (mConfirmBecomePromoterFragment != null)
				mConfirmBecomePromoterFragment.setListener(mConfirmBecomePromoterFragmentListener);

			mUpdatePromoterDetailsFragment = (CBUpdatePromoterDetailsFragment) mFragmentManager.findFragmentByTag(
				String.valueOf(R.id.fragment_update_promoter_details));

			if (mUpdatePromoterDetailsFragment != null)
				mUpdatePromoterDetailsFragment.setListener(mUpdatePromoterDetailsFragmentListener);

			mAffiliateUpdateResultFragment = (CBAffiliateUpdateResultFragment) mFragmentManager.findFragmentByTag(
				String.valueOf(R.id.fragment_affiliate_update_result));

			if (mAffiliateUpdateResultFragment != null)
				mAffiliateUpdateResultFragment.setListener(mAffiliateUpdateResultFragmentListener);

			mAffiliateTrialClaimFragment = (CBAffiliateTrialClaimFragment) mFragmentManager.findFragmentByTag(
				String.valueOf(R.id.fragment_affiliate_trial_claim));

			if (mAffiliateTrialClaimFragment != null)
				mAffiliateTrialClaimFragment.setListener(mAffiliateTrialClaimFragmentListener);

			mAffiliatePurchaseFragment = (CBAffiliatePurchaseFragment) mFragmentManager.findFragmentByTag(
				String.valueOf(R.id.fragment_affiliate_purchase));

			if (mAffiliatePurchaseFragment != null)
				mAffiliatePurchaseFragment.setListener(mAffiliatePurchaseFragmentListener);
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();

		// A non-null params object marks an update request still outstanding, including one
		// restored from saved state. onUpdateAffiliateFinished clears the field, so a completed
		// request is not sent again on later resumes. A request this instance already issued is
		// not issued again.
		if (mUpdateAffiliateParams != null && !mUpdateAffiliateIssued)
			onUpdateAffiliate();
	}

	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Every field restored in onCreate must be written here. A null field is stored as null
		// and restores as null.
		outState.putParcelable(EXTRA_UPDATE_AFFILIATE, mUpdateAffiliate);
		outState.putParcelable(EXTRA_UPDATE_PROMOTER,  mUpdatePromoter);
		outState.putParcelable(EXTRA_UPDATE_AFFILIATE_PARAMS, mUpdateAffiliateParams);
		outState.putParcelable(EXTRA_UPDATE_AFFILIATE_RESULT, mUpdateAffiliateResult);
		outState.putParcelable(EXTRA_COMPLETION_INTENT, mCompletionIntent);
	}

	@Override
	public final void onBackPressed() {
		// A step field is set when its fragment is added and nulled when it is removed, so
		// normally only one is non-null. The default back action runs only when no step fragment
		// is showing. Back from the promoter details step returns to the become-promoter prompt
		// instead of being passed to that fragment.
		if (mConfirmAffiliateUpdateFragment != null)
			mConfirmAffiliateUpdateFragment.onBackPressed();
		else if (mConfirmPromoterUpdateFragment != null)
			mConfirmPromoterUpdateFragment.onBackPressed();
		else if (mConfirmBecomePromoterFragment != null)
			mConfirmBecomePromoterFragment.onBackPressed();
		else if (mUpdatePromoterDetailsFragment != null)
			onUpdatePromoterDetailsReconsidered();
		else if (mAffiliateUpdateResultFragment != null)
			mAffiliateUpdateResultFragment.onBackPressed();
		else if (mAffiliateTrialClaimFragment != null)
			mAffiliateTrialClaimFragment.onBackPressed();
		else if (mAffiliatePurchaseFragment != null)
			mAffiliatePurchaseFragment.onBackPressed();
		else
			super.onBackPressed();
	}

	@Override
	public final Loader onCreateLoader(int loaderId, Bundle args) {
		if (loaderId == CBUpdateUserAffiliateLoader.LOADER_ID) {
			// args is the bundle built in onUpdateAffiliate.
			CBUpdateUserAffiliateParams updateAffiliateParams = (CBUpdateUserAffiliateParams) args.getParcelable(EXTRA_UPDATE_AFFILIATE_PARAMS);
			return new CBUpdateUserAffiliateLoader(this, updateAffiliateParams);
		}

		return super.onCreateLoader(loaderId, args);
	}

	@Override
	public final void onLoadFinished(Loader loader, final Object data) {
		final int loaderId = loader.getId();

		// Destroying the loader before handling its result means the next initLoader call for this
		// ID creates a fresh loader and sends a new request, rather than handing back this
		// finished result again.
		getSupportLoaderManager().destroyLoader(loaderId);

		if (loaderId == CBUpdateUserAffiliateLoader.LOADER_ID) {
			// Handling is posted to the main handler so the fragment transactions it may commit
			// run after this loader callback has returned, not inside it.
			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					// The cast holds because this loader ID is only created above, as a
					// CBUpdateUserAffiliateLoader.
					onUpdateAffiliateFinished((CBApiLoadResult<UpdateAffiliateResult>) data);
				}
			});
		} else {
			super.onLoadFinished(loader, data);
		}
	}

	@Override
	public final void onLoaderReset(Loader loader) {
		int loaderId = loader.getId();
		getSupportLoaderManager().destroyLoader(loaderId);
	}

	/**
	 * Determines how the object should proceed, based on the state of its data.
	 * 
	 */
	private void onStartUpdate() {
		String affiliateCode = null;
		if (mUpdateAffiliate != null)
			affiliateCode = mUpdateAffiliate.getCode();

		// An update affiliate without a code ends the flow at once, and no request is sent.
		if (StringUtil.length(affiliateCode) == 0) {
			onFinish();
			return;
		}

		String currentAffiliateCode = null;
		if (mCurrentAffiliate != null)
			currentAffiliateCode = mCurrentAffiliate.getCode();

		// With no current affiliate, the update is sent without a confirmation step. Reaching the
		// equals call requires a current code of non-zero length.
		if (StringUtil.length(currentAffiliateCode) == 0)
			onUpdateAffiliate();
		else if (currentAffiliateCode.equals(affiliateCode)) {
			String promoterCode = null;
			if (mUpdatePromoter != null)
				promoterCode = mUpdatePromoter.getCode();

			// The same affiliate with no promoter code leaves nothing to change.
			if (StringUtil.length(promoterCode) == 0)
				onFinish();
			else {
				String currentPromoterCode = null;
				if (mCurrentPromoter != null)
					currentPromoterCode = mCurrentPromoter.getCode();

				// currentPromoterCode may be null here. equals then returns false, so a user with
				// no benefiting promoter is asked to confirm the new one. Matching codes end the
				// flow with nothing sent.
				if (promoterCode.equals(currentPromoterCode))
					onFinish();
				else
					onConfirmPromoterUpdate();
			}
		} else
			onConfirmAffiliateUpdate();
	}

	/**
	 * Initiates the affiliate update confirmation.
	 * 
	 */
	private void onConfirmAffiliateUpdate() {
		mConfirmAffiliateUpdateFragment = new CBConfirmAffiliateUpdateFragment();
		mConfirmAffiliateUpdateFragment.setListener(mConfirmAffiliateUpdateFragmentListener);
		mConfirmAffiliateUpdateFragment.setUpdateAffiliateWithPromoter(mUpdateAffiliate, mUpdatePromoter);

		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		// The tag must match the one looked up in onPostCreate, or a restored fragment would be
		// left without a listener.
		fragmentTransaction.add(
			R.id.activity_update_affiliate,
			mConfirmAffiliateUpdateFragment,
			String.valueOf(R.id.fragment_confirm_affiliate_update)
		).commit();
	}

	/**
	 * Dispatches the object upon the user declining to proceed with the affiliate update.
	 * 
	 */
	private void onAffiliateUpdateDeclined() {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.remove(mConfirmAffiliateUpdateFragment).commit();
		// Nulling the field after removal keeps onBackPressed from treating this step as still
		// showing.
		mConfirmAffiliateUpdateFragment = null;

		// Declining leaves the user's affiliate unchanged and goes straight to the final screen.
		onFinish();
	}

	/**
	 * Dispatches the object upon the user confirming the affiliate update.
	 * 
	 */
	private void onAffiliateUpdateConfirmed() {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.remove(mConfirmAffiliateUpdateFragment).commit();
		mConfirmAffiliateUpdateFragment = null;

		// Confirming sends the update with both the affiliate and promoter codes.
		onUpdateAffiliate();
	}

	/**
	 * Initiates the promoter update confirmation.
	 * 
	 */
	private void onConfirmPromoterUpdate() {
		mConfirmPromoterUpdateFragment = new CBConfirmPromoterUpdateFragment();
		mConfirmPromoterUpdateFragment.setListener(mConfirmPromoterUpdateFragmentListener);
		mConfirmPromoterUpdateFragment.setUpdatePromoter(mUpdatePromoter);

		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.add(
			R.id.activity_update_affiliate,
			mConfirmPromoterUpdateFragment,
			String.valueOf(R.id.fragment_confirm_promoter_update)
		).commit();
	}

	/**
	 * Dispatches the object upon the user declining to proceed with the promoter update.
	 * 
	 */
	private void onPromoterUpdateDeclined() {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.remove(mConfirmPromoterUpdateFragment).commit();
		mConfirmPromoterUpdateFragment = null;

		onFinish();
	}

	/**
	 * Dispatches the object upon the user confirming the promoter update.
	 * 
	 */
	private void onPromoterUpdateConfirmed() {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.remove(mConfirmPromoterUpdateFragment).commit();
		mConfirmPromoterUpdateFragment = null;

		// The request carries the affiliate code too, even though it matches the current one.
		onUpdateAffiliate();
	}

	/**
	 * Prompts the user for a decision to become promoter in conjunction with
	 * updating to the given affiliate.
	 * 
	 * @param affiliate the affiliate for which promoter status should be
	 *            established. This is typically the user's current affiliate.
	 */
	private void onConfirmBecomePromoter(CBAffiliate affiliate) {
		mConfirmBecomePromoterFragment = new CBConfirmBecomePromoterFragment();
		mConfirmBecomePromoterFragment.setListener(mConfirmBecomePromoterFragmentListener);
		mConfirmBecomePromoterFragment.setAffiliate(affiliate);

		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.add(
			R.id.activity_update_affiliate,
			mConfirmBecomePromoterFragment,
			String.valueOf(R.id.fragment_confirm_become_promoter)
		).commit();
	}

	/**
	 * Dispatches the object upon the user electing to become a promoter.
	 * 
	 */
	private void onBecomePromoterConfirmed() {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.remove(mConfirmBecomePromoterFragment).commit();
		mConfirmBecomePromoterFragment = null;

		onUpdatePromoterDetails();
	}

	/**
	 * Dispatches the object upon the user dismissing the promoter update.
	 * 
	 */
	private void onBecomePromoterDeclined() {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.remove(mConfirmBecomePromoterFragment).commit();
		mConfirmBecomePromoterFragment = null;

		// Declining promoter status still goes through onDone, since the affiliate update has
		// already succeeded.
		onDone();
	}

	/**
	 * Promotes the object to the promoter details update phase.
	 * 
	 */
	private void onUpdatePromoterDetails() {
		mUpdatePromoterDetailsFragment = new CBUpdatePromoterDetailsFragment();
		mUpdatePromoterDetailsFragment.setListener(mUpdatePromoterDetailsFragmentListener);

		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.add(
			R.id.activity_update_affiliate,
			mUpdatePromoterDetailsFragment,
			String.valueOf(R.id.fragment_update_promoter_details)
		).commit();
	}

	/**
	 * Dispatches the object upon the user opting to reconsider the promoter
	 * update from the update details fragment.
	 * 
	 */
	private void onUpdatePromoterDetailsReconsidered() {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.remove(mUpdatePromoterDetailsFragment).commit();
		mUpdatePromoterDetailsFragment = null;

		// The affiliate comes from the user details refreshed after the update, so the prompt
		// names the new affiliate.
		onConfirmBecomePromoter(new CBAffiliate(mUserDetails.getAffiliate()));
	}

	/**
	 * Dispatches the object upon the user explicitly cancelling the promoter update.
	 * 
	 */
	private void onUpdatePromoterDetailsCancelled() {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.remove(mUpdatePromoterDetailsFragment).commit();
		mUpdatePromoterDetailsFragment = null;

		onDone();
	}

	/**
	 * Dispatches the object upon the user updating the promoter details.
	 * 
	 */
	private void onPromoterDetailsUpdated() {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.remove(mUpdatePromoterDetailsFragment).commit();
		mUpdatePromoterDetailsFragment = null;

		onDone();
	}

	/**
	 * Promotes the object to the affiliate update phase.
	 * 
	 */
	private void onUpdateAffiliate() {
		mUpdateAffiliateIssued = true;

		CBEvent event = new CBEvent(EventType.SET_PARTNER_ID);
		CBUnstructuredEventData eventData = new CBUnstructuredEventData().put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_URL);
		event.setUnstructuredData(eventData.setPrimaryDataKey(EVENT_PROPERTY_METHOD));

		CBLogger.getInstance().log(event);

		// This method is re-entered from onResume while a request is pending,
		// so any retained params are reused rather than rebuilt.

		if (mUpdateAffiliateParams == null) {
			mUpdateAffiliateParams = new CBUpdateUserAffiliateParams();

			String affiliateCode = null;
			if (mUpdateAffiliate != null)
				affiliateCode = mUpdateAffiliate.getCode();

			mUpdateAffiliateParams.setAffiliateCode(affiliateCode);

			String promoterCode = null;
			if (mUpdatePromoter != null)
				promoterCode = mUpdatePromoter.getCode();

			mUpdateAffiliateParams.setPromoterCode(promoterCode);
		}

		// The progress indicator is keyed by the loader class hash. onUpdateAffiliateFinished
		// hides it with the same key, so the two must stay in step.
		showIndeterminateProgress(CBUpdateUserAffiliateLoader.class.hashCode());

		Bundle args = new Bundle();
		// The params travel in the loader args, and onCreateLoader reads them back under the same
		// key.
		args.putParcelable(EXTRA_UPDATE_AFFILIATE_PARAMS, mUpdateAffiliateParams);
		// initLoader with an ID that already has a loader reuses that loader instead of creating a
		// second one.
		getSupportLoaderManager().initLoader(CBUpdateUserAffiliateLoader.LOADER_ID, args, this);
	}

	/**
	 * Dispatches the object upon completion of the affiliate update request.
	 * 
	 * @param loadResult an object encapsulating the result of the affiliate
	 *            update request.
	 */
	private void onUpdateAffiliateFinished(CBApiLoadResult<UpdateAffiliateResult> loadResult) {
		hideIndeterminateProgress(CBUpdateUserAffiliateLoader.class.hashCode());
		// Clearing the params before inspecting the response marks the request as finished whether
		// it succeeded or failed, so onResume will not resend it.
		mUpdateAffiliateParams = null;

		HttpResponse<UpdateAffiliateResult> response = loadResult.getResult();
		// Only HTTP 200 counts as success. A null response or any other code takes the error path,
		// including other 2xx codes.
		if (response != null && response.getCode() == 200) {
			onAffiliateUpdated(response.getObject());
		} else {
			byte[] data = null;
			if (response != null)
				data = response.getData();

			String json = null;
			// An empty or missing body skips parsing and falls through to the generic message.
			if (data != null && data.length > 0)
				json = new String(data);

			String message = null;

			// Any failure while reading the error body, such as non-JSON text or an unexpected
			// shape, is logged and leaves message null, so the generic error text is shown. Only
			// the first server error message is used.
			try {
				JSONObject object = null;
				if (json != null)
					object = new JSONObject(json);

				ResponseError responseError = null;
				if (object != null)
					responseError = new ResponseError(object);

				ResponseError.Error[] errors = null;
				if (responseError != null)
					errors = responseError.getErrors();

				if (errors != null && errors.length > 0)
					message = errors[0].getMessage();
			} catch (Throwable exception) {
				Log.e(LOG_TAG, exception.getMessage(), exception);
			}

			if (message == null)
				message = getString(R.string.KErrUpdatePartner);

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Dispatches the object upon completion of the affiliate update request.
	 * 
	 * @param updateAffiliateResult an object encapsulating the result of the
	 *            affiliate update request.
	 */
	private void onAffiliateUpdated(UpdateAffiliateResult updateAffiliateResult) {
		// The result is wrapped so it can be stored in the saved-state bundle and still drive
		// onDone after a recreation.
		mUpdateAffiliateResult = new CBUpdateAffiliateResult(updateAffiliateResult);

		UserDetails previousUserDetails = mUserDetails;
		// The session's user details are re-read after the update. previousUserDetails keeps the
		// pre-update copy for the comparison below.
		mUserDetails = CBApiManager.getInstance().getUserSession().getUserDetails();

		// A user who was a promoter before the update and has no benefiting promoter afterwards is
		// offered promoter status for the new affiliate. This happens only when isVisible()
		// returns true; otherwise the flow goes straight to onDone.
		if (mUserDetails.getBenefitingPromoter() == null && previousUserDetails.getPromoter() != null) {
			if (isVisible()) {
				onConfirmBecomePromoter(new CBAffiliate(mUserDetails.getAffiliate()));
				return;
			}
		}

		onDone();
	}

	/**
	 * Displays an affiliate update result to the user.
	 * 
	 */
	private void onShowAffiliateUpdateResult() {
		// mUpdateAffiliateResult is non-null here because onDone checked it before routing.
		mAffiliateUpdateResultFragment = new CBAffiliateUpdateResultFragment();
		mAffiliateUpdateResultFragment.setListener(mAffiliateUpdateResultFragmentListener);
		mAffiliateUpdateResultFragment.setUpdateAffiliateResult(mUpdateAffiliateResult);

		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.add(
			R.id.activity_update_affiliate,
			mAffiliateUpdateResultFragment,
			String.valueOf(R.id.fragment_affiliate_update_result)
		).commit();
	}

	/**
	 * Dispatches the object upon the user electing to dismiss the affiliate update result.
	 * 
	 */
	private void onAffiliateUpdateResultDismissed() {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.remove(mAffiliateUpdateResultFragment).commit();
		mAffiliateUpdateResultFragment = null;

		onFinish();
	}

	/**
	 * Allows the object's user to claim an affiliate trial.
	 * 
	 */
	private void onClaimAffiliateTrial() {
		mAffiliateTrialClaimFragment = new CBAffiliateTrialClaimFragment();
		mAffiliateTrialClaimFragment.setListener(mAffiliateTrialClaimFragmentListener);
		mAffiliateTrialClaimFragment.setUpdateAffiliateResult(mUpdateAffiliateResult);

		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.add(
			R.id.activity_update_affiliate,
			mAffiliateTrialClaimFragment,
			String.valueOf(R.id.fragment_affiliate_trial_claim)
		).commit();
	}

	/**
	 * Dispatches the object upon the user electing to cancel affiliate trial claim.
	 * 
	 */
	private void onAffiliateTrialClaimCancel() {
		onFinish();
	}

	/**
	 * Dispatches the object upon the user claiming the affiliate trial.
	 * 
	 * @param claimAffiliateTrialResult an object encapsulating the result of
	 *            the affiliate trial claim; it may be null.
	 */
	private void onAffiliateTrialClaimed(CBClaimAffiliateTrialResult claimAffiliateTrialResult) {
		// User details are re-read after the claim so that onFinish works from the post-claim
		// session.
		mUserDetails = CBApiManager.getInstance().getUserSession().getUserDetails();

		String deepLink = null;
		if (claimAffiliateTrialResult != null)
			deepLink = claimAffiliateTrialResult.getRedirectDeepLink();

		if (StringUtil.length(deepLink) > 0) {
			// The completion intent is set before onFinish so that onFinish opens the feed with
			// the deep link instead of the popular offers list. It is also kept in saved state.
			// FLAG_ACTIVITY_CLEAR_TOP reuses a feed activity already in the task and closes the
			// activities above it.
			mCompletionIntent = new Intent(this, CBFeedActivity.class);
			mCompletionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mCompletionIntent.putExtra("EXECUTABLE_DEEP_LINK", Uri.parse(deepLink));
		}

		onFinish();
	}

	/**
	 * Allows the object's user to purchase an affiliate.
	 * 
	 */
	private void onAffiliatePurchase() {
		mAffiliatePurchaseFragment = new CBAffiliatePurchaseFragment();
		mAffiliatePurchaseFragment.setListener(mAffiliatePurchaseFragmentListener);

		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.add(
			R.id.activity_update_affiliate,
			mAffiliatePurchaseFragment,
			String.valueOf(R.id.fragment_affiliate_purchase)
		).commit();
	}

	/**
	 * Dispatches the object upon the user electing to cancel affiliate purchase.
	 * 
	 */
	private void onAffiliatePurchaseCancel() {
		onFinish();
	}

	/**
	 * Dispatches the object upon the user purchasing an affiliate.
	 * 
	 */
	private void onAffiliatePurchaseComplete() {
		mUserDetails = CBApiManager.getInstance().getUserSession().getUserDetails();

		onFinish();
	}

	/**
	 * Dispatches the object to conclude its affiliate transition activities.
	 * 
	 */
	private void onDone() {
		// A null result means no update completed, because it was declined or nothing needed to
		// change, so the flow ends. Otherwise the refreshed account type picks the next step.
		// FULL_ACCESS_PAID shows the result, and a positive trial day count offers the trial.
		// Anything else, for example 0 trial days on an unpaid account, offers a purchase.
		if (mUpdateAffiliateResult != null) {
			if (mUserDetails.getAccountType() == AccountType.FULL_ACCESS_PAID)
				onShowAffiliateUpdateResult();
			else if (mUpdateAffiliateResult.getTrialDays() > 0)
				onClaimAffiliateTrial();
			else
				onAffiliatePurchase();
		} else {
			onFinish();
		}
	}

	/**
	 * Concludes the object's affiliate update-related processing.
	 * 
	 */
	private void onFinish() {
		// The activity finishes after starting the next screen on either path.
		if (mCompletionIntent != null) {
			startActivity(mCompletionIntent);
		} else {
			// nope... just show popular offers

			CBGetLocationsParams getLocationsParams = new CBGetLocationsParams();
			getLocationsParams.setLabel(getString(R.string.KPopular));
			getLocationsParams.setFreeCouponsFilter(true);
			getLocationsParams.setFullAccessCouponsFilter(true);
			// The radius comes from the user details held here, which the trial-claim and purchase
			// handlers refresh before calling onFinish.
			getLocationsParams.setRadius(mUserDetails.getMarketRadius());
			getLocationsParams.setPopularCouponsFilter(true);
			getLocationsParams.setSortOption(SortOption.NEARBY);

			Intent intent = new Intent(this, CBLocationsActivity.class);
			intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", getLocationsParams);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		finish();
	}

	/**
	 * A listener for the object's confirm affiliate update fragment.
	 * 
	 */
	private final CBConfirmAffiliateUpdateFragment.Listener mConfirmAffiliateUpdateFragmentListener = new CBConfirmAffiliateUpdateFragment.Listener() {
		@Override
		public void onConfirm() {
			onAffiliateUpdateConfirmed();
		}

		@Override
		public void onCancel() {
			onAffiliateUpdateDeclined();
		}
	};

	/**
	 * A listener for the object's confirm promoter update fragment.
	 * 
	 */
	private final CBConfirmPromoterUpdateFragment.Listener mConfirmPromoterUpdateFragmentListener = new CBConfirmPromoterUpdateFragment.Listener() {
		@Override
		public void onConfirm() {
			onPromoterUpdateConfirmed();
		}

		@Override
		public void onCancel() {
			onPromoterUpdateDeclined();
		}
	};

	/**
	 * A listener for the object's confirm become promoter fragment.
	 * 
	 */
	private final CBConfirmBecomePromoterFragment.Listener mConfirmBecomePromoterFragmentListener = new CBConfirmBecomePromoterFragment.Listener() {
		@Override
		public void onConfirm() {
			onBecomePromoterConfirmed();
		}

		@Override
		public void onCancel() {
			onBecomePromoterDeclined();
		}
	};

	/**
	 * A listener for the object's update promoter details fragment.
	 * 
	 */
	private final CBUpdatePromoterDetailsFragment.Listener mUpdatePromoterDetailsFragmentListener = new CBUpdatePromoterDetailsFragment.Listener() {
		@Override
		public void onPromoterDetailsUpdated() {
			CBUpdateAffiliateActivity.this.onPromoterDetailsUpdated();
		}
	};

	/**
	 * A listener for the object's affiliate update result fragment.
	 * 
	 */
	private final CBAffiliateUpdateResultFragment.Listener mAffiliateUpdateResultFragmentListener = new CBAffiliateUpdateResultFragment.Listener() {
		@Override
		public void onDismiss() {
			onAffiliateUpdateResultDismissed();
		}
	};

	/**
	 * A listener for the object's affiliate trial claim fragment.
	 * 
	 */
	private final CBAffiliateTrialClaimFragment.Listener mAffiliateTrialClaimFragmentListener = new CBAffiliateTrialClaimFragment.Listener() {
		@Override
		public void onCancel() {
			onAffiliateTrialClaimCancel();
		}

		@Override
		public void onClaimed(CBClaimAffiliateTrialResult claimAffiliateTrialResult) {
			onAffiliateTrialClaimed(claimAffiliateTrialResult);
		}
	};

	/**
	 * A listener for the object's affiliate purchase fragment.
	 * 
	 */
	private final CBAffiliatePurchaseFragment.Listener mAffiliatePurchaseFragmentListener = new CBAffiliatePurchaseFragment.Listener() {
		@Override
		public void onCancel() {
			onAffiliatePurchaseCancel();
		}

		@Override
		public void onPurchased() {
			onAffiliatePurchaseComplete();
		}
	};
}
