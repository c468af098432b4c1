/*
 * Singleton that passes connectivity-change broadcasts on to registered listeners. A broadcast
 * receiver is registered on the application context when the first listener is added. It is
 * unregistered when the last listener is removed, so it exists only while something is listening.
 * Each received intent goes to a copy of the listener list.
 */
package com.calrebex.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calrebex.android.app.Application;

import java.util.ArrayList;
import java.util.List;

public final class NetworkManager {
	
	private final ConnectivityManager mConnectivityManager;
	private final ArrayList<NetworkListener> mNetworkListeners;
	private final Context mContext;
	
	private NetworkEventsReceiver mNetworkEventsReceiver;

	private NetworkManager() {
		super();
		
		mContext = Application.getInstance();
		mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mNetworkListeners = new ArrayList<NetworkListener>();
	}
	
	public static final NetworkManager getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	public final boolean isConnected() {
		// When there is no active network the info is null, and that is reported as not connected.
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	public final void addListener(NetworkListener ln) {
		if (ln == null) {
			return;
		}
		
		synchronized (mNetworkListeners) {
			// An empty list means no receiver is registered yet, so one is created before the
			// first add. The duplicate check only matters when the list already has entries.
			if (mNetworkListeners.size() == 0) {
				mNetworkEventsReceiver = new NetworkEventsReceiver();
				mContext.registerReceiver(mNetworkEventsReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}
			else if (mNetworkListeners.contains(ln)) {
				return;
			}
			mNetworkListeners.add(ln);
		}
	}
	
	public final void removeListener(NetworkListener ln) {
		if (ln == null) {
			return;
		}
		
		synchronized (mNetworkListeners) {
			// The receiver is dropped only when this removal actually emptied the list.
			if (mNetworkListeners.remove(ln) && mNetworkListeners.size() == 0 && mNetworkEventsReceiver != null) {
				mContext.unregisterReceiver(mNetworkEventsReceiver);
				mNetworkEventsReceiver = null;
			}
		}
	}
	
	private final void onNetworkEvent(Intent intent) {
		// notify a copy so listeners may change while notifying
		List<NetworkListener> listenersClone = null;
		synchronized (mNetworkListeners) {
			// The copy lets a listener add or remove listeners inside its callback without a
			// ConcurrentModificationException. Listeners run outside the lock.
			listenersClone = new ArrayList<> (mNetworkListeners);
		}
		
		for (NetworkListener ln : listenersClone) {
			ln.onNetworkEvent(intent);
		}
	}
	
	private final static class SingletonHolder {
		static final NetworkManager INSTANCE = new NetworkManager();
	}
	
	public interface NetworkListener {
		void onNetworkEvent(Intent intent);
	}
	
	private final class NetworkEventsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The check keeps any intent with a different action from reaching listeners.
			if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				onNetworkEvent(intent);
			}
		}
	}
}
