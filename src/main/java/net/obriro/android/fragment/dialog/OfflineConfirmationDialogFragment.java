/*
 * Asks the user to confirm switching the app to an offline networking mode, with the message
 * chosen by a Reason. Both buttons log an offline-status event holding the "cdn reachable" and
 * "user initiated" values derived from the reason plus the choice made; "Go Offline" then
 * dismisses and sets the application networking mode that matches the reason. With auto-dismiss
 * on, the dialog closes once NetworkManager reports a connection: onResume checks right away and
 * otherwise listens until onPause. The reason, as an ordinal, and the auto-dismiss flag are saved
 * across recreation.
 */
package net.obriro.android.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calrebex.android.network.NetworkManager;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.sdk.model.EventType;

/**
 * Confirmation dialog on going offline.
 */
public final class OfflineConfirmationDialogFragment extends AlertDialogFragment {

	private static final String EXTRA_REASON = "REASON";
	private static final String EXTRA_AUTO_DISMISS = "AUTO_DISMISS";

	private static final String EVENT_PROPERTY_CDN_REACHABLE = "cdn reachable";
	private static final String EVENT_PROPERTY_USER_INITIATED = "user initiated";
	private static final String EVENT_PROPERTY_USER_ACTION = "user action";
	private static final String EVENT_PROPERTY_VALUE_CANCEL = "Cancel";
	private static final String EVENT_PROPERTY_VALUE_GO_OFFLINE = "Go Offline";
	
	/**
	 * Each reason carries the message string resource that setReason shows; its ordinal is what
	 * gets saved, so saved states depend on the constant order.
	 */
	public enum Reason {
		USER_REQUEST(R.string.KConfirmOffline),
		NOT_CONNECTED(R.string.KGoOfflineMessageNotConnected),
		API_ERROR(R.string.KGoOfflineMessageApiError),
		;
		
		private Reason(int messageResourceId) {
			this.messageResourceId = messageResourceId;
		}
		
		private final int messageResourceId;
	}


	private Reason mReason;
	private NetworkManager mNetworkManager;
	private NetworkManager.NetworkListener mNetworkListener;
	private boolean mAutoDismiss;

	/**
	 * Defaults are set with the application context because no fragment context exists yet; the
	 * default message is the not-connected text while mReason stays null.
	 */
	public OfflineConfirmationDialogFragment() {
		final Context context = CBApplication.getInstance();

		setTitle(context.getString(R.string.KOffline));
		setMessage(context.getString(R.string.KGoOfflineMessageNotConnected));
		setNeutralButton(context.getString(R.string.KCancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNeutralButtonPressed();
			}
		});
		setPositiveButton(context.getString(R.string.KGoOffline), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPositiveButtonPressed();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mNetworkManager = NetworkManager.getInstance();
		// Any network event that leaves the device unconnected is ignored.
		mNetworkListener = new NetworkManager.NetworkListener() {
			@Override
			public void onNetworkEvent(Intent intent) {
				if (mNetworkManager.isConnected()) {
					dismiss();
				}
			}
		};
		
		if (savedInstanceState != null) {
			final int reasonOrdinal = savedInstanceState.getInt(EXTRA_REASON, Integer.MIN_VALUE);
			// MIN_VALUE, written for a null reason, restores as null; other values index the enum
			// constants.
			mReason = (reasonOrdinal != Integer.MIN_VALUE) ? Reason.values()[reasonOrdinal] : null;
			mAutoDismiss = savedInstanceState.getBoolean(EXTRA_AUTO_DISMISS, false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// A connection that appeared while paused closes the dialog at once instead of registering
		// the listener.
		if (mAutoDismiss) {
			if (mNetworkManager.isConnected()) {
				dismiss();
			} else {
				mNetworkManager.addListener(mNetworkListener);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Removal runs on every pause, including when auto-dismiss was off and nothing was added.
		mNetworkManager.removeListener(mNetworkListener);
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A null reason is saved as MIN_VALUE so onCreate can restore it as null.
		outState.putInt(EXTRA_REASON, (mReason != null) ? mReason.ordinal() : Integer.MIN_VALUE);
		outState.putBoolean(EXTRA_AUTO_DISMISS, mAutoDismiss);
	}

	private void onNeutralButtonPressed() {
		// "cdn reachable" is "No" only for NOT_CONNECTED and "user initiated" is "yes" only for
		// USER_REQUEST; a null reason logs "Yes" and "no".
		CBLogger.getInstance().logWithLocation(
				new CBEvent(EventType.OFFLINE_STATUS)
						.setUnstructuredData(new CBUnstructuredEventData()
								.put(EVENT_PROPERTY_CDN_REACHABLE, (mReason == Reason.NOT_CONNECTED) ? "No" : "Yes")
								.put(EVENT_PROPERTY_USER_INITIATED, (mReason == Reason.USER_REQUEST) ? "yes" : "no")
								.put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_CANCEL)
						),
				((CBApplication) CBApplication.getInstance()).getWorkerHandler()
		);
		
		dismiss();
	}

	private void onPositiveButtonPressed() {
		CBLogger.getInstance().logWithLocation(
				new CBEvent(EventType.OFFLINE_STATUS)
						.setUnstructuredData(new CBUnstructuredEventData()
								.put(EVENT_PROPERTY_CDN_REACHABLE, (mReason == Reason.NOT_CONNECTED) ? "No" : "Yes")
								.put(EVENT_PROPERTY_USER_INITIATED, (mReason == Reason.USER_REQUEST) ? "yes" : "no")
								.put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_GO_OFFLINE)
						),
				((CBApplication) CBApplication.getInstance()).getWorkerHandler()
		);

		// Dismissed before the networking mode changes.
		dismiss();
		CBApplication.NetworkingMode newMode;
		// A null reason is handled as API_ERROR, so it yields OFFLINE_API_ERROR.
		switch ((mReason != null) ? mReason : Reason.API_ERROR) {
			case USER_REQUEST:
				newMode = CBApplication.NetworkingMode.OFFLINE_USER_REQUEST;
				break;
			case NOT_CONNECTED:
				newMode = CBApplication.NetworkingMode.OFFLINE_NOT_CONNECTED;
				break;
			case API_ERROR:
				newMode = CBApplication.NetworkingMode.OFFLINE_API_ERROR;
				break;
			default:
				newMode = CBApplication.NetworkingMode.OFFLINE_API_ERROR;
		}
		((CBApplication) CBApplication.getInstance()).setNetworkingMode(getActivity(), newMode);
	}
	
	/**
	 * Also replaces the message; null falls back to the not-connected text.
	 */
	public final void setReason(Reason reason) {
		mReason = reason;
		setMessage(CBApplication.getInstance().getString((mReason != null) ? mReason.messageResourceId : R.string.KGoOfflineMessageNotConnected));
	}
	
	/**
	 * Read only in onResume, so it takes effect at the next resume.
	 */
	public final void setAutoDismiss(boolean autoDismiss) {
		mAutoDismiss = autoDismiss;
	}

}
