/*
 * Base for clients of Google Play services. It owns one GoogleApiClient and reports the client's
 * connection state to one optional listener. A subclass picks the APIs through a builder hook, and
 * then the constructor attaches an internal handler for connection callbacks and builds the
 * client. Each callback goes from that handler to a protected hook on this class, which a subclass
 * may override, and from there to the listener if one is set.
 */
package com.calrebex.android.play.services;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseServiceClient {

	public static interface ServiceListener {
		void onConnected(BaseServiceClient client, Bundle connectionHint);
		void onConnectionSuspended(BaseServiceClient client, int cause);
		void onConnectionFailed(BaseServiceClient client, ConnectionResult result);
	}
	
	/**
	 * Lets a listener override only the callbacks it needs, since every method here does nothing.
	 */
	public static abstract class ServiceAdapter implements ServiceListener {

		@Override
		public void onConnected(BaseServiceClient client, Bundle connectionHint) {
			// stub
		}
		
		@Override
		public void onConnectionSuspended(BaseServiceClient client, int cause) {
			// stub
		}
		
		@Override
		public void onConnectionFailed(BaseServiceClient client, ConnectionResult result) {
			// stub
		}
	}
	
	private final Context mContext;
	private final GoogleApiClient mGoogleApiClient;
	/**
	 * Only one listener is held. setServiceListener replaces it, and setting null stops
	 * notifications.
	 */
	private ServiceListener mServiceListener;
	
	
	/**
	 * Runs inside the base constructor, before subclass fields are assigned, so an override should
	 * use only the builder.
	 */
	protected abstract void initGoogleApiClientBuilder(GoogleApiClient.Builder builder);
	
	protected BaseServiceClient(Context context) {
		super();
		
		// Keeping the application context avoids holding a reference to the activity or service
		// that was passed in.
		mContext = context.getApplicationContext();
		
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext);
		initGoogleApiClientBuilder(builder);
		
		InternalServiceHandler internalHandler = new InternalServiceHandler(this);
		builder.addConnectionCallbacks(internalHandler);
		builder.addOnConnectionFailedListener(internalHandler);
		
		mGoogleApiClient = builder.build();
		mServiceListener = null;
	}
	
	protected final Context getContext() {
		return mContext;
	}
	
	protected final GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}
	
	public void setServiceListener(ServiceListener ln) {
		mServiceListener = ln;
	}
	
	protected ServiceListener getServiceListener() {
		return mServiceListener;
	}
	
	public void connect() {
		mGoogleApiClient.connect();
	}
	
	/**
	 * Blocks the calling thread until the connection succeeds or fails, and returns that outcome.
	 */
	public ConnectionResult blockingConnect() {
		return mGoogleApiClient.blockingConnect();
	}
	
	public void disconnect() {
		mGoogleApiClient.disconnect();
	}
	
	public void reconnect() {
		mGoogleApiClient.reconnect();
	}
	
	public boolean isConnected() {
		return mGoogleApiClient.isConnected();
	}
	
	protected void onConnected(Bundle connectionHint) {
		if (mServiceListener != null) {
			mServiceListener.onConnected(this, connectionHint);
		}
	}
	
	protected void onConnectionFailed(ConnectionResult result) {
		if (mServiceListener != null) {
			mServiceListener.onConnectionFailed(this, result);
		}
	}
	
	protected void onConnectionSuspended(int cause) {
		if (mServiceListener != null) {
			mServiceListener.onConnectionSuspended(this, cause);
		}
	}
	
	/**
	 * Forwards each Google API callback unchanged to the matching protected hook of the client it
	 * was created with.
	 */
	private static final class InternalServiceHandler implements GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {

		private final BaseServiceClient mApiClient;
		
		public InternalServiceHandler(BaseServiceClient apiClient) {
			super();
			
			mApiClient = apiClient;
		}

		@Override
		public final void onConnectionSuspended(int cause) {
			mApiClient.onConnectionSuspended(cause);
		}

		@Override
		public final void onConnectionFailed(ConnectionResult result) {
			mApiClient.onConnectionFailed(result);
		}

		@Override
		public final void onConnected(Bundle connectionHint) {
			mApiClient.onConnected(connectionHint);
		}
	}
}
