/*
 * Shows the user's promotion status and lets them set or remove a partner code, become a promoter,
 * share a promotion and see statistics and a leaderboard. On first creation the status comes from
 * the preferences cache, and on re-creation from saved state; setup renders it once the views
 * exist. Each resume starts a loader that fetches fresh status. The three loaders (get status,
 * update affiliate, clear affiliate) are created in onCreateLoader and routed in onLoadFinished.
 * Their handlers re-enable controls, show server errors, and on success store the status in
 * mPromoterStatus and the cache, then render it again.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.loader.content.Loader;

import com.calrebex.android.text.TextWatcherAdapter;
import com.calrebex.android.util.SafeComparator;

import java.text.NumberFormat;
import java.util.Locale;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBColors;
import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBAffiliateTrialClaimActivity;
import net.obriro.android.activity.CBAffiliateUpdateResultActivity;
import net.obriro.android.activity.CBUpdatePromoterDetailsActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBClearUserAffiliateLoader;
import net.obriro.android.api.loader.CBGetPromoterStatusLoader;
import net.obriro.android.api.loader.CBUpdateUserAffiliateLoader;
import net.obriro.android.api.model.CBPromoterStatus;
import net.obriro.android.api.model.CBUpdateAffiliateResult;
import net.obriro.android.api.params.CBUpdateUserAffiliateParams;
import net.obriro.android.concurrent.CBAsyncTask;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.fragment.dialog.ShareDialogFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBButton;
import net.obriro.android.widget.CBEditText;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.Promoter;
import net.obriro.sdk.model.PromoterLeaderboard;
import net.obriro.sdk.model.PromoterRanking;
import net.obriro.sdk.model.PromoterStatistics;
import net.obriro.sdk.model.PromoterStatus;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UpdateAffiliateResult;
import net.obriro.sdk.requests.params.PostPromoteChannelParams;

import org.json.JSONObject;

/**
 * Renders a PromoterStatus in sections. Each section's Group is shown only when the matching part
 * of the status is non-null, and a null status hides the whole root view.
 */
public final class CBPromotionsFragment
		extends CBBaseFragment
{
	/**
	 * Callback fired after the server confirms that the user's affiliate was cleared.
	 */
	public interface Listener
	{
		/**
		 * Called on the thread that delivers loader results, and only after a 200 response from
		 * the clear-affiliate loader.
		 */
		void onUserAffiliateRemoved();
	}

	/**
	 * Bundle key for the status kept across re-creation in onSaveInstanceState.
	 */
	private static final String EXTRA_PROMOTER_STATUS = "PROMOTER_STATUS";
	/**
	 * Loader args key that carries the update params from updateUserAffiliate to onCreateLoader.
	 */
	private static final String EXTRA_UPDATE_USER_AFFILIATE_PARAMS = "UPDATE_USER_AFFILIATE_PARAMS";

	/**
	 * Pre-increments the inherited REQUEST_CODE_GENERATOR counter, so this code differs from any
	 * code taken earlier from that counter.
	 */
	private static final int REQUEST_CODE_UPDATE_PROMOTER_DETAILS = ++REQUEST_CODE_GENERATOR;

	/**
	 * Value logged under the "method" key for each partner-ID event.
	 */
	private static final String EVENT_PROPERTY_VALUE_SCREEN = "screen";
	private static final String EVENT_PROPERTY_VALUE_MY_PROMOTIONS = "my-promotions";

	/**
	 * Keys for the unstructured data of partner-ID events; "method" is marked as the primary data
	 * key.
	 */
	private static final String EVENT_PROPERTY_METHOD_LOCATION = "method_location";
	private static final String EVENT_PROPERTY_METHOD = "method";

	/**
	 * Holds the cached promoter status, which is read in onCreate and written after each
	 * successful load.
	 */
	private final CBPreferencesManager mPreferencesManager = CBPreferencesManager.getInstance();

	private Listener mListener;
	/**
	 * The status last loaded or restored. The cancel and remove paths read the current affiliate
	 * from here, and it may be null before any load has succeeded.
	 */
	private CBPromoterStatus mPromoterStatus;

	/**
	 * Section groups toggle whole blocks of the layout at once; the individual views below them
	 * are filled in by setup.
	 */
	private Group mAffiliateGroup;

	private TextView mAffiliateTextView;

	/**
	 * Disabled and two lines tall while it shows the partner name; enabled, single line and empty
	 * while the user types a new code.
	 */
	private CBEditText mAffiliateEditText;

	private ImageButton mEditAffiliateButton;

	private ImageButton mRemoveAffiliateButton;

	private ImageButton mCancelAffiliateButton;

	/**
	 * Visible in edit mode only while the field holds text; the text watcher turns it on and off.
	 */
	private CBButton mApplyAffiliateButton;

	private Group mPromoterGroup;

	private TextView mPromoterNameTextView;

	private Group mBecomePromoterGroup;

	private Button mBecomePromoterButton;

	private Group mPromoteGroup;

	private TextView mUrlLabelTextView;

	private TextView mUrlTextView;

	private Button mPromoteButton;

	private TextView mPromoteInstructionsTextView;

	private Group mStatisticsGroup;

	private TextView mPromotionsLabelTextView;

	private TextView mPromotionsValueTextView;

	private TextView mSalesLabelTextView;

	private TextView mSalesValueTextView;

	private Group mLeaderboardGroup;

	private TextView mLeaderboardTitleTextView;

	/**
	 * Row views are kept between renders and reused, and extra rows are hidden rather than
	 * removed.
	 */
	private ViewGroup mLeaderboardRankingsContainer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A fresh start shows the cached status right away, so the screen has content before the
		// network load in onResume returns.
		if (savedInstanceState == null)
			mPromoterStatus = mPreferencesManager.getPromoterStatus();
		else
			mPromoterStatus = savedInstanceState.getParcelable(EXTRA_PROMOTER_STATUS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is not attached to the container, because the fragment manager attaches the
		// returned view itself.
		View view = inflater.inflate(R.layout.fragment_promotions, container, false);
		ViewGroup contentContainer = view.findViewById(R.id.container_content);

		mAffiliateGroup = contentContainer.findViewById(R.id.group_affiliate);
		mAffiliateTextView = contentContainer.findViewById(R.id.text_affiliate);
		mAffiliateEditText = contentContainer.findViewById(R.id.edit_affiliate);
		mEditAffiliateButton = contentContainer.findViewById(R.id.button_edit_affiliate);
		mRemoveAffiliateButton = contentContainer.findViewById(R.id.button_remove_affiliate);
		mCancelAffiliateButton = contentContainer.findViewById(R.id.button_cancel_affiliate);
		mApplyAffiliateButton = contentContainer.findViewById(R.id.button_apply_affiliate);
		mPromoterGroup = contentContainer.findViewById(R.id.group_promoter);
		mPromoterNameTextView = contentContainer.findViewById(R.id.text_promoter_name);
		mBecomePromoterGroup = contentContainer.findViewById(R.id.group_become_promoter);
		mBecomePromoterButton = contentContainer.findViewById(R.id.button_become_promoter);
		mPromoteGroup = contentContainer.findViewById(R.id.group_promote);
		mUrlLabelTextView = contentContainer.findViewById(R.id.text_url_label);
		mUrlTextView = contentContainer.findViewById(R.id.text_url);
		mPromoteButton = contentContainer.findViewById(R.id.button_promote);
		mPromoteInstructionsTextView = contentContainer.findViewById(R.id.text_promote_instructions);
		mStatisticsGroup = contentContainer.findViewById(R.id.group_statistics);
		mPromotionsLabelTextView = contentContainer.findViewById(R.id.text_label_promotions);
		mPromotionsValueTextView = contentContainer.findViewById(R.id.text_value_promotions);
		mSalesLabelTextView = contentContainer.findViewById(R.id.text_label_sales);
		mSalesValueTextView = contentContainer.findViewById(R.id.text_value_sales);
		mLeaderboardGroup = contentContainer.findViewById(R.id.group_leaderboard);
		mLeaderboardTitleTextView = contentContainer.findViewById(R.id.text_leaderboard_title);
		mLeaderboardRankingsContainer = contentContainer.findViewById(R.id.container_rankings);

		// Each text change runs onAffiliateChanged, including changes made by setText in code. The
		// later explicit hiding of the apply button relies on this.
		mAffiliateEditText.addTextChangedListener(new TextWatcherAdapter()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				onAffiliateChanged();
			}
		});
		// Lets the keyboard's Done action apply or cancel, as handled in onAffiliateEditAction.
		mAffiliateEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				return onAffiliateEditAction(actionId);
			}
		});

		// One listener serves all clickable views and dispatches on the view ID; an ID not listed
		// does nothing.
		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.button_edit_affiliate:
						onEditAffiliateButtonPressed();
						break;
					case R.id.button_remove_affiliate:
						onRemoveAffiliateButtonPressed();
						break;
					case R.id.button_cancel_affiliate:
						onCancelAffiliateButtonPressed();
						break;
					case R.id.button_apply_affiliate:
						onApplyAffiliateButtonPressed();
						break;
					case R.id.button_become_promoter:
						onBecomePromoterButtonPressed();
						break;
					case R.id.text_url:
						onPromoterUrlTextPressed();
						break;
					case R.id.button_promote:
						onPromoteButtonPressed();
						break;
				}
			}
		};
		mEditAffiliateButton.setOnClickListener(onClickListener);
		mRemoveAffiliateButton.setOnClickListener(onClickListener);
		mCancelAffiliateButton.setOnClickListener(onClickListener);
		mApplyAffiliateButton.setOnClickListener(onClickListener);
		mBecomePromoterButton.setOnClickListener(onClickListener);
		// The URL text is clickable so that tapping it copies the link.
		mUrlTextView.setOnClickListener(onClickListener);
		mPromoteButton.setOnClickListener(onClickListener);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Runs here rather than in onCreate because setup needs getView(); with no cached status
		// it hides the whole view.
		setup(mPromoterStatus);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Status is fetched on every resume, so the screen refreshes after returning from the
		// activities this fragment launches.
		loadPromoterStatus();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stores the status so onCreate can restore it without reading the cache again.
		outState.putParcelable(EXTRA_PROMOTER_STATUS, mPromoterStatus);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the promoter-details request is handled here. A RESULT_OK reloads the status so the
		// new promoter sections appear, and any other result leaves the screen as it was.
		if (requestCode == REQUEST_CODE_UPDATE_PROMOTER_DETAILS)
		{
			if (resultCode == Activity.RESULT_OK)
				loadPromoterStatus();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The listener is held by a plain reference, and a null value turns removal notifications off.
	 */
	public void setListener(Listener listener)
	{
		mListener = listener;

		return;
	}

	@Override
	public Loader onCreateLoader(int loaderId, Bundle args)
	{
		// Maps each loader ID to its loader. The update loader needs the args bundle built by
		// updateUserAffiliate to read its params.
		Loader loader = null;
		if (loaderId == CBGetPromoterStatusLoader.LOADER_ID)
		{
			loader = new CBGetPromoterStatusLoader(getActivity());
		}
		else if (loaderId == CBUpdateUserAffiliateLoader.LOADER_ID)
		{
			CBUpdateUserAffiliateParams params = args.getParcelable(EXTRA_UPDATE_USER_AFFILIATE_PARAMS);
			loader = new CBUpdateUserAffiliateLoader(getActivity(), params);
		}
		else if (loaderId == CBClearUserAffiliateLoader.LOADER_ID)
		{
			loader = new CBClearUserAffiliateLoader(getActivity());
		}
		else
		{
			loader = super.onCreateLoader(loaderId, args);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object resultItem)
	{
		final int loaderId = loader.getId();
		// Destroying the finished loader means the next initLoader with the same ID builds a new
		// loader and sends a new request, instead of delivering this result again.
		getLoaderManager().destroyLoader(loaderId);
		if (loaderId == CBGetPromoterStatusLoader.LOADER_ID)
		{
			// The unchecked casts depend on each loader ID producing the result type given in
			// onCreateLoader.
			CBApiLoadResult<PromoterStatus> loadResult = (CBApiLoadResult<PromoterStatus>) resultItem;
			onLoadPromoterStatusFinished(loadResult);
		}
		else if (loaderId == CBUpdateUserAffiliateLoader.LOADER_ID)
		{
			CBApiLoadResult<UpdateAffiliateResult> loadResult = (CBApiLoadResult<UpdateAffiliateResult>) resultItem;
			onUpdateUserAffiliateFinished(loadResult);
		}
		else if (loaderId == CBClearUserAffiliateLoader.LOADER_ID)
		{
			CBApiLoadResult<Void> loadResult = (CBApiLoadResult<Void>) resultItem;
			onRemoveUserAffiliateFinished(loadResult);
		}
		else
		{
			super.onLoadFinished(loader, resultItem);
		}

		return;
	}

	/**
	 * Typing after a failed apply clears the error text, the error icon and the red divider. Only
	 * an empty field hides the apply button, so typing "a" shows it and deleting it hides it
	 * again.
	 */
	private void onAffiliateChanged()
	{
		if (mAffiliateEditText.hasError())
		{
			mAffiliateEditText.setError(null);
			mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			View dividerAffiliate = getView().findViewById(R.id.divider_affiliate);
			dividerAffiliate.setBackgroundColor(CBColors.DIVIDER);
		}

		boolean hasEmail = mAffiliateEditText.length() != 0;
		mApplyAffiliateButton.setVisibility(hasEmail ? View.VISIBLE : View.GONE);

		return;
	}

	/**
	 * Done with text applies the code. Done on an empty field while in edit mode goes through
	 * performClick, so the cancel event is logged as with a tap.
	 */
	private boolean onAffiliateEditAction(int actionId)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			if (mAffiliateEditText.length() > 0)
				onApplyAffiliateButtonPressed();
			else if (mCancelAffiliateButton.getVisibility() == View.VISIBLE)
				mCancelAffiliateButton.performClick();
		}

		// Returns false, so the editor action is never reported as consumed.
		return false;
	}

	/**
	 * Switches to edit mode: the field is cleared and enabled as one line, and only cancel is
	 * shown. The apply button comes back through the text watcher once text is typed.
	 */
	private void onEditAffiliateButtonPressed()
	{
		CBLogger logger = CBLogger.getInstance();
		CBEvent event = new CBEvent(EventType.EDIT_PARTNER_ID).setUnstructuredData(new CBUnstructuredEventData()
				.put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_SCREEN)
				.put(EVENT_PROPERTY_METHOD_LOCATION, EVENT_PROPERTY_VALUE_MY_PROMOTIONS)
				.setPrimaryDataKey(EVENT_PROPERTY_METHOD));
		logger.log(event);

		// The KPartnerID label also acts as the edit-mode marker that
		// onApplyAffiliateButtonPressed compares against.
		mAffiliateTextView.setText(R.string.KPartnerID);
		mAffiliateEditText.setEnabled(true);
		mAffiliateEditText.setText(null);
		mAffiliateEditText.setSingleLine(true);
		mAffiliateEditText.setMaxLines(1);
		mAffiliateEditText.setLines(1);
		mEditAffiliateButton.setVisibility(View.GONE);
		mRemoveAffiliateButton.setVisibility(View.GONE);
		mApplyAffiliateButton.setVisibility(View.GONE);
		mCancelAffiliateButton.setVisibility(View.VISIBLE);

		// Focus comes before showKeyboard so the keyboard opens for this field.
		mAffiliateEditText.requestFocus();
		showKeyboard(mAffiliateEditText, 0);

		return;
	}

	/**
	 * Logs the event, then asks for confirmation; the request itself is sent only if the user taps
	 * Yes.
	 */
	private void onRemoveAffiliateButtonPressed()
	{
		CBLogger logger = CBLogger.getInstance();
		CBEvent event = new CBEvent(EventType.DELETE_PARTNER_ID).setUnstructuredData(new CBUnstructuredEventData()
				.put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_SCREEN)
				.put(EVENT_PROPERTY_METHOD_LOCATION, EVENT_PROPERTY_VALUE_MY_PROMOTIONS)
				.setPrimaryDataKey(EVENT_PROPERTY_METHOD));
		logger.log(event);

		removeUserAffiliate(true);

		return;
	}

	/**
	 * Returns to display mode and shows the affiliate name from mPromoterStatus again, the same
	 * source setup uses.
	 */
	private void onCancelAffiliateButtonPressed()
	{
		CBLogger logger = CBLogger.getInstance();
		CBEvent event = new CBEvent(EventType.CANCEL_EDIT_PARTNER_ID).setUnstructuredData(new CBUnstructuredEventData()
				.put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_SCREEN)
				.put(EVENT_PROPERTY_METHOD_LOCATION, EVENT_PROPERTY_VALUE_MY_PROMOTIONS)
				.setPrimaryDataKey(EVENT_PROPERTY_METHOD));
		logger.log(event);

		hideKeyboard(mAffiliateEditText, 0);

		mAffiliateTextView.setText(R.string.KPartner);
		// setText fires the text watcher, which can make the apply button visible. The apply
		// button is therefore hidden after this line, and that order must be kept.
		mAffiliateEditText.setText(mPromoterStatus.getAffiliate().getName());
		mAffiliateEditText.setEnabled(false);
		mAffiliateEditText.setSingleLine(false);
		mAffiliateEditText.setMaxLines(2);
		mAffiliateEditText.setLines(2);
		mAffiliateEditText.setError(null);
		mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
		View dividerAffiliate = getView().findViewById(R.id.divider_affiliate);
		dividerAffiliate.setBackgroundColor(CBColors.DIVIDER);
		mEditAffiliateButton.setVisibility(View.VISIBLE);
		mRemoveAffiliateButton.setVisibility(View.VISIBLE);
		mCancelAffiliateButton.setVisibility(View.GONE);
		mApplyAffiliateButton.setVisibility(View.GONE);

		return;
	}

	/**
	 * Clears any error marking, then applies the code if the field is enabled; a disabled field
	 * gives a null code.
	 */
	private void onApplyAffiliateButtonPressed()
	{
		hideKeyboard(mApplyAffiliateButton, 0);
		mAffiliateEditText.setError(null);
		mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
		View dividerAffiliate = getView().findViewById(R.id.divider_affiliate);
		dividerAffiliate.setBackgroundColor(CBColors.DIVIDER);
		String affiliateCode = mAffiliateEditText.isEnabled() ? mAffiliateEditText.getText().toString() : null;

		String defaultText = getString(R.string.KPartnerID);
		String currentText = mAffiliateTextView.getText().toString();
		// Returns early only for an empty code outside edit mode. In display mode the code is null
		// and the label is KPartner, so nothing is sent. In edit mode with an empty field the
		// label matches KPartnerID, so an empty code goes on to updateUserAffiliate.
		if (StringUtil.length(affiliateCode) == 0 && SafeComparator.STRING.compare(defaultText, currentText) != 0)
			return;

		CBLogger logger = CBLogger.getInstance();
		CBEvent event = new CBEvent(EventType.SET_PARTNER_ID).setUnstructuredData(new CBUnstructuredEventData()
				.put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_SCREEN)
				.put(EVENT_PROPERTY_METHOD_LOCATION, EVENT_PROPERTY_VALUE_MY_PROMOTIONS)
				.setPrimaryDataKey(EVENT_PROPERTY_METHOD));
		logger.log(event);

		updateUserAffiliate(affiliateCode);

		return;
	}

	/**
	 * Opens the promoter details screen for a result; onActivityResult reloads the status when it
	 * returns RESULT_OK.
	 */
	private void onBecomePromoterButtonPressed()
	{
		CBLogger logger = CBLogger.getInstance();
		CBEvent event = new CBEvent(EventType.MY_PROMOTIONS_TAP_BECOME_PROMOTER);
		logger.log(event);

		Context context = getActivity();
		Intent intent = new Intent(context, CBUpdatePromoterDetailsActivity.class);
		startActivityForResult(intent, REQUEST_CODE_UPDATE_PROMOTER_DETAILS);

		return;
	}

	private void onPromoterUrlTextPressed()
	{
		Context context = getActivity();
		// Copies the displayed URL as plain text with no clip label.
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(null, mUrlTextView.getText());
		clipboardManager.setPrimaryClip(clip);

		Vibrator vibrator = (Vibrator) CBApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null && vibrator.hasVibrator())
		{
			// In this pattern the first value is the delay and the second the on time: no delay,
			// then 20 ms of vibration, and the index -1 means it does not repeat.
			long[] pattern = { 0L, 20L };
			vibrator.vibrate(pattern, -1);
		}

		Toast toast = Toast.makeText(context, getString(R.string.KCopiedToClipboard), Toast.LENGTH_SHORT);
		toast.show();

		return;
	}

	/**
	 * Builds a text/plain ACTION_SEND intent whose text is the promote message followed by a
	 * space. ShareDialogFragment then lets the user pick a target.
	 */
	private void onPromoteButtonPressed()
	{
		CBLogger logger = CBLogger.getInstance();
		CBEvent event = new CBEvent(EventType.MY_PROMOTIONS_TAP_PROMOTE);
		logger.log(event);

		final PromoterStatus.PromoteData promoteData = mPromoterStatus == null ? null : mPromoterStatus.getPromoteData();
		final String promoteMessage = promoteData == null ? null : promoteData.getMessage();

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, promoteMessage + " ");
		shareIntent.setType("text/plain");

		ShareDialogFragment shareDialog = new ShareDialogFragment();
		shareDialog.setShareIntent(shareIntent);
		shareDialog.setOnShareListener(new ShareDialogFragment.OnShareListener()
		{
			@Override
			public void onShareTargetSelected(ShareDialogFragment.CBShareTarget shareTarget)
			{
				onPromoteTargetSelected(shareIntent, shareTarget);
			}
		});
		shareDialog.show(getFragmentManager(), null);

		return;
	}

	/**
	 * Acts only when the target has both a package and an activity name. It launches that exact
	 * component in a new task, then reports the package name as the channel.
	 */
	private void onPromoteTargetSelected(final Intent shareIntent, ShareDialogFragment.CBShareTarget shareTarget)
	{
		final String packageName = shareTarget.getPackageName();
		final String activityName = shareTarget.getActivityName();

		if (StringUtil.length(packageName) > 0 && StringUtil.length(activityName) > 0)
		{
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.setComponent(new ComponentName(packageName, activityName));

			try
			{
				// While CBApplication.IS_TESTING is set, the share activity is not started, but
				// the channel is still reported.
				if (!CBApplication.IS_TESTING)
					startActivity(shareIntent);
			}
			catch (ActivityNotFoundException e)
			{
				// A missing target activity is only logged, and the channel report below still
				// runs.
				Log.e(LOG_TAG, e.getMessage(), e);
			}

			// Report the chosen share channel in the background
			CBAsyncTask<Void, Void, Void> postPromoteChannelTask = new CBAsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					// The channel sent to the server is the target's package name.
					PostPromoteChannelParams postPromoteChannelParams = new PostPromoteChannelParams();
					postPromoteChannelParams.setChannel(packageName);

					try
					{
						CBApiManager apiManager = CBApiManager.getInstance();
						apiManager.postPromoteChannel(postPromoteChannelParams);
					}
					catch (Throwable e)
					{
						// Failures of the report are logged and do not reach the user.
						Log.e(CBBaseFragment.LOG_TAG, e.getMessage(), e);
					}

					return null;
				}
			};

			postPromoteChannelTask.execute();
		}

		return;
	}

	/**
	 * Renders a status into the views and returns at once if the view is gone. A null status hides
	 * the whole root view; otherwise each section is shown or hidden by whether its part is null.
	 */
	private void setup(PromoterStatus promoterStatus)
	{
		View view = getView();
		if (view == null)
			return;

		if (promoterStatus == null)
		{
			getView().setVisibility(View.GONE);

			return;
		}

		view.setVisibility(View.VISIBLE);
		// One US-dollar formatter serves both statistics and the leaderboard, and each section
		// sets its own fraction digits before formatting.
		NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.US);

		Affiliate affiliate = promoterStatus.getAffiliate();
		if (affiliate == null)
		{
			mAffiliateGroup.setVisibility(View.GONE);
		}
		else
		{
			mAffiliateGroup.setVisibility(View.VISIBLE);
			mAffiliateTextView.setText(R.string.KPartner);
			mAffiliateEditText.setEnabled(false);
			mAffiliateEditText.setText(affiliate.getName());
			mAffiliateEditText.setError(null);
			mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			View dividerAffiliate = getView().findViewById(R.id.divider_affiliate);
			dividerAffiliate.setBackgroundColor(CBColors.DIVIDER);
			mAffiliateEditText.setSingleLine(false);
			mAffiliateEditText.setMaxLines(2);
			mAffiliateEditText.setLines(2);
			mEditAffiliateButton.setVisibility(View.VISIBLE);
			// The edit and remove buttons are enabled again here, since removeUserAffiliate
			// disables them and a later load may succeed.
			mEditAffiliateButton.setEnabled(true);
			mRemoveAffiliateButton.setVisibility(View.VISIBLE);
			mRemoveAffiliateButton.setEnabled(true);
			mCancelAffiliateButton.setVisibility(View.GONE);
			mApplyAffiliateButton.setVisibility(View.GONE);
		}

		Promoter promoter = promoterStatus.getPromoter();
		if (promoter == null)
		{
			mPromoterGroup.setVisibility(View.GONE);
		}
		else
		{
			mPromoterGroup.setVisibility(View.VISIBLE);
			mPromoterNameTextView.setText(promoter.getName());
		}

		PromoterStatus.BecomePromoterData becomePromoterData = promoterStatus.getBecomePromoterData();
		if (becomePromoterData == null)
		{
			mBecomePromoterGroup.setVisibility(View.GONE);
		}
		else
		{
			mBecomePromoterGroup.setVisibility(View.VISIBLE);
			mBecomePromoterButton.setText(becomePromoterData.getButtonLabel());
		}

		PromoterStatus.PromoteData promoteData = promoterStatus.getPromoteData();
		if (promoteData == null)
		{
			mPromoteGroup.setVisibility(View.GONE);
		}
		else
		{
			CBLocalizationManager localizationManager = CBLocalizationManager.getInstance();
			mPromoteGroup.setVisibility(View.VISIBLE);
			CBConfigsManager configsManager = CBConfigsManager.getInstance();
			// The link appears only when the configured root is non-empty and both an affiliate
			// and a promoter exist; otherwise the label and link are hidden.
			String shortUrlRoot = configsManager.getString("short_url_root");
			if (StringUtil.length(shortUrlRoot) > 0 && affiliate != null && promoter != null)
			{
				mUrlLabelTextView.setVisibility(View.VISIBLE);
				mUrlLabelTextView.setText(localizationManager.getString("become_promoter_url_title"));
				mUrlTextView.setVisibility(View.VISIBLE);
				// A slash is added only when the root lacks one. Root "r" with affiliate code "A"
				// and promoter code "P" gives "r/A/P", and root "r/" gives the same result.
				mUrlTextView.setText(shortUrlRoot + (shortUrlRoot.endsWith("/") ? "" : "/") + affiliate.getCode() + "/" + promoter.getCode());
			}
			else
			{
				mUrlLabelTextView.setVisibility(View.GONE);
				mUrlTextView.setVisibility(View.GONE);
			}

			mPromoteButton.setText(promoteData.getButtonLabel());
			// The instructions are parsed as HTML, so markup in them is rendered rather than shown
			// as text.
			mPromoteInstructionsTextView.setText(CompatUtils.Html.fromHtml(promoteData.getInstructions()));
		}

		PromoterStatistics statistics = promoterStatus.getStatistics();
		if (statistics == null)
		{
			mStatisticsGroup.setVisibility(View.GONE);
		}
		else
		{
			mStatisticsGroup.setVisibility(View.VISIBLE);
			mPromotionsLabelTextView.setText(statistics.getPromotionsSentLabel());
			mPromotionsValueTextView.setText(String.valueOf(statistics.getPromotionsSent()));
			// From zero to two fraction digits: 12.5 formats as "$12.5" and 10 as "$10".
			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setMaximumFractionDigits(2);
			mSalesLabelTextView.setText(statistics.getTotalSalesLabel());
			mSalesValueTextView.setText(numberFormat.format(statistics.getTotalSales()));
		}

		PromoterLeaderboard leaderboard = promoterStatus.getLeaderboard();
		if (leaderboard == null)
		{
			mLeaderboardGroup.setVisibility(View.GONE);
		}
		else
		{
			mLeaderboardGroup.setVisibility(View.VISIBLE);
			mLeaderboardTitleTextView.setText(leaderboard.getTitle());

			PromoterRanking[] rankings = leaderboard.getRankings();
			// The rankings array may be null, and ArrayUtil.length is used here to get its length.
			final int rankingsLength = ArrayUtil.length(rankings);
			if (rankingsLength == 0)
			{
				mLeaderboardRankingsContainer.setVisibility(View.GONE);
			}
			else
			{
				mLeaderboardRankingsContainer.setVisibility(View.VISIBLE);

				// Add row views until there is one for every ranking
				final int childCount = mLeaderboardRankingsContainer.getChildCount();
				// Only the missing rows are inflated. With 5 rankings and 3 existing rows, 2 are
				// added; with 5 rankings and 7 rows, none are added.
				final int nViewsToInflate = rankingsLength - childCount;
				if (nViewsToInflate > 0)
				{
					final Activity activity = getActivity();
					final LayoutInflater inflater = activity == null ? null : activity.getLayoutInflater();
					if (inflater != null)
					{
						for (int i = 0; i < nViewsToInflate; ++i)
							mLeaderboardRankingsContainer.addView(inflater.inflate(R.layout.view_list_item_promoter_ranking, mLeaderboardRankingsContainer, false));
					}
				}

				// Rankings always show two digits: 12.5 formats as "$12.50".
				numberFormat.setMinimumFractionDigits(2);
				numberFormat.setMaximumFractionDigits(2);
				for (int i = 0; i < rankingsLength; ++i)
				{
					View rankingView = mLeaderboardRankingsContainer.getChildAt(i);
					PromoterRanking ranking = rankings[i];
					// A null ranking hides its row instead of skipping it, so row i still matches
					// ranking i.
					if (ranking == null)
					{
						rankingView.setVisibility(View.GONE);
					}
					else
					{
						rankingView.setVisibility(View.VISIBLE);
						TextView positionTextView = rankingView.findViewById(R.id.text_position);
						positionTextView.setText(String.valueOf(ranking.getIndex()));
						TextView nameTextView = rankingView.findViewById(R.id.text_name);
						nameTextView.setText(ranking.getName());
						TextView amountTextView = rankingView.findViewById(R.id.text_value);
						amountTextView.setText(numberFormat.format(ranking.getAmount()));
					}
				}

				// Rows beyond the current rankings are hidden
				for (int i = rankingsLength; i < mLeaderboardRankingsContainer.getChildCount(); ++i)
					mLeaderboardRankingsContainer.getChildAt(i).setVisibility(View.GONE);
			}
		}

		return;
	}

	private void loadPromoterStatus()
	{
		// The progress ID is the loader class's hash code, so the finish handler hides exactly the
		// indicator shown here.
		final int loaderId = CBGetPromoterStatusLoader.LOADER_ID;
		final int progressId = CBGetPromoterStatusLoader.class.hashCode();

		showIndeterminateProgress(progressId);
		// These buttons stay disabled until onLoadPromoterStatusFinished enables them again,
		// whatever the result.
		mEditAffiliateButton.setEnabled(false);
		mCancelAffiliateButton.setEnabled(false);
		mApplyAffiliateButton.setEnabled(false);
		mBecomePromoterButton.setEnabled(false);
		mPromoteButton.setEnabled(false);

		// No args are needed; onLoadFinished destroys the loader, so each call here sends a new
		// request.
		getLoaderManager().initLoader(loaderId, null, this);

		return;
	}

	private void onLoadPromoterStatusFinished(CBApiLoadResult<PromoterStatus> loadResult)
	{
		final int progressId = CBGetPromoterStatusLoader.class.hashCode();
		hideIndeterminateProgress(progressId);
		mEditAffiliateButton.setEnabled(true);
		mCancelAffiliateButton.setEnabled(true);
		mApplyAffiliateButton.setEnabled(true);
		mBecomePromoterButton.setEnabled(true);
		mPromoteButton.setEnabled(true);

		// Only HTTP 200 counts as success. Any other code or a null response falls through to
		// error handling, and the shown status stays as it was.
		HttpResponse<PromoterStatus> response = loadResult.getResult();
		if (response != null && response.getCode() == 200)
		{
			onPromoterStatusLoaded(response.getObject());

			return;
		}

		String statusMessage = null;
		byte[] data = response != null ? response.getData() : null;
		// The error body is read as a JSON object with an errors array, and only the first error's
		// message is used.
		String dataString = data == null || data.length <= 0 ? null : new String(data);
		try
		{
			JSONObject dataObject = dataString != null ? new JSONObject(dataString) : null;
			ResponseError responseError = dataObject != null ? new ResponseError(dataObject) : null;
			ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
			statusMessage = errors == null || errors.length <= 0 ? null : errors[0].getMessage();
		}
		catch (Throwable e)
		{
			Log.e(LOG_TAG, e.getMessage(), e);
		}

		// The toast appears only while the fragment is added. With no parsed message, the generic
		// load error string is shown.
		if (isAdded())
		{
			statusMessage = statusMessage == null ? getString(R.string.KErrLoadingPromoterStatus) : statusMessage;
			Toast toast = Toast.makeText(getActivity(), statusMessage, Toast.LENGTH_LONG);
			toast.show();
		}

		return;
	}

	private void onPromoterStatusLoaded(PromoterStatus promoterStatus)
	{
		// Wraps the model in the parcelable CBPromoterStatus, which is saved in
		// onSaveInstanceState and cached. A null status is stored as null and hides the view.
		CBPromoterStatus cbPromoterStatus = promoterStatus == null ? null : new CBPromoterStatus(promoterStatus);
		mPromoterStatus = cbPromoterStatus;
		mPreferencesManager.setPromoterStatus(cbPromoterStatus);
		setup(mPromoterStatus);

		return;
	}

	/**
	 * Locks the field and hides cancel while the request runs. The code reaches the loader through
	 * a parcelable in the args bundle.
	 */
	private void updateUserAffiliate(String affiliateCode)
	{
		final int loaderId = CBUpdateUserAffiliateLoader.LOADER_ID;
		final int progressId = CBUpdateUserAffiliateLoader.class.hashCode();

		showIndeterminateProgress(progressId);
		mBecomePromoterButton.setEnabled(false);
		mPromoteButton.setEnabled(false);
		mAffiliateEditText.setEnabled(false);
		mCancelAffiliateButton.setVisibility(View.GONE);

		CBUpdateUserAffiliateParams params = new CBUpdateUserAffiliateParams();
		params.setAffiliateCode(affiliateCode);
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_UPDATE_USER_AFFILIATE_PARAMS, params);
		getLoaderManager().initLoader(loaderId, args, this);

		return;
	}

	/**
	 * On success the status is refreshed. On failure the field is unlocked, and server errors are
	 * shown inline or as toasts.
	 */
	private void onUpdateUserAffiliateFinished(CBApiLoadResult<UpdateAffiliateResult> loadResult)
	{
		final int progressId = CBUpdateUserAffiliateLoader.class.hashCode();
		hideIndeterminateProgress(progressId);
		mBecomePromoterButton.setEnabled(true);
		mPromoteButton.setEnabled(true);

		HttpResponse<UpdateAffiliateResult> response = loadResult.getResult();
		if (response != null && response.getCode() == 200)
		{
			onUserAffiliateUpdated(response.getObject());

			return;
		}

		mAffiliateEditText.setEnabled(true);
		// Cancel comes back only when there is typed text and an existing affiliate to return to.
		mCancelAffiliateButton.setVisibility(mAffiliateEditText.length() > 0 && mPromoterStatus != null && mPromoterStatus.getAffiliate() != null ? View.VISIBLE : View.GONE);
		byte[] data = response != null ? response.getData() : null;
		String dataString = data == null || data.length <= 0 ? null : new String(data);
		try
		{
			JSONObject dataObject = dataString != null ? new JSONObject(dataString) : null;
			ResponseError responseError = dataObject != null ? new ResponseError(dataObject) : null;
			ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
			if (ArrayUtil.length(errors) > 0)
			{
				for (ResponseError.Error error : errors)
				{
					String errorAttribute = error.getParam();
					String errorMessage = error.getMessage();
					// An error on the "affiliate_code" param marks the field inline with its
					// message, an icon and a red divider. Every other error shows its own toast,
					// so two such errors give two toasts.
					if (SafeComparator.STRING.compare(errorAttribute, "affiliate_code") == 0)
					{
						mAffiliateEditText.setError(errorMessage);
						mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
						View dividerAffiliate = getView().findViewById(R.id.divider_affiliate);
						dividerAffiliate.setBackgroundColor(CBColors.ERROR);
					}
					else
					{
						Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else
			{
				// An empty error list, or a body that cannot be read, shows the generic
				// apply-partner error.
				Toast toast = Toast.makeText(getActivity(), getString(R.string.KErrApplyingPartner), Toast.LENGTH_LONG);
				toast.show();
			}
		}
		catch (Throwable e)
		{
			Toast toast = Toast.makeText(getActivity(), getString(R.string.KErrApplyingPartner), Toast.LENGTH_LONG);
			toast.show();
			Log.e(LOG_TAG, e.getMessage(), e);
		}

		return;
	}

	/**
	 * Locks the field, opens a follow-up screen when the result grants trial days, then reloads
	 * the status so setup shows the new affiliate.
	 */
	private void onUserAffiliateUpdated(UpdateAffiliateResult updateAffiliateResult)
	{
		mAffiliateEditText.setEnabled(false);

		// Follow-up screens need the fragment to be added, a result, and a positive trial-day
		// count; zero trial days skips them.
		if (isAdded() && updateAffiliateResult != null && updateAffiliateResult.getTrialDays() > 0)
		{
			CBApiManager apiManager = CBApiManager.getInstance();
			AccountType accountType = apiManager.getUserSession().getUserDetails().getAccountType();

			CBUpdateAffiliateResult cbUpdateAffiliateResult = new CBUpdateAffiliateResult(updateAffiliateResult);

			// Users with a paid full-access account get the result screen, and any other account
			// type gets the trial-claim screen. Both receive the wrapped result under
			// "UPDATE_AFFILIATE_RESULT".
			if (accountType == AccountType.FULL_ACCESS_PAID)
			{
				Intent intent = new Intent(getActivity(), CBAffiliateUpdateResultActivity.class);
				intent.putExtra("UPDATE_AFFILIATE_RESULT", cbUpdateAffiliateResult);
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(getActivity(), CBAffiliateTrialClaimActivity.class);
				intent.putExtra("UPDATE_AFFILIATE_RESULT", cbUpdateAffiliateResult);
				startActivity(intent);
			}
		}

		loadPromoterStatus();

		return;
	}

	/**
	 * Does nothing when there is no current affiliate. With confirm set it only shows a Yes/No
	 * dialog, and Yes calls this method again without confirm to send the clear request.
	 */
	private void removeUserAffiliate(boolean confirm)
	{
		Affiliate affiliate = mPromoterStatus == null ? null : mPromoterStatus.getAffiliate();
		if (affiliate == null)
			return;

		if (confirm)
		{
			final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
			View.OnClickListener onClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Either button dismisses the dialog, and only the positive button goes on to
					// remove.
					alertDialogFragment.dismiss();
					if (v.getId() == R.id.button_positive)
						removeUserAffiliate(false);

					return;
				}
			};

			// The confirmation text comes from the affiliate itself.
			alertDialogFragment.setMessage(affiliate.getRemoveConfirmationMessage());
			alertDialogFragment.setPositiveButton(getString(R.string.KYes), onClickListener);
			alertDialogFragment.setNegativeButton(getString(R.string.KNo), onClickListener);
			alertDialogFragment.setCancelable(true);
			alertDialogFragment.show(getFragmentManager(), null);
		}
		else
		{
			final int loaderId = CBClearUserAffiliateLoader.LOADER_ID;
			final int progressId = CBClearUserAffiliateLoader.class.hashCode();

			// Edit and remove stay disabled until the result arrives, and they are enabled again
			// only on failure.
			showIndeterminateProgress(progressId);
			mBecomePromoterButton.setEnabled(false);
			mPromoteButton.setEnabled(false);
			mEditAffiliateButton.setEnabled(false);
			mRemoveAffiliateButton.setEnabled(false);

			getLoaderManager().initLoader(loaderId, null, this);
		}

		return;
	}

	/**
	 * On success only the listener is notified, and nothing here reloads the status or resets the
	 * affiliate views. On failure edit and remove are enabled again and an error message is shown.
	 */
	private void onRemoveUserAffiliateFinished(CBApiLoadResult<Void> loadResult)
	{
		final int progressId = CBClearUserAffiliateLoader.class.hashCode();
		hideIndeterminateProgress(progressId);
		mBecomePromoterButton.setEnabled(true);
		mPromoteButton.setEnabled(true);

		HttpResponse<Void> response = loadResult.getResult();
		if (response != null && response.getCode() == 200)
		{
			onUserAffiliateRemoved();

			return;
		}

		mEditAffiliateButton.setEnabled(true);
		mRemoveAffiliateButton.setEnabled(true);
		String statusMessage = null;
		byte[] data = response != null ? response.getData() : null;
		String dataString = data == null || data.length <= 0 ? null : new String(data);
		try
		{
			JSONObject dataObject = dataString != null ? new JSONObject(dataString) : null;
			ResponseError responseError = dataObject != null ? new ResponseError(dataObject) : null;
			ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
			statusMessage = errors == null || errors.length <= 0 ? null : errors[0].getMessage();
		}
		catch (Throwable e)
		{
			Log.e(LOG_TAG, e.getMessage(), e);
		}

		// Unlike the status load, which checks isAdded, this toast needs the fragment to be
		// visible. The fallback is the remove-partner error string.
		if (isVisible())
		{
			statusMessage = statusMessage == null ? getString(R.string.KErrRemovePartner) : statusMessage;
			Toast toast = Toast.makeText(getActivity(), statusMessage, Toast.LENGTH_LONG);
			toast.show();
		}

		return;
	}

	private void onUserAffiliateRemoved()
	{
		// Copies the field to a local before the null check, and does nothing when no listener is
		// set.
		Listener listener = mListener;
		if (listener != null)
			listener.onUserAffiliateRemoved();

		return;
	}
}
