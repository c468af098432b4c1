/*
 * Turns an incoming deep link URI into one of two server actions, claiming a share or consuming an
 * activation code, and reports the outcome to a registered Listener. handleDeepLink stores the URI
 * and proceeds only while the fragment is resumed; otherwise onResume calls it again. The URI host
 * picks the action and the first path segment is its argument. A share claim goes straight to a
 * loader, while code activation first waits for one location fix and sends its coordinates with
 * the code. Loader results are posted to the main handler, failures are parsed for a server error
 * message, and success may show a celebration screen before the listener gets the result and an
 * optional feed-screen intent.
 */
package net.obriro.android.fragment;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.net.HttpURLConnection;
import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.activity.CBCelebrationActivity;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBClaimShareLoader;
import net.obriro.android.api.loader.CBConsumeActivationCodeLoader;
import net.obriro.android.api.model.CBCelebration;
import net.obriro.android.api.params.CBClaimShareParams;
import net.obriro.android.api.params.CBConsumeActivationCodeParams;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Celebration;
import net.obriro.sdk.model.ClaimShareResult;
import net.obriro.sdk.model.CodeActivationResult;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

public final class CBDeepLinkHandlerFragment extends CBBaseFragment {

    /**
     * Takes the next value of the shared REQUEST_CODE_GENERATOR counter at class initialisation;
     * onActivityResult uses it to recognise the return from the celebration screen.
     */
    private static final int REQUEST_CODE_CELEBRATION = ++REQUEST_CODE_GENERATOR;

    /**
     * Bundle keys under which claimShare and unlockCode pass their params to onCreateLoader.
     */
    private static final String EXTRA_CLAIM_SHARE_PARAMS = "CLAIM_SHARE_PARAMS";

    private static final String EXTRA_UNLOCK_CODE_PARAMS = "UNLOCK_CODE_PARAMS";

    /**
     * Key used both to save mCompletionIntent in onSaveInstanceState and to restore it in
     * onCreate.
     */
    public static final String EXTRA_COMPLETION_INTENT = "COMPLETION_INTENT";

    private static final String EVENT_PROPERTY_URL_LINK = "url_link";
    private static final String EVENT_PROPERTY_MESSAGE = "message";

    /**
     * The singleton also serves as the lock guarding mPendingLocationListener.
     */
    private final CBLocationManager mLocationManager = CBLocationManager.getInstance();

    private final CBLogger mLogger = CBLogger.getInstance();

    /**
     * Non-null only while an unlock code is waiting for its location fix.
     */
    private LocationListener mPendingLocationListener = null;

    /**
     * Last non-null URI given to handleDeepLink, kept so onResume can retry it and the listener
     * can be told which link finished.
     */
    private Uri mDeepLinkUri = null;

    /**
     * True once handling began while resumed; onResume retries only while it is false.
     */
    private boolean mDeepLinkStarted = false;

    /**
     * Set only after a successful claim or activation that returned a redirect deep link, and it
     * survives recreation through the saved state.
     */
    private Intent mCompletionIntent = null;

    private Listener mListener = null;

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the completion intent is restored; mDeepLinkUri and mDeepLinkStarted start empty,
        // so a recreated fragment does nothing until handleDeepLink is called again.
        if (savedInstanceState != null) {
            mCompletionIntent = savedInstanceState.getParcelable(EXTRA_COMPLETION_INTENT);
        }
    }

    @Override public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_deep_link_handler, container, false);
    }

    @Override public final void onResume() {
        super.onResume();

        // Picks up a link that arrived while paused, or one whose location wait onPause abandoned.
        if (mDeepLinkUri != null && !mDeepLinkStarted) {
            handleDeepLink(mDeepLinkUri);
        }
    }

    @Override public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any result code from the celebration screen counts as success; its result code and data
        // are not read.
        if (requestCode == REQUEST_CODE_CELEBRATION) {
            onHandleDeepLinkFinished(true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public final void onPause() {
        super.onPause();

        // mPendingLocationListener is read and written both here and in the location callback,
        // always under the mLocationManager lock. Clearing it on pause abandons the wait for a
        // fix, and onResume starts the unlock again.
        synchronized (mLocationManager) {
            if (mPendingLocationListener != null) {
                mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
                mPendingLocationListener = null;
                // With no location wait pending, the flag stays true, so onResume does not restart
                // a link that is already past that stage.
                mDeepLinkStarted = false;
            }
        }
    }

    @Override public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_COMPLETION_INTENT, mCompletionIntent);
    }

    @Override public final Loader onCreateLoader(final int id, final Bundle args) {
        // Progress is shown for every id, including ids handed to the superclass.
        showIndeterminateProgress(id);

        if (id == CBClaimShareLoader.LOADER_ID) {
            // The args must hold params under the matching key, as built by claimShare and
            // unlockCode.
            CBClaimShareParams params = args.getParcelable(EXTRA_CLAIM_SHARE_PARAMS);
            return new CBClaimShareLoader(getActivity(), params);
        } else if (id == CBConsumeActivationCodeLoader.LOADER_ID) {
            CBConsumeActivationCodeParams params = args.getParcelable(EXTRA_UNLOCK_CODE_PARAMS);
            return new CBConsumeActivationCodeLoader(getActivity(), params);
        }

        return super.onCreateLoader(id, args);
    }

    @Override public final void onLoadFinished(final Loader loader, final Object data) {
        final int id = loader.getId();
        hideIndeterminateProgress(id);
        // Destroying the loader before handling lets the next initLoader with the same id build a
        // new loader, because initLoader reuses a loader that still exists under that id.
        getLoaderManager().destroyLoader(id);
        if (id == CBClaimShareLoader.LOADER_ID) {
            // The result is handled in a posted Runnable after this callback returns; the loader
            // reference is kept so its params can still be read.
            getMainHandler().post(new Runnable() {
                @Override public void run() {
                    onClaimShareFinished(((CBClaimShareLoader) loader).getParams(), (CBApiLoadResult<ClaimShareResult>) data);
                }
            });
        } else if (id == CBConsumeActivationCodeLoader.LOADER_ID) {
            getMainHandler().post(new Runnable() {
                @Override public void run() {
                    onUnlockCodeFinished((CBApiLoadResult<CodeActivationResult>) data);
                }
            });
        } else {
            super.onLoadFinished(loader, data);
        }
    }

    @Override public final void onLoaderReset(final Loader loader) {
        // Resets also destroy the loader, so a later initLoader for this id starts fresh.
        getLoaderManager().destroyLoader(loader.getId());

        super.onLoaderReset(loader);
    }

    /**
     * A null URI reports failure at once without overwriting mDeepLinkUri. A call made while not
     * resumed only stores the URI with mDeepLinkStarted false; for example, a call before onResume
     * is stored, then onResume calls again with the flag now true and the link proceeds.
     */
    public final void handleDeepLink(final Uri deepLinkUri) {
        if (deepLinkUri != null) {
            mDeepLinkUri = deepLinkUri;
            mDeepLinkStarted = isResumed();

            if (!isResumed()) {
                return;
            }

            // A host that matches no known name gives null here and is reported as a failure
            // below.
            final CBDeepLink.Host deepLinkHost = CBDeepLink.Host.findByName(mDeepLinkUri.getHost());

            if (deepLinkHost != null) {
                switch (deepLinkHost) {
                    case SHARE_CLAIM:
                        handleShareClaimDeepLink();
                        break;

                    case UNLOCK_CODE:
                        handleUnlockCodeDeepLink();
                        break;

                    // Hosts other than the two handled ones are reported as failures.
                    default:
                        onHandleDeepLinkFinished(false);
                        break;
                }
            } else {
                onHandleDeepLinkFinished(false);
            }
        } else {
            onHandleDeepLinkFinished(false);
        }
    }

    private void handleShareClaimDeepLink() {
        final List<String> pathSegments = mDeepLinkUri.getPathSegments();
        // The share id is the first path segment, so a path of /abc/def yields abc.
        final String shareId = (pathSegments != null && pathSegments.size() > 0 ? pathSegments.get(0) : null);

        // Only an id of non-zero length is claimed; anything else is reported as a failure.
        if (StringUtil.length(shareId) > 0) {
            claimShare(shareId);
        } else {
            onHandleDeepLinkFinished(false);
        }
    }

    private void claimShare(final String shareId) {
        final CBClaimShareParams params = new CBClaimShareParams();
        params.setShareId(shareId);

        final Bundle loaderArgs = new Bundle();
        loaderArgs.putParcelable(EXTRA_CLAIM_SHARE_PARAMS, params);

        getLoaderManager().initLoader(CBClaimShareLoader.LOADER_ID, loaderArgs, this);
    }

    /**
     * Only HTTP 200 counts as a successful claim; any other code, or no response at all, takes the
     * failure branch. The error body is decoded with the platform default charset, parsed as JSON,
     * and the first error's message is shown in preference to the generic string.
     */
    private void onClaimShareFinished(final CBClaimShareParams params, final CBApiLoadResult<ClaimShareResult> result) {
        final HttpResponse<ClaimShareResult> httpResponse = result.getResult();

        if ((httpResponse != null) && httpResponse.getCode() == HttpURLConnection.HTTP_OK) {
            onShareClaimed(httpResponse.getObject());
        } else {
            final byte[] errorContent = (httpResponse != null ? httpResponse.getData() : null);
            // An empty body is handled like a missing one, leaving message null.
            final String errorContentString = (errorContent != null && errorContent.length > 0 ? new String(errorContent) : null);

            String message = null;

            try {
                final JSONObject errorJson = (errorContentString != null ? new JSONObject(errorContentString) : null);
                final ResponseError error = (errorJson != null ? new ResponseError(errorJson) : null);
                final ResponseError.Error[] errors = (error != null ? error.getErrors() : null);

                if (errors != null && errors.length > 0) {
                    message = errors[0].getMessage();
                }
            } catch (final Throwable throwable) {
                Log.e(LOG_TAG, throwable.getMessage(), throwable);
            }

            Toast.makeText(getActivity(), message != null ? message : getString(R.string.KErrClaimShare), Toast.LENGTH_LONG).show();

            // The event records only the server's message, which may be null
            final CBEvent event = new CBEvent(EventType.URL_UNLOCK_FAILURE);
            // The share id is recorded under the url_link property.
            final CBUnstructuredEventData eventData = new CBUnstructuredEventData()
                            .put(EVENT_PROPERTY_URL_LINK, params.getShareId())
                            .put(EVENT_PROPERTY_MESSAGE, message);
            event.setUnstructuredData(eventData);
            mLogger.log(event);

            onHandleDeepLinkFinished(false);
        }
    }

    /**
     * Only a full access trial claim leads to further steps; any other type, a null type or a null
     * result is reported as success straight away.
     */
    private void onShareClaimed(final ClaimShareResult result) {
        if (result != null) {
            final ClaimShareResult.ClaimType claimType = result.getType();

            if (claimType != null) {
                switch (claimType) {
                    case FULL_ACCESS_TRIAL:
                        onFullAccessTrialShareClaimed(result);
                        break;

                    default:
                        onHandleDeepLinkFinished(true);
                        break;
                }
            } else {
                onHandleDeepLinkFinished(true);
            }
        } else {
            onHandleDeepLinkFinished(true);
        }
    }

    /**
     * The redirect, when present, is stored for the listener rather than opened here. If a
     * celebration is present it is shown first and completion waits for onActivityResult;
     * otherwise success is reported at once.
     */
    private void onFullAccessTrialShareClaimed(final ClaimShareResult result) {
        final String redirectDeepLink = result.getRedirectDeepLink();

        if (StringUtil.length(redirectDeepLink) > 0) {
            // Hand the redirect deep link to the feed screen
            mCompletionIntent = new Intent(getActivity(), CBFeedActivity.class);
            mCompletionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The redirect is passed as a parsed Uri under EXECUTABLE_DEEP_LINK for the feed
            // screen.
            mCompletionIntent.putExtra("EXECUTABLE_DEEP_LINK", Uri.parse(redirectDeepLink));
        }

        final Celebration celebration = result.getCelebration();
        // The model is converted to a parcelable so it can travel in the launch intent.
        final CBCelebration parcelableCelebration = (celebration != null ? CBCelebration.ParcelableBuilder.build(celebration) : null);

        if (parcelableCelebration != null) {
            final Intent launchIntent = new Intent(getActivity(), CBCelebrationActivity.class);
            launchIntent.putExtra("CELEBRATION", parcelableCelebration);
            startActivityForResult(launchIntent, REQUEST_CODE_CELEBRATION);
        } else {
            onHandleDeepLinkFinished(true);
        }
    }

    private void handleUnlockCodeDeepLink() {
        final List<String> pathSegments = mDeepLinkUri.getPathSegments();
        // As with share claims, the code is the first path segment, and only a code of non-zero
        // length is submitted.
        final String code = (pathSegments != null && pathSegments.size() > 0 ? pathSegments.get(0) : null);

        if (StringUtil.length(code) > 0) {
            unlockCode(code, null);
        } else {
            onHandleDeepLinkFinished(false);
        }
    }

    /**
     * Runs in two phases. With no location it registers a listener for one fix; the listener then
     * calls this method again with that fix, which submits the code and coordinates through the
     * loader.
     */
    private void unlockCode(final String code, final Location location) {
        if (location == null) {
            synchronized (mLocationManager) {
                // Any earlier wait is cancelled first, so at most one listener is pending at a
                // time.
                if (mPendingLocationListener != null) {
                    mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
                    mPendingLocationListener = null;
                }

                mPendingLocationListener = new LocationListener() {
                    @Override public final void onLocationChanged(final Location location) {
                        synchronized (mLocationManager) {
                            // A null fix is ignored and the listener keeps waiting.
                            if (location != null) {
                                // Updates are stopped for this listener even when it is no longer
                                // the pending one.
                                mLocationManager.stopLocationUpdatesAsync(this);

                                // The identity check drops fixes delivered to a listener that was
                                // replaced or cleared in onPause, so an abandoned wait never
                                // submits the code.
                                if (mPendingLocationListener == this) {
                                    mPendingLocationListener = null;

                                    unlockCode(code, location);
                                }
                            }
                        }
                    }
                };

                // Zero intervals and displacement with a single update request one high-accuracy
                // fix as soon as one is available.
                GeoUtils.tryUpdateLocation(new LocationRequest()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(0)
                        .setFastestInterval(0)
                        .setSmallestDisplacement(0)
                        .setNumUpdates(1),
                        mPendingLocationListener,
                        2000L,
                        Float.POSITIVE_INFINITY,
                        true,
                        true);
            }
        } else {
            // Submit consume code attempt
            final CBConsumeActivationCodeParams params = new CBConsumeActivationCodeParams();
            params.setCode(code);
            // The fix's coordinates are sent with the code.
            params.setLatitude(location.getLatitude());
            params.setLongitude(location.getLongitude());

            final Bundle loaderArgs = new Bundle();
            loaderArgs.putParcelable(EXTRA_UNLOCK_CODE_PARAMS, params);

            getLoaderManager().initLoader(CBConsumeActivationCodeLoader.LOADER_ID, loaderArgs, this);
        }
    }

    /**
     * Unlike the share claim, success here requires HTTP 201; any other code or a missing response
     * takes the failure branch. Error messages are taken from the body in the same way, but no
     * analytics event is logged.
     */
    private void onUnlockCodeFinished(final CBApiLoadResult<CodeActivationResult> result) {
        final HttpResponse<CodeActivationResult> httpResponse = result.getResult();

        if ((httpResponse != null) && httpResponse.getCode() == HttpURLConnection.HTTP_CREATED) {
            onCodeUnlocked(httpResponse.getObject());
        } else {
            final byte[] errorContent = (httpResponse != null ? httpResponse.getData() : null);
            final String errorContentString = (errorContent != null && errorContent.length > 0 ? new String(errorContent) : null);

            String message = null;

            try {
                final JSONObject errorJson = (errorContentString != null ? new JSONObject(errorContentString) : null);
                final ResponseError error = (errorJson != null ? new ResponseError(errorJson) : null);
                final ResponseError.Error[] errors = (error != null ? error.getErrors() : null);

                if (errors != null && errors.length > 0) {
                    message = errors[0].getMessage();
                }
            } catch (final Throwable throwable) {
                Log.e(LOG_TAG, throwable.getMessage(), throwable);
            }

            // Falls back to the generic activation error when the body gave no message.
            if (message == null) {
                message = getString(R.string.KErrCodeActivation);
            }

            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

            onHandleDeepLinkFinished(false);
        }
    }

    /**
     * A null result still counts as success; otherwise the redirect and celebration are handled
     * exactly as for a full access trial claim.
     */
    private void onCodeUnlocked(final CodeActivationResult result) {
        if (result != null) {
            final String redirectDeepLink = result.getRedirectDeepLink();

            if (StringUtil.length(redirectDeepLink) > 0) {
                // Hand the redirect deep link to the feed screen
                mCompletionIntent = new Intent(getActivity(), CBFeedActivity.class);
                mCompletionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mCompletionIntent.putExtra("EXECUTABLE_DEEP_LINK", Uri.parse(redirectDeepLink));
            }

            final Celebration celebration = result.getCelebration();
            final CBCelebration parcelableCelebration = (celebration != null ? CBCelebration.ParcelableBuilder.build(celebration) : null);

            if (parcelableCelebration != null) {
                final Intent launchIntent = new Intent(getActivity(), CBCelebrationActivity.class);
                launchIntent.putExtra("CELEBRATION", parcelableCelebration);
                startActivityForResult(launchIntent, REQUEST_CODE_CELEBRATION);
            } else {
                onHandleDeepLinkFinished(true);
            }
        } else {
            onHandleDeepLinkFinished(true);
        }
    }

    /**
     * With no listener set the outcome is dropped. The current mCompletionIntent is passed whether
     * or not the link succeeded, and is null unless a redirect was stored or restored.
     */
    private void onHandleDeepLinkFinished(final boolean success) {
        if (mListener != null) {
            mListener.onDeepLinkHandled(mDeepLinkUri, success, mCompletionIntent);
        }
    }

    /**
     * The listener is held only in this field and is not saved, so it must be set again after the
     * fragment is recreated.
     */
    public final void setListener(final Listener listener) {
        mListener = listener;
    }

    /**
     * Called on the main thread from the posted result handlers, from onActivityResult, or
     * directly from handleDeepLink.
     */
    public interface Listener {
        public void onDeepLinkHandled(final Uri deepLinkUri, final boolean success, final Intent completionIntent);
    }
}
