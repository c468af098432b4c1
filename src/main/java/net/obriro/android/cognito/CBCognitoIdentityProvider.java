/*
 * Supplies developer-authenticated Cognito credentials by asking the app's backend for a new
 * Cognito session. It passes the session's identity id and token to the base provider through
 * update. The provider name is fixed at construction and reported by getProviderName.
 */
package net.obriro.android.cognito;

import android.util.Log;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.CognitoSession;

public class CBCognitoIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {
	
	private final String mName;
	
	public CBCognitoIdentityProvider(
		final String inAccountId,
		final String inIdentityPoolId,
		final Regions inRegion,
		final String inName
	) {
		super(inAccountId, inIdentityPoolId, inRegion);
		mName = inName;
	}

	@Override
	public String getProviderName() {
		return mName;
	}

	@Override
	public String refresh() {
		// Clears the previous token first, so a failed refresh leaves the provider with no token
		// rather than an old one.
		setToken(null);
		final CBApiManager apiManager = CBApiManager.getInstance();
		try {
			final HttpResponse<CognitoSession> response = apiManager.refreshCognitoSession();
			if (response.getCode() == HttpURLConnection.HTTP_OK) {
				final CognitoSession cognitoSession = response.getObject();
				if (cognitoSession != null) {
					update(cognitoSession.getIdentityId(), cognitoSession.getToken());
				}
				// On HTTP 200 with no session body, update is skipped and the cleared token, null,
				// is returned.
				return token;
			}
		} catch (final Throwable throwable) {
			// log and return no token
			Log.e(CBApplication.LOG_TAG, throwable.getMessage(), throwable);
		}
		// A non-200 response and any thrown error both end here with null; thrown errors are
		// logged first.
		return null;
	}

}
