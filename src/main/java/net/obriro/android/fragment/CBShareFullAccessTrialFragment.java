/*
 * Shows a sharing screen for giving trials: a header, a share button and three counts (trials
 * given, trials claimed, bonus days), all filled from one share status. On first creation the
 * status comes from the preferences manager and a view event is logged; after recreation it comes
 * from the saved instance state. Each resume starts a loader that fetches a fresh status for the
 * current coupon id. A 200 response is stored back in preferences, drawn by setup and passed to
 * the listener; any other result shows a toast. Tapping share opens a target dialog, launches the
 * chosen app directly and posts its package name to the API on a background task. A push aimed at
 * the share deep link triggers another load.
 */
package net.obriro.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.calrebex.android.event.Event;
import com.calrebex.android.util.SafeComparator;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetShareStatusLoader;
import net.obriro.android.api.model.CBShareStatus;
import net.obriro.android.api.params.CBGetShareStatusParams;
import net.obriro.android.concurrent.CBAsyncTask;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.event.CBPushEvent;
import net.obriro.android.fragment.dialog.ShareDialogFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.ShareStatus;
import net.obriro.sdk.requests.params.PostShareChannelParams;

import org.json.JSONObject;

public final class CBShareFullAccessTrialFragment extends CBShareFragment {

	// -------------------------------------------------------------------------------------------
	// Private Class Members
	// -------------------------------------------------------------------------------------------

	private static final int LOADER_ID_GET_SHARE_STATUS = CBGetShareStatusLoader.LOADER_ID;

	/**
	 * Key under which the coupon id is attached to logged view and tap events.
	 */
	private static final String EVENT_PROPERTY_COUPON_ID = "coupon_id";

	/**
	 * Bundle key that keeps mShareStatus across recreation; onCreate reads it back only when
	 * savedInstanceState is non-null.
	 */
	private static final String EXTRA_SHARE_STATUS = "SHARE_STATUS";
	/**
	 * Key that carries the request params from loadShareStatus to onCreateLoader through the
	 * loader args bundle.
	 */
	private static final String EXTRA_GET_SHARE_STATUS_PARAMS = "GET_SHARE_STATUS_PARAMS";

	/**
	 * Argument key read by setData; when absent, mCouponId stays null, events carry no coupon data
	 * and requests send a null coupon id.
	 */
	public static final String EXTRA_COUPON_ID = "COUPON_ID";

	/**
	 * Only push events are routed to onEvent. The unchecked cast is needed because Java cannot
	 * create an array of a generic type directly.
	 */
	private static final Class<? extends Event>[] EVENTS = (Class<? extends Event>[]) new Class<?>[] { CBPushEvent.class };

	// -------------------------------------------------------------------------------------------
	// Private Members
	// -------------------------------------------------------------------------------------------

	private final CBPreferencesManager mPreferencesManager = CBPreferencesManager.getInstance();

	private String mCouponId = null;

	/**
	 * Last known status. While it is null, setup hides the whole view and the share button does
	 * nothing.
	 */
	private CBShareStatus mShareStatus = null;

	/**
	 * Receives the status each time onShareStatusLoaded runs, which includes the replay of a
	 * cached status in onActivityCreated, not only network loads.
	 */
	private Listener mListener = null;

	// -------------------------------------------------------------------------------------------
	// Public Methods
	// -------------------------------------------------------------------------------------------

	@Override
	public void setData(Bundle arguments) {
		// Arguments must be non-null here because getString is called on the bundle directly.
		super.setData(arguments);

		// EXTRA_COUPON_ID
		mCouponId = arguments.getString(EXTRA_COUPON_ID);
	}

	// -------------------------------------------------------------------------------------------
	// Overridden Methods
	// -------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check for existing state
		//
		if (savedInstanceState == null) {
			// Restore any persisted data
			//
			mShareStatus = mPreferencesManager.getShareStatus();

			// Log event
			//
			CBEvent event = new CBEvent(EventType.VIEW_GIVE_A_TRIAL);
			// Coupon data is attached only when the id is non-empty, so an event for a plain share
			// has no unstructured data.
			if (StringUtil.length(mCouponId) > 0) {
				CBUnstructuredEventData data = new CBUnstructuredEventData();
				data.put(EVENT_PROPERTY_COUPON_ID, mCouponId);
				event.setUnstructuredData(data);
			}
			// Logged only on a fresh create, so a rotation that restores state does not count a
			// second view.
			CBLogger.getInstance().log(event);
		} else {
			// Recall activity state
			//
			mShareStatus = savedInstanceState.getParcelable(EXTRA_SHARE_STATUS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the view
		//
		View view = inflater.inflate(R.layout.fragment_share_full_access_trial, container, false);

		// Listeners
		//
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				if (id == R.id.button_share) {
					onButtonSharePressed();
				}
			}
		};
		// Only the share button is wired, so the id check in onClick always matches. Other
		// clickable views would need their own branch.
		view.findViewById(R.id.button_share).setOnClickListener(onClickListener);

		// Return the view
		//
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Setup view
		//
		if (mShareStatus != null) {
			// A cached or restored status is drawn at once (and sent to the listener), so the
			// screen is not blank while the reload from onResume runs. Without one, setup hides
			// the view until that load finishes.
			onShareStatusLoaded(mShareStatus);
		} else {
			setup();
		}
	}

	@Override
	public void onResume() {
		// Reloads on every resume, so returning from the chosen share app refreshes the counts.
		super.onResume();

		// Kick off load
		//
		loadShareStatus();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save state
		//
		outState.putParcelable(EXTRA_SHARE_STATUS, mShareStatus);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// The args bundle must contain the params put by loadShareStatus. Other ids fall through
		// to the base class.
		if (id == LOADER_ID_GET_SHARE_STATUS) {
			// Bundle to params
			//
			CBGetShareStatusParams params = args.getParcelable(EXTRA_GET_SHARE_STATUS_PARAMS);

			// Run loader for api results
			//
			return new CBGetShareStatusLoader(getActivity(), params);
		}
		return super.onCreateLoader(id, args);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		final int id = loader.getId();
		// The loader is destroyed before its result is handled. The next initLoader in
		// loadShareStatus then builds a new loader and fetches again, instead of redelivering this
		// cached result.
		getLoaderManager().destroyLoader(id);
		if (id == LOADER_ID_GET_SHARE_STATUS) {
			// Handle load result
			//
			onLoadShareStatusFinished((CBApiLoadResult<ShareStatus>) data);
		} else {
			super.onLoadFinished(loader, data);
		}
	}

	@Override
	protected Class<? extends Event>[] getHandledEvents() {
		return EVENTS;
	}

	@Override
	public void onEvent(Event event) {
		if (event instanceof CBPushEvent) {
			// Handle push received event
			//
			onPushEvent((CBPushEvent) event);
		} else {
			super.onEvent(event);
		}
	}

	// -------------------------------------------------------------------------------------------
	// Private Methods
	// -------------------------------------------------------------------------------------------

	private void onPushEvent(final CBPushEvent event) {
		// Ensure main thread
		//
		if (Thread.currentThread().getId() != getMainHandler().getLooper().getThread().getId()) {
			// Push events may arrive on any thread. The call is reposted to the main handler
			// because it goes on to use the loader manager and the view, and the return stops the
			// off-thread pass.
			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					onPushEvent(event);
				}
			});
			return;
		}

		// Parse values
		//
		Intent intent = event.pushIntent;
		// A null intent, or missing or empty extras, ends the handler without a reload.
		Bundle extras = (intent != null ? intent.getExtras() : null);
		if (extras != null && !extras.isEmpty()) {
			// Extract match values
			//
			String source = extras.getString("source");

			// Handle source
			//
			if (SafeComparator.STRING.compare(source, "obriro") == 0) {
				// Extract value
				//
				String target = extras.getString("target");

				// Is it us?
				//
				String link = String.format("%1$s://%2$s", CBDeepLink.APPLICATION_SCHEME, CBDeepLink.Host.SHARE.name);
				// A reload happens only when source equals the fixed source string and target
				// equals the scheme and share-host link built above, character for character.
				if (SafeComparator.STRING.compare(target, link) == 0) {
					// Raise the status and refresh view
					//
					loadShareStatus();
				}
			}
		}
	}

	private void onButtonSharePressed() {
		// Ensure we have share status
		//
		ShareStatus.ShareLabels labels = (mShareStatus != null ? mShareStatus.getShareLabels() : null);
		// No labels means no status has loaded yet, or the server sent none. The tap is then
		// ignored and no tap event is logged.
		if (labels == null) {
			return;
		}

		// Log event
		//
		CBEvent event = new CBEvent(EventType.TAP_GIVE_A_TRIAL);
		if (StringUtil.length(mCouponId) > 0) {
			CBUnstructuredEventData data = new CBUnstructuredEventData();
			data.put(EVENT_PROPERTY_COUPON_ID, mCouponId);
			event.setUnstructuredData(data);
		}
		CBLogger.getInstance().log(event);

		// Prepare message
		//
		String subject = labels.getShareSubject();
		String message = labels.getShareMessage();

		// Share intent
		//
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// A trailing space is appended, so a message "Try it" is sent as "Try it ".
		shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%1$s ", message));
		shareIntent.setType("text/plain");

		// Show share dialog
		//
		ShareDialogFragment shareDialog = new ShareDialogFragment();
		shareDialog.setShareIntent(shareIntent);
		// The dialog only reports the picked target. The launch happens in onShareTargetSelected,
		// which mutates this same intent instance.
		shareDialog.setOnShareListener(new ShareDialogFragment.OnShareListener() {
			@Override
			public void onShareTargetSelected(ShareDialogFragment.CBShareTarget target) {
				CBShareFullAccessTrialFragment.this.onShareTargetSelected(shareIntent, target);
			}
		});
		shareDialog.show(getFragmentManager(), null);
	}

	private void onShareTargetSelected(Intent shareIntent, ShareDialogFragment.CBShareTarget target) {
		// Extract selected target
		//
		final String packageName = target.getPackageName();
		final String activityName = target.getActivityName();
		// Both names are required. If either is empty, nothing is launched and nothing is posted.
		if (StringUtil.length(packageName) > 0 && StringUtil.length(activityName) > 0) {
			// Prepare intent
			//
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.setComponent(new ComponentName(packageName, activityName));
			try {
				// Start activity
				//
				if (!CBApplication.IS_TESTING) {
					startActivity(shareIntent);
				}
			} catch (ActivityNotFoundException anfex) {
				// A missing target activity is only logged. The channel post still follows.
				Log.e(LOG_TAG, anfex.getMessage(), anfex);
			}

			// Post
			//
			new CBAsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... nothing) {
					// Runs off the main thread; the channel recorded is the target's package name.
					// Any failure is logged and swallowed, so the user never sees it.
					PostShareChannelParams postShareChannelParams = new PostShareChannelParams();
					postShareChannelParams.setChannel(packageName);
					postShareChannelParams.setCouponId(mCouponId);
					try {
						CBApiManager.getInstance().postShareChannel(postShareChannelParams);
					} catch (Throwable t) {
						Log.e(CBBaseFragment.LOG_TAG, t.getMessage(), t);
					}
					return null;
				}
			}.execute();
		}
	}

	/**
	 * The spinner key is the loader class hashCode, and onLoadShareStatusFinished hides it with
	 * the same key. Both must stay in step or the spinner stays up.
	 */
	private void loadShareStatus() {
		// Show indeterminate spinner until refreshed
		//
		showIndeterminateProgress(CBGetShareStatusLoader.class.hashCode());

		// Params
		//
		CBGetShareStatusParams params = new CBGetShareStatusParams();
		params.setCouponId(mCouponId);

		// Bundle for loader
		//
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_GET_SHARE_STATUS_PARAMS, params);

		// Refresh content
		//
		getLoaderManager().initLoader(LOADER_ID_GET_SHARE_STATUS, args, this);
	}

	private void onLoadShareStatusFinished(CBApiLoadResult<ShareStatus> result) {
		// Hide progress on the same thread
		//
		hideIndeterminateProgress(CBGetShareStatusLoader.class.hashCode());

		// Extract response
		//
		HttpResponse<ShareStatus> response = result.getResult();
		// Only HTTP 200 counts as success. A null response or any other code takes the error
		// branch.
		if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
			// Forward to common handler
			//
			onShareStatusLoaded(response.getObject());
		} else {
			// Extract error data
			//
			String message = null;
			byte[] data = (response != null ? response.getData() : null);
			// An empty body is normalised to null, so parsing is skipped and the default message
			// is used.
			data = ((data != null && data.length > 0) ? data : null);
			if (data != null) {
				// Deserialize
				//
				try {
					// Bytes are decoded with the platform default charset. Invalid JSON or an
					// unexpected shape is caught and logged, and the default message is used.
					String json = (data != null ? new String(data) : null);
					JSONObject jobj = (json != null ? new JSONObject(json) : null);
					ResponseError error = (jobj != null ? new ResponseError(jobj) : null);
					ResponseError.Error[] errors = (error != null ? error.getErrors() : null);
					if (errors != null && errors.length > 0) {
						// Only the first server error is shown, even when several are returned.
						message = errors[0].getMessage();
					}
				} catch (Throwable t) {
					Log.e(LOG_TAG, t.getMessage(), t);
				}
			}

			// Notify with error
			//
			message = (message != null ? message : getString(R.string.KErrClaimShare));
			// The fallback string is used whenever no server message was extracted, for example on
			// a 500 with an empty body.
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A plain ShareStatus is wrapped in CBShareStatus, the type stored by putParcelable in
	 * onSaveInstanceState and by the preferences manager. The listener gets the original argument,
	 * not the wrapped copy.
	 */
	private void onShareStatusLoaded(ShareStatus shareStatus) {
		// Rebuild as the extended type
		//
		mShareStatus = (shareStatus instanceof CBShareStatus ? (CBShareStatus) shareStatus : new CBShareStatus(shareStatus));

		// Store response
		//
		mPreferencesManager.setShareStatus(mShareStatus);

		// Refresh view
		//
		setup();

		// Notify listener
		//
		if (mListener != null) {
			mListener.onShareStatusLoaded(shareStatus);
		}
	}

	/**
	 * Returns early when the view does not exist yet. onActivityCreated calls setup again once it
	 * does.
	 */
	private void setup() {
		// Ensure view is created
		//
		final View view = getView();
		if (view == null) {
			return;
		}

		// Data prepared?
		//
		if (mShareStatus == null) {
			view.setVisibility(View.GONE);
		} else {
			// Get root container
			//
			view.setVisibility(View.VISIBLE);
			ViewGroup statusContainer = (ViewGroup) view.findViewById(R.id.container_status);

			// Values
			//
			ShareStatus.ShareLabels labels = mShareStatus.getShareLabels();
			// Missing labels leave the layout's default texts in place, but the three numbers
			// below are still updated.
			if (labels != null) {
				// Static labels
				//
				((TextView) view.findViewById(R.id.text_header)).setText(labels.getHeader());
				((Button) view.findViewById(R.id.button_share)).setText(labels.getGiveTrialButton());
				((TextView) view.findViewById(R.id.text_share_options)).setText(labels.getShareOptions());

				// Trial labels
				//
				((TextView) statusContainer.findViewById(R.id.text_trials_given_label)).setText(labels.getTrialsGiven());
				((TextView) statusContainer.findViewById(R.id.text_trials_claimed_label)).setText(labels.getTrialsClaimed());
				((TextView) statusContainer.findViewById(R.id.text_bonus_days_label)).setText(labels.getBonusDays());
			}

			// Update numbers
			//
			((TextView) statusContainer.findViewById(R.id.text_trials_given_value)).setText(String.valueOf(mShareStatus.getPostsCount()));
			((TextView) statusContainer.findViewById(R.id.text_trials_claimed_value)).setText(String.valueOf(mShareStatus.getClaimsCount()));
			((TextView) statusContainer.findViewById(R.id.text_bonus_days_value)).setText(String.valueOf(mShareStatus.getBonusDaysCount()));
		}
	}

	// -------------------------------------------------------------------------------------------
	// Public Methods
	// -------------------------------------------------------------------------------------------

	public void setListener(Listener listener) {
		// The listener is kept until replaced; passing null stops notifications.
		mListener = listener;
	}

	// -------------------------------------------------------------------------------------------
	// Interfaces
	// -------------------------------------------------------------------------------------------

	public interface Listener {
		/**
		 * Called after the status is stored and the view refreshed, both for cached and freshly
		 * loaded statuses.
		 */
		public void onShareStatusLoaded(ShareStatus shareStatus);
	}
}
