/*
 * Routes the app's deep links to screens and actions. handle() switches on the link's host and
 * gives the raw Uri to one private handler per host; any host without a case falls back to the
 * feed screen. Most handlers build an explicit Intent, attach stub models or request parameters
 * taken from path segments and query parameters, and start an activity from the given Context. A
 * few act without a screen: clearing the cache, publishing monitor data, punching, or sending an
 * API request on a background task. Several handlers test the Context's concrete class and unwrap
 * ContextWrapper layers to reach a particular activity type.
 */
package net.obriro.android.deeplink;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.calrebex.android.util.SafeComparator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpRequest;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.activity.ActivityLifecycleCallbacksAdapter;
import net.obriro.android.activity.CBAboutActivity;
import net.obriro.android.activity.CBAccountSettingsActivity;
import net.obriro.android.activity.CBActivationCodeActivity;
import net.obriro.android.activity.CBBaseActivity;
import net.obriro.android.activity.CBBaseAuthenticatedActivity;
import net.obriro.android.activity.CBBaseMenuActivity;
import net.obriro.android.activity.CBClosestOrganizationLocationActivity;
import net.obriro.android.activity.CBCollectionDetailsActivity;
import net.obriro.android.activity.CBCollectionsListActivity;
import net.obriro.android.activity.CBCouponDetailsActivity;
import net.obriro.android.activity.CBCriteriaActivity;
import net.obriro.android.activity.CBDeepLinkHandlerActivity;
import net.obriro.android.activity.CBDiscoverActivity;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBFundraisingAdvertisingActivity;
import net.obriro.android.activity.CBLocationDetailsActivity;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.activity.CBManagePaymentActivity;
import net.obriro.android.activity.CBMoreActivity;
import net.obriro.android.activity.CBNotificationSettingsActivity;
import net.obriro.android.activity.CBPrivacyPolicyActivity;
import net.obriro.android.activity.CBPromoteAffiliateActivity;
import net.obriro.android.activity.CBPromotionsActivity;
import net.obriro.android.activity.CBPromotionsHistoryActivity;
import net.obriro.android.activity.CBPunchScannerActivity;
import net.obriro.android.activity.CBPunchcardDetailsActivity;
import net.obriro.android.activity.CBPurchaseActivity;
import net.obriro.android.activity.CBRadiusUpdateActivity;
import net.obriro.android.activity.CBRemindersActivity;
import net.obriro.android.activity.CBSavingsActivity;
import net.obriro.android.activity.CBShareActivity;
import net.obriro.android.activity.CBSuggestMerchantActivity;
import net.obriro.android.activity.CBTipsAndHelpActivity;
import net.obriro.android.activity.CBUpdateAffiliateActivity;
import net.obriro.android.activity.CBWebBrowserActivity;
import net.obriro.android.activity.CBWebViewActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.CBPunchingService;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.model.CBAffiliate;
import net.obriro.android.api.model.CBCoupon;
import net.obriro.android.api.model.CBCuratedCollection;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBPromoter;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBGetAdvertisementArticleParams;
import net.obriro.android.api.params.CBGetClosestOrganizationLocationParams;
import net.obriro.android.api.params.CBGetCollectionParams;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.api.requests.CBGenericDeleteRequest;
import net.obriro.android.api.requests.CBGenericGetRequest;
import net.obriro.android.api.requests.CBGenericPostRequest;
import net.obriro.android.api.requests.CBGenericPutRequest;
import net.obriro.android.concurrent.CBAsyncTask;
import net.obriro.android.fragment.CBCollectionsListFragment;
import net.obriro.android.fragment.CBWebViewFragment;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.fragment.dialog.ProgressDialogFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.monitor.CBApplicationMonitor;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;

import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;
import zendesk.support.requestlist.RequestListActivity;

/**
 * Holds no per-link state, only the API manager reference, so one shared instance serves every
 * caller; each handler takes its Context as an argument and keeps nothing between links.
 */
final class CBDeepLinkHandler {
    /**
     * Used both as the key that stores the branded content id in event data and as that data's
     * primary key, so the two events built in handleBrandedContentUri are keyed the same way.
     */
    private static final String EVENT_PROPERTY_BRANDED_CONTENT_ID = "branded_content_id";

    /**
     * The JVM initializes this holder only when getInstance first reads INSTANCE, and class
     * initialization runs once, so the handler is built lazily and exactly once.
     */
    private static final class SingletonHolder {
        /**
         * Building the handler here also fixes mApiManager to whatever CBApiManager.getInstance()
         * returns at that moment.
         */
        private static final CBDeepLinkHandler INSTANCE = new CBDeepLinkHandler();
    }

    /**
     * Read by handleApiCall and the session-based handlers; handleDomainConfirmationUri calls
     * CBApiManager.getInstance() itself instead of using this field.
     */
    private final CBApiManager mApiManager = CBApiManager.getInstance();

    /**
     * Private so the holder's instance is the only one that exists.
     */
    private CBDeepLinkHandler() { }

    public static final CBDeepLinkHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Each handler receives the whole Uri rather than the parsed link and reads its own path
     * segments and query parameters. For example, a Uri whose path is /123/coupon/9 gives
     * getPathSegments() the list ["123", "coupon", "9"], so index 0 is the first segment after the
     * host.
     */
    final void handle(Context context, final CBDeepLink deepLink) {
        final Uri uri = deepLink.getUri();

        switch (deepLink.getHost()) {
            case ABOUT_US:
                handleAboutUsUri(context, uri);
                break;
            case ACCOUNT_SETTINGS:
                handleAccountSettingsUri(context, uri);
                break;
            case ACTION:
                handleActionUri(context, uri);
                break;
            case ACTIVATION_CODE:
                handleActivationCodeUri(context, uri);
                break;
            case ADD_PURCHASE:
                handleAddPurchaseUri(context, uri);
                break;
            case API_CALL:
                handleApiCall(context, uri);
                break;
            case BRANDED_CONTENT:
                handleBrandedContentUri(context, uri);
                break;
            case CATEGORIES:
                handleCategoriesUri(context, uri);
                break;
            case COLLECTIONS:
                handleCollectionsUri(context, uri);
                break;
            case CONTACT_US:
                handleContactUsUri(context, uri);
                break;
            case COUPON:
                handleCouponUri(context, uri);
                break;
            case CRITERIA:
                handleCriteriaUri(context, uri);
                break;
            case DOMAIN_CONFIRMATION:
                handleDomainConfirmationUri(context, uri);
                break;
            case FUNDRAISE_ADVERTISE:
                handleFundraiseAdvertiseUri(context, uri);
                break;
            case HELP_CENTER:
                handleHelpCenterUri(context, uri);
                break;
            case HOME:
                handleHomeUri(context, uri);
                break;
            case INSIDE_FULL_ACCESS:
                handleInsideFullAccessUri(context, uri);
                break;
            case LOCATION:
                handleLocationUri(context, uri);
                break;
            case LOCATIONS:
                handleLocationsUri(context, uri);
                break;
            case MANAGE_SUBSCRIPTION:
                handleManageSubscriptionUri(context, uri);
                break;
            case MAP:
                handleMapUri(context, uri);
                break;
            case MORE:
                handleMoreUri(context, uri);
                break;
            case MORE_NEARBY:
                handleMoreNearbyUri(context, uri);
                break;
            case MY_PROMOTIONS:
                handleMyPromotionsUri(context, uri);
                break;
            case MY_SAVINGS:
                handleMySavingsUri(context, uri);
                break;
            case NOTIFICATION_SETTINGS:
                handleNotificationSettings(context, uri);
                break;
            case OPEN_EXTERNAL_URI:
                handleOpenExternalUri(context, uri);
                break;
            case ORGANIZATION:
                handleOrganizationUri(context, uri);
                break;
            case PRIVACY:
                handlePrivacyUri(context, uri);
                break;
            case PROMOTE_AFFILIATE:
                handlePromoteAffiliateUri(context, uri);
                break;
            case PROMOTIONS_HISTORY:
                handlePromotionsHistoryUri(context, uri);
                break;
            case PUBLISH_MONITOR_DATA:
                handlePublishMonitorData(context, uri);
                break;
            case PUNCH:
                handlePunchUri(context, uri);
                break;
            case PUNCHCARD_SCAN:
                handlePunchcardScanUri(context, uri);
                break;
            case PUNCHCARD:
                handlePunchcardUri(context, uri);
                break;
            case PURCHASE:
                handlePurchaseUri(context, uri);
                break;
            case RADIUS:
                handleRadiusUri(context, uri);
                break;
            case REMINDERS:
                handleRemindersUri(context, uri);
                break;
            case SEARCH:
                handleSearchUri(context, uri);
                break;
            case SET_AFFILIATE:
                handleSetAffiliateUri(context, uri);
                break;
            case SHARE_CLAIM:
                handleShareClaimUri(context, uri);
                break;
            case SHARE:
                handleShareUri(context, uri);
                break;
            case SUGGEST_MERCHANT:
                handleSuggestMerchantUri(context, uri);
                break;
            case SUPPORT_REQUESTS:
                handleSupportRequestsUri(context, uri);
                break;
            case TIPS_HELP:
                handleTipsHelpUri(context, uri);
                break;
            case UNLOCK_CODE:
                handleUnlockCodeUri(context, uri);
                break;
            case UPDATE:
                handleUpdateUri(context, uri);
                break;
            case WEB_VIEW:
                handleWebViewUri(context, uri);
                break;
            case DISCOVER:
                handleDiscoverUri(context, uri);
                break;
            // A host value with no case of its own opens the feed, with the same clear-top
            // behaviour as HOME.
            default:
                handleDefaultUri(context);
                break;
        }
    }

    /**
     * The Uri is accepted so every handler has the same signature, but this and the other plain
     * screen handlers never read it.
     */
    private final void handleAboutUsUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBAboutActivity.class);
        context.startActivity(intent);
    }

    private final void handleAccountSettingsUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBAccountSettingsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Only one action is recognised. A first path segment equal to CLEAR_CACHE empties the shared
     * cache; a missing or different segment does nothing, and nothing is shown either way.
     */
    private final void handleActionUri(Context context, Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null && pathSegments.size() > 0) {
            String secondSegment = pathSegments.get(0);

            if (SafeComparator.STRING.compare(secondSegment, CBDeepLink.PathSegment.CLEAR_CACHE.value) == 0) {
                CBCacheManager.getInstance().clear();
            }
        }
    }

    private final void handleActivationCodeUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBActivationCodeActivity.class);
        context.startActivity(intent);
    }

    /**
     * Adding a purchase opens exactly the same purchase screen, tab and discount code handling as
     * the PURCHASE host.
     */
    private final void handleAddPurchaseUri(Context context, Uri uri) {
        handlePurchaseUri(context, uri);
    }

    /**
     * Turns the link into an API request that runs off the main thread. The uri parameter supplies
     * the path and the request parameters, method picks the HTTP verb, and data supplies a body.
     * Nothing is reported back to the user, and failures are only logged.
     */
    private final void handleApiCall(Context context, Uri uri) {
        final String queryParameterUri = uri.getQueryParameter(CBDeepLink.Parameter.URI.value);
        final String queryParameterMethod = uri.getQueryParameter(CBDeepLink.Parameter.METHOD.value);
        final String queryParameterData = uri.getQueryParameter(CBDeepLink.Parameter.DATA.value);

        // The length drives two checks: an empty result skips the whole link, and below it tells
        // whether a '?' is the last character.
        final int length = StringUtil.length(queryParameterUri);

        if (length > 0) {
            // Only the first '?' splits path from query, so any later '?' stays inside the query
            // text.
            final int indexQuestionMark = queryParameterUri.indexOf('?');

            final String path;
            if (indexQuestionMark == -1) {
                path = queryParameterUri;
            } else {
                path = queryParameterUri.substring(0, indexQuestionMark);
            }

            // A leading slash is added when missing, so "users/42" and "/users/42" both become
            // "/users/42".
            final String apiUri;
            if (path.startsWith("/")) {
                apiUri = path;
            } else {
                apiUri = String.format("/%1$s", path);
            }

            final HttpParameter[] parameters;

            // The query part of the given URI becomes the request parameters
            if (indexQuestionMark == -1 || indexQuestionMark >= length - 1) {
                // Reached when there is no '?' or it is the last character. For "users?" the mark
                // is at index 5, which equals length 6 minus 1, so the query would be empty.
                parameters = null;
            } else {
                final String query = queryParameterUri.substring(indexQuestionMark + 1);
                // The query is split on '&' as it stands. "a=1&b" gives "a=1" and "b", and "a&&b"
                // gives an empty middle piece whose blank key is dropped below.
                final String[] keyValueStrings = query.split("&");
                final int keyValueStringsLength = keyValueStrings != null ? keyValueStrings.length : 0;

                if (keyValueStringsLength > 0) {
                    List<HttpParameter> collectedParameters = new ArrayList<>(keyValueStringsLength);

                    final String delimiter = "=";
                    for (int i = 0; i < keyValueStringsLength; i++) {
                        // A limit of 2 keeps any further '=' inside the value. "a=b=c" gives key
                        // "a" and value "b=c", while "flag" gives key "flag" with a null value.
                        final String[] keyValuePair = keyValueStrings[i].split(delimiter, 2);

                        final int keyValuePairLength = keyValuePair != null ? keyValuePair.length : 0;

                        final String key;
                        if (keyValuePairLength > 0) {
                            key = keyValuePair[0];
                        } else {
                            key = null;
                        }

                        final String value;
                        if (keyValuePairLength > 1) {
                            value = keyValuePair[1];
                        } else {
                            value = null;
                        }

                        // Pieces with an empty key, such as "=v" or the empty piece between two
                        // '&', are skipped rather than sent.
                        if (StringUtil.length(key) > 0) {
                            collectedParameters.add(new HttpUTF8EncodedParameter(key, value));
                        }
                    }

                    // A query made only of blank pieces ends as null, the same as having no query
                    // at all.
                    if (collectedParameters.size() > 0) {
                        parameters = collectedParameters.toArray(new HttpParameter[collectedParameters.size()]);
                    } else {
                        parameters = null;
                    }
                } else {
                    parameters = null;
                }
            }

            // The body is the data parameter's text as UTF-8 bytes. It is passed only to POST and
            // PUT; GET and DELETE never see it.
            byte[] data = null;
            if (StringUtil.length(queryParameterData) > 0) {
                try {
                    data = queryParameterData.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                }
            }

            HttpRequest request = null;
            // A missing method parameter means GET. The match ignores case, so "post" and "Post"
            // both select POST.
            if (queryParameterMethod == null || queryParameterMethod.equalsIgnoreCase("GET")) {
                request = new CBGenericGetRequest(mApiManager, apiUri, parameters);
            } else if (queryParameterMethod.equalsIgnoreCase("POST")) {
                request = new CBGenericPostRequest(mApiManager, apiUri, parameters, data);
            } else if (queryParameterMethod.equalsIgnoreCase("PUT")) {
                request = new CBGenericPutRequest(mApiManager, apiUri, parameters, data);
            } else if (queryParameterMethod.equalsIgnoreCase("DELETE")) {
                request = new CBGenericDeleteRequest(mApiManager, apiUri, parameters);
            }

            // A method outside the four verbs leaves request null, and the link then sends
            // nothing.
            if (request != null) {
                // Copied into a final local so the anonymous task can capture it.
                final HttpRequest apiRequest = request;

                // The request runs on the task's background thread and its response is discarded.
                // Any Throwable, errors included, is logged and swallowed so the task always
                // finishes normally.
                CBAsyncTask<Void, Void, Void> task = new CBAsyncTask<Void, Void, Void>() {
                    @Override
                    protected final Void doInBackground(Void... params) {
                        try {
                            apiRequest.execute();
                        } catch (Throwable e) {
                            Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                        }

                        return null;
                    }
                };
                task.execute();
            }
        }
    }

    /**
     * The first path segment is the content id; a link without one opens nothing and logs nothing.
     */
    private final void handleBrandedContentUri(Context context, Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        final String brandedContentId;
        if (pathSegments != null && pathSegments.size() > 0) {
            brandedContentId = pathSegments.get(0);
        } else {
            brandedContentId = null;
        }

        if (StringUtil.length(brandedContentId) > 0) {
            // The view event is logged immediately, carrying the content id as its primary data.
            CBEvent event = new CBEvent(EventType.VIEW_DEEPLINK_BRANDED_CONTENT)
                    .setUnstructuredData(new CBUnstructuredEventData()
                            .put(EVENT_PROPERTY_BRANDED_CONTENT_ID, brandedContentId)
                            .setPrimaryDataKey(EVENT_PROPERTY_BRANDED_CONTENT_ID)
                    )
            ;
            CBLogger.getInstance().log(event);

            // The share event is built the same way but not logged here; it travels to the browser
            // as the SHARE_EVENT extra, alongside SHARE_ENABLED set to true.
            event = new CBEvent(EventType.SHARE_DEEPLINK_BRANDED_CONTENT_FROM_WEBVIEW)
                    .setUnstructuredData(new CBUnstructuredEventData()
                            .put(EVENT_PROPERTY_BRANDED_CONTENT_ID, brandedContentId)
                            .setPrimaryDataKey(EVENT_PROPERTY_BRANDED_CONTENT_ID)
                    )
            ;

            Intent intent = new Intent(context, CBWebBrowserActivity.class);
            // The browser receives the entire deep link as a string, not a rewritten web address.
            intent.putExtra("URI", uri.toString());
            intent.putExtra("SHARE_ENABLED", true);
            intent.putExtra("SHARE_EVENT", event);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the same screen as DISCOVER. FLAG_ACTIVITY_CLEAR_TOP makes an instance already in the
     * task come to the front, with the activities above it finished, instead of another copy being
     * stacked.
     */
    private final void handleCategoriesUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBDiscoverActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The path picks one of four outcomes. No segments lists all collections; a lone CURATED or
     * USER segment lists that kind; that segment followed by an id opens the collection's details;
     * any other first segment does nothing. Segments after the id are ignored.
     */
    private final void handleCollectionsUri(Context context, Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        int count = pathSegments != null ? pathSegments.size() : 0;

        if (count == 0) {
            Intent intent = new Intent(context, CBCollectionsListActivity.class);
            intent.putExtra(CBCollectionsListActivity.EXTRA_COLLECTION_TYPE, CBCollectionsListFragment.COLLECTION_TYPE_ALL);
            context.startActivity(intent);
        } else {
            String typeValue = pathSegments.get(0);

            if (SafeComparator.STRING.compare(typeValue, CBDeepLink.PathSegment.CURATED.value) == 0) {
                if (count == 1) {
                    Intent intent = new Intent(context, CBCollectionsListActivity.class);
                    intent.putExtra(CBCollectionsListActivity.EXTRA_COLLECTION_TYPE, CBCollectionsListFragment.COLLECTION_TYPE_CURATED);
                    context.startActivity(intent);
                } else {
                    String collectionId = pathSegments.get(1);

                    // The details screen gets a stub collection holding only the id, plus request
                    // parameters with the same id; path CURATED/77 puts 77 in both.
                    CBCuratedCollection collection = new CBCuratedCollection();
                    collection.setCuratedCollectionId(collectionId);

                    CBGetCollectionParams params = new CBGetCollectionParams();
                    params.setCollectionId(collectionId);

                    Intent intent = new Intent(context, CBCollectionDetailsActivity.class);
                    intent.putExtra("COLLECTION", collection);
                    intent.putExtra("GET_COLLECTION_PARAMS", params);
                    context.startActivity(intent);
                }
            } else if (SafeComparator.STRING.compare(typeValue, CBDeepLink.PathSegment.USER.value) == 0) {
                if (count == 1) {
                    Intent intent = new Intent(context, CBCollectionsListActivity.class);
                    intent.putExtra(CBCollectionsListActivity.EXTRA_COLLECTION_TYPE, CBCollectionsListFragment.COLLECTION_TYPE_USER);
                    context.startActivity(intent);
                } else {
                    String collectionId = pathSegments.get(1);

                    // Same as the curated branch except for the model class passed as COLLECTION,
                    // which is the only thing telling the two kinds apart here.
                    CBUserCollection collection = new CBUserCollection();
                    collection.setUserCollectionId(collectionId);

                    CBGetCollectionParams params = new CBGetCollectionParams();
                    params.setCollectionId(collectionId);

                    Intent intent = new Intent(context, CBCollectionDetailsActivity.class);
                    intent.putExtra("COLLECTION", collection);
                    intent.putExtra("GET_COLLECTION_PARAMS", params);
                    context.startActivity(intent);
                }
            }
        }
    }

    private final void handleContactUsUri(Context context, Uri uri) {
        // Logged before the support request form is built, so the event is recorded even if
        // showing the screen fails.
        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_CONTACT_US));

        RequestActivity.builder()
                .show(context);
    }

    private final void handleCouponUri(Context context, Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        final String couponId;
        if (pathSegments != null && pathSegments.size() > 0) {
            couponId = pathSegments.get(0);
        } else {
            couponId = null;
        }

        // Only a missing segment is rejected here. The coupon is a stub carrying just the id, sent
        // with EXTRA_RELOAD_REQUIRED set to true.
        if (couponId != null) {
            final CBCoupon coupon = new CBCoupon();
            coupon.setId(couponId);

            Intent intent = new Intent(context, CBCouponDetailsActivity.class);
            intent.putExtra("EXTRA_COUPON", coupon);
            intent.putExtra("EXTRA_RELOAD_REQUIRED", true);
            context.startActivity(intent);
        }
    }

    private final void handleCriteriaUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBCriteriaActivity.class);
        context.startActivity(intent);
    }

    /**
     * Asks the API to confirm the domain on a background task. The progress and result dialogs
     * appear only when the link arrived through a CBBaseActivity.
     */
    private final void handleDomainConfirmationUri(final Context context, Uri uri) {
        CBAsyncTask<Void, Void, CBApiLoadResult<Boolean>> task = new CBAsyncTask<Void, Void, CBApiLoadResult<Boolean>>() {
            // Set in onPreExecute and read in onPostExecute, both on the main thread; it holds the
            // activity that owns the dialogs.
            private Context mContext;
            private ProgressDialogFragment mProgressDialogFragment;

            @Override
            protected void onPreExecute() {
                // Finds the hosting activity: the context itself, or exactly one ContextWrapper
                // layer down. Deeper wrapping, or a context that is not a wrapper at all, leaves
                // mContext null.
                if (context instanceof CBBaseActivity) {
                    mContext = context;
                } else if (context instanceof ContextWrapper) {
                    Context baseContext = ((ContextWrapper) context).getBaseContext();
                    if (baseContext instanceof CBBaseActivity) {
                        mContext = baseContext;
                    } else {
                        mContext = null;
                    }
                }

                // Without an activity no progress dialog is created. Because onPostExecute keys
                // off that dialog, no result dialog appears either, although the request still
                // runs.
                if (mContext != null) {
                    mProgressDialogFragment = new ProgressDialogFragment();
                    mProgressDialogFragment.setTitle(null);
                    mProgressDialogFragment.setMessage(context.getString(R.string.KPleaseWait));
                    // The cast holds because mContext is only ever set to a CBBaseActivity above.
                    mProgressDialogFragment.show(((CBBaseActivity) mContext).getSupportFragmentManager(), null);
                }
            }

            @Override
            protected final CBApiLoadResult<Boolean> doInBackground(Void... params) {
                // Every outcome, exceptions included, is wrapped in a CBApiLoadResult, so
                // onPostExecute always receives a result object.
                try {
                    HttpResponse<Boolean> response = CBApiManager.getInstance().requestDomainConfirmation();
                    return new CBApiLoadResult<>(response);
                } catch (Throwable e) {
                    return new CBApiLoadResult<>(e);
                }
            }

            @Override
            protected final void onPostExecute(CBApiLoadResult<Boolean> result) {
                // Acts only when onPreExecute found an activity and showed the progress dialog.
                if (mProgressDialogFragment != null) {
                    try {
                        mProgressDialogFragment.dismiss();

                        boolean successful = false;

                        HttpResponse<Boolean> response = result.getResult();
                        if (response != null) {
                            // Success needs a response whose object equals Boolean.TRUE. A null
                            // response, a null object or false all lead to the error message.
                            successful = Boolean.TRUE.equals(response.getObject());
                        }

                        final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                        alertDialogFragment.setTitle(null);
                        // The OK button only dismisses the alert; a failure to dismiss is ignored.
                        alertDialogFragment.setPositiveButton(context.getString(R.string.KOk), new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                try {
                                    alertDialogFragment.dismiss();
                                } catch (Throwable e) {
                                }
                            }
                        });

                        final int messageId;
                        if (successful) {
                            messageId = R.string.KDomainConfirmationSuccessfull;
                        } else {
                            messageId = R.string.KErrRequestDomainConfirmation;
                        }
                        // The message is resolved through the activity, while the button label and
                        // progress text come from the original context.
                        alertDialogFragment.setMessage(mContext.getString(messageId));

                        alertDialogFragment.show(((CBBaseActivity) mContext).getSupportFragmentManager(), null);
                    } catch (Throwable e) {
                        // A failure while closing the progress dialog or showing the alert is
                        // logged, and the field is still cleared below.
                        Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                    }

                    // Cleared whether or not the dialogs were handled without error.
                    mProgressDialogFragment = null;
                }
            }
        };
        task.execute();
    }

    private final void handleFundraiseAdvertiseUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBFundraisingAdvertisingActivity.class);
        context.startActivity(intent);
    }

    private final void handleHelpCenterUri(Context context, Uri uri) {
        // The view event is logged first. The collapsed query parameter decides whether categories
        // start collapsed and defaults to false when absent; Uri.getBooleanQueryParameter reads
        // "false" or "0" in any case as false and any other value as true.
        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_HELP_CENTER));

        HelpCenterActivity.builder()
                .withCategoriesCollapsed(uri.getBooleanQueryParameter(CBDeepLink.Parameter.COLLAPSED.value, false))
                .show(context);
    }

    private final void handleHomeUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBFeedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The same purchase screen as PURCHASE, but it preselects the inside tab and passes no
     * discount code.
     */
    private final void handleInsideFullAccessUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBPurchaseActivity.class);
        intent.putExtra("EXTRA_SELECTED_TAB", R.id.radio_tab_inside);
        context.startActivity(intent);
    }

    /**
     * Opens a location by the id in its first segment. A COUPON or PUNCHCARD second segment
     * followed by a non-empty third segment also attaches a details intent for that item. For
     * example, segments 123, COUPON and 9 start the location screen for 123 carrying a
     * coupon-details intent for 9.
     */
    private final void handleLocationUri(Context context, Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        int count = pathSegments != null ? pathSegments.size() : 0;

        final String locationId;
        if (count > 0) {
            locationId = pathSegments.get(0);
        } else {
            locationId = null;
        }

        if (locationId != null) {
            final CBLocation location = new CBLocation();
            location.setId(locationId);

            final Intent intent = new Intent(context, CBLocationDetailsActivity.class);
            intent.putExtra("LOCATION", location);
            // Like the coupon and punchcard links, the location is a stub holding only its id,
            // sent with RELOAD_REQUIRED set to true.
            intent.putExtra("RELOAD_REQUIRED", true);

            if (count > 1) {
                String secondSegment = pathSegments.get(1);

                if (SafeComparator.STRING.compare(secondSegment, CBDeepLink.PathSegment.COUPON.value) == 0) {
                    String couponId = null;
                    if (count > 2) {
                        couponId = pathSegments.get(2);
                    }

                    // A COUPON segment with no third segment, or an empty one, leaves just the
                    // plain location link.
                    if (StringUtil.length(couponId) > 0) {
                        final CBCoupon coupon = new CBCoupon();
                        coupon.setId(couponId);

                        final Intent couponIntent = new Intent(context, CBCouponDetailsActivity.class);
                        couponIntent.putExtra("EXTRA_COUPON", coupon);
                        couponIntent.putExtra("EXTRA_RELOAD_REQUIRED", true);

                        // The nested intent is only stored as an extra. Only the location screen
                        // is started here, so the coupon opens only if that screen reads
                        // FORWARD_ACTIVITY_INTENT.
                        intent.putExtra("FORWARD_ACTIVITY_INTENT", couponIntent);
                    }
                } else if (SafeComparator.STRING.compare(secondSegment, CBDeepLink.PathSegment.PUNCHCARD.value) == 0) {
                    String punchcardId = null;
                    if (count > 2) {
                        punchcardId = pathSegments.get(2);
                    }

                    if (StringUtil.length(punchcardId) > 0) {
                        final CBPunchcard punchcard = new CBPunchcard();
                        punchcard.setId(punchcardId);

                        final Intent punchcardIntent = new Intent(context, CBPunchcardDetailsActivity.class);
                        punchcardIntent.putExtra("EXTRA_PUNCHCARD", punchcard);
                        punchcardIntent.putExtra("EXTRA_RELOAD_REQUIRED", true);

                        // Mirrors the coupon branch with punchcard extras; a second segment that
                        // matches neither constant is ignored.
                        intent.putExtra("FORWARD_ACTIVITY_INTENT", punchcardIntent);
                    }
                }
            }

            context.startActivity(intent);
        }
    }

    private final void handleLocationsUri(Context context, Uri uri) {
        // The params constructor builds every location filter from the link's query. The screen
        // query parameter picks the preselected menu option through findByName.
        final CBGetLocationsParams params = new CBGetLocationsParams(uri);

        Intent intent = new Intent(context, CBLocationsActivity.class);
        intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", params);
        intent.putExtra("EXTRA_SELECTED_MENU_OPTION",
                CBBaseMenuActivity.MenuOption.findByName(uri.getQueryParameter(CBDeepLink.Parameter.SCREEN.value)));
        // addFlags is used here and setFlags elsewhere; with no earlier flags on the intent the
        // result is the same.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private final void handleManageSubscriptionUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBManagePaymentActivity.class);
        context.startActivity(intent);
    }

    private final void handleMapUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBLocationsActivity.class);
        // The mode is sent as an ordinal int, so the receiving side must map it back against the
        // same Mode order. Reordering that enum would change which mode these links select.
        intent.putExtra("EXTRA_VIEW_MODE", CBLocationsActivity.Mode.MAP.ordinal());
        context.startActivity(intent);
    }

    private final void handleMoreUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBMoreActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Needs a user session; without one the link does nothing. The filters include both free and
     * full access coupons, use the market radius from the user details, sort by NEARBY, and leave
     * latitude and longitude as NaN rather than a position.
     */
    private final void handleMoreNearbyUri(Context context, Uri uri) {
        final UserSession userSession = mApiManager.getUserSession();
        if (userSession != null) {
            final UserDetails userDetails = userSession.getUserDetails();

            final CBGetLocationsParams params = new CBGetLocationsParams();
            params.setLatitude(Double.NaN);
            params.setLongitude(Double.NaN);
            params.setFreeCouponsFilter(true);
            params.setFullAccessCouponsFilter(true);
            params.setRadius(userDetails.getMarketRadius());
            params.setSortOption(SortOption.NEARBY);

            Intent intent = new Intent(context, CBLocationsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", params);
            context.startActivity(intent);
        }
    }

    /**
     * Opens promotions only for a user whose details carry an affiliate. A missing session,
     * missing details or missing affiliate drops the link silently.
     */
    private final void handleMyPromotionsUri(Context context, Uri uri) {
        final UserDetails userDetails;
        final UserSession userSession = mApiManager.getUserSession();
        if (userSession != null) {
            userDetails = userSession.getUserDetails();
        } else {
            userDetails = null;
        }

        final Affiliate affiliate = userDetails != null ? userDetails.getAffiliate() : null;

        if (affiliate != null) {
            Intent intent = new Intent(context, CBPromotionsActivity.class);
            context.startActivity(intent);
        }
    }

    private final void handleMySavingsUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBSavingsActivity.class);
        context.startActivity(intent);
    }

    private final void handleNotificationSettings(Context context, Uri uri) {
        Intent intent = new Intent(context, CBNotificationSettingsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Hands the uri query parameter to whichever app handles ACTION_VIEW for it. When none can,
     * the ActivityNotFoundException is logged and the link is dropped.
     */
    private final void handleOpenExternalUri(Context context, Uri uri) {
        final String queryParameterUri = uri.getQueryParameter(CBDeepLink.Parameter.URI.value);

        if (StringUtil.length(queryParameterUri) > 0) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(queryParameterUri)));
            } catch (ActivityNotFoundException e) {
                Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Only the CLOSEST_LOCATION action is supported: an organization id followed by that segment
     * opens the closest-location screen. An id alone, or any other second segment, does nothing.
     */
    private final void handleOrganizationUri(Context context, Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        int count = pathSegments != null ? pathSegments.size() : 0;

        final String organizationId;
        if (count > 0) {
            organizationId = pathSegments.get(0);
        } else {
            organizationId = null;
        }

        if (organizationId != null) {
            if (count > 1) {
                String secondSegment = pathSegments.get(1);

                if (SafeComparator.STRING.compare(secondSegment, CBDeepLink.PathSegment.CLOSEST_LOCATION.value) == 0) {
                    CBGetClosestOrganizationLocationParams params = new CBGetClosestOrganizationLocationParams();
                    params.setOrganizationId(organizationId);

                    Intent intent = new Intent(context, CBClosestOrganizationLocationActivity.class);
                    intent.putExtra("CLOSEST_ORGANIZATION_LOCATION_PARAMS", params);
                    context.startActivity(intent);
                }
            }
        }
    }

    private final void handlePrivacyUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBPrivacyPolicyActivity.class);
        context.startActivity(intent);
    }

    /**
     * The screen always opens; an affiliate stub carrying the code is attached only when the
     * affiliate code parameter is non-empty.
     */
    private final void handlePromoteAffiliateUri(Context context, Uri uri) {
        final String queryParameterAffiliateCode = uri.getQueryParameter(CBDeepLink.Parameter.AFFILIATE_CODE.value);

        Intent intent = new Intent(context, CBPromoteAffiliateActivity.class);
        if (StringUtil.length(queryParameterAffiliateCode) > 0) {
            final CBAffiliate affiliate = new CBAffiliate();
            affiliate.setCode(queryParameterAffiliateCode);
            intent.putExtra("AFFILIATE", affiliate);
        }
        context.startActivity(intent);
    }

    private final void handlePromotionsHistoryUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBPromotionsHistoryActivity.class);
        context.startActivity(intent);
    }

    /**
     * No screen opens; the monitor singleton publishes its collected data.
     */
    private final void handlePublishMonitorData(Context context, Uri uri) {
        CBApplicationMonitor.getInstance().publishMonitoredData();
    }

    private final void handlePunchUri(Context context, Uri uri) {
        // The whole Uri goes to the punching service unchanged, and the context is not used.
        CBPunchingService.getInstance().handlePunchUri(uri);
    }

    /**
     * From an activity, startActivityForResult sends the scan result back to that activity under
     * REQUEST_CODE_SCAN_PUNCHCARD. Any other context can only start the scanner without a result.
     */
    private final void handlePunchcardScanUri(Context context, Uri uri) {
        final Intent intent = new Intent(context, CBPunchScannerActivity.class);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, CBPunchScannerActivity.REQUEST_CODE_SCAN_PUNCHCARD);
        } else {
            context.startActivity(intent);
        }
    }

    private final void handlePunchcardUri(final Context context, Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        final String punchcardId;
        if (pathSegments != null && pathSegments.size() > 0) {
            punchcardId = pathSegments.get(0);
        } else {
            punchcardId = null;
        }

        // As with coupons, only a missing segment is rejected, and the punchcard stub carries
        // nothing but its id.
        if (punchcardId != null) {
            final CBPunchcard punchcard = new CBPunchcard();
            punchcard.setId(punchcardId);

            Intent intent = new Intent(context, CBPunchcardDetailsActivity.class);
            intent.putExtra("EXTRA_PUNCHCARD", punchcard);
            intent.putExtra("EXTRA_RELOAD_REQUIRED", true);
            context.startActivity(intent);
        }
    }

    /**
     * The two codes are independent: either, both or neither may be attached as stubs, and the
     * update screen opens in every case.
     */
    private final void handleSetAffiliateUri(Context context, Uri uri) {
        final String queryParameterAffiliateCode = uri.getQueryParameter(CBDeepLink.Parameter.AFFILIATE_CODE.value);
        final String queryParameterPromoterCode = uri.getQueryParameter(CBDeepLink.Parameter.PROMOTER_CODE.value);

        Intent intent = new Intent(context, CBUpdateAffiliateActivity.class);

        if (StringUtil.length(queryParameterAffiliateCode) > 0) {
            final CBAffiliate affiliate = new CBAffiliate();
            affiliate.setCode(queryParameterAffiliateCode);
            intent.putExtra("UPDATE_AFFILIATE", affiliate);
        }

        if (StringUtil.length(queryParameterPromoterCode) > 0) {
            final CBPromoter promoter = new CBPromoter();
            promoter.setCode(queryParameterPromoterCode);
            intent.putExtra("UPDATE_PROMOTER", promoter);
        }

        context.startActivity(intent);
    }

    /**
     * Walks down ContextWrapper layers until it reaches a CBRadiusUpdateActivity and asks it to
     * start the radius update. A chain without one ends the recursion at a non-wrapper context
     * with no effect.
     */
    private final void handleRadiusUri(Context context, Uri uri) {
        if (context instanceof CBRadiusUpdateActivity) {
            ((CBRadiusUpdateActivity) context).initiateRadiusUpdate();
        } else if (context instanceof ContextWrapper) {
            handleRadiusUri(((ContextWrapper) context).getBaseContext(), uri);
        }
    }

    private final void handleRemindersUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBRemindersActivity.class);
        context.startActivity(intent);
    }

    private final void handlePurchaseUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBPurchaseActivity.class);
        intent.putExtra("EXTRA_SELECTED_TAB", R.id.radio_tab_purchase);
        // The extra is written even when the parameter is absent; getQueryParameter then returns
        // null and DISCOUNT_CODE holds null.
        intent.putExtra("DISCOUNT_CODE", uri.getQueryParameter(CBDeepLink.Parameter.DISCOUNT_CODE.value));
        context.startActivity(intent);
    }

    /**
     * The checks run in order. A menu activity opens search in place; an authenticated activity
     * that is not a menu activity brings the feed forward with SHOW_SEARCH set; any other wrapper
     * is unwrapped one layer and retried; a context matching none does nothing.
     */
    private final void handleSearchUri(Context context, Uri uri) {
        CBBaseMenuActivity menuActivity = null;

        if (context instanceof CBBaseMenuActivity) {
            menuActivity = (CBBaseMenuActivity) context;
        } else if (context instanceof CBBaseAuthenticatedActivity) {
            Intent intent = new Intent(context, CBFeedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("SHOW_SEARCH", true);
            context.startActivity(intent);
            return ;
        } else if (context instanceof ContextWrapper) {
            handleSearchUri(((ContextWrapper) context).getBaseContext(), uri);
            return ;
        }

        if (menuActivity != null) {
            // Final copy so the callbacks below can capture it.
            final CBBaseMenuActivity menuActivity1 = menuActivity;

            // When the menu activity is visible, the search option is clicked at once.
            if (menuActivity.isVisible()) {
                menuActivity1.clickMenuOption(CBBaseMenuActivity.MenuOption.SEARCH);
            } else {
                // Otherwise the click waits for the next onActivityResumed of any activity in the
                // application, not necessarily this one.
                final CBApplication application = (CBApplication) CBApplication.getInstance();

                // Opens the search once the next activity has been resumed
                application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
                    @Override
                    public final void onActivityResumed(Activity activity) {
                        // Unregistered before anything else so the callback acts once, on the
                        // first resume only.
                        application.unregisterActivityLifecycleCallbacks(this);
                        // Posted to the main handler so the click runs after the resume callback
                        // has returned rather than inside it.
                        application.getMainHandler().post(new Runnable() {
                            @Override
                            public final void run() {
                                menuActivity1.clickMenuOption(CBBaseMenuActivity.MenuOption.SEARCH);
                            }
                        });
                    }
                });
            }
        }
    }

    private final void handleShareClaimUri(Context context, Uri uri) {
        // Sent on to CBDeepLinkHandlerActivity with the Uri under DEEP_LINK_URI instead of being
        // handled here; UNLOCK_CODE takes the same route.
        Intent intent = new Intent(context, CBDeepLinkHandlerActivity.class);
        intent.putExtra("DEEP_LINK_URI", uri);
        context.startActivity(intent);
    }

    private final void handleShareUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBShareActivity.class);
        // The link's contents are ignored; the share screen always opens with the
        // FULL_ACCESS_TRIAL type.
        intent.putExtra("SHARE_TYPE", CBShareActivity.ShareType.FULL_ACCESS_TRIAL);
        context.startActivity(intent);
    }

    private final void handleSuggestMerchantUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBSuggestMerchantActivity.class);
        context.startActivity(intent);
    }

    private final void handleSupportRequestsUri(Context context, Uri uri) {
        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_SUPPORT_REQUESTS));

        RequestListActivity.builder()
                .show(context);
    }

    private final void handleTipsHelpUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBTipsAndHelpActivity.class);
        context.startActivity(intent);
    }

    private final void handleUpdateUri(Context context, Uri uri) {
        final String packageName = context.getPackageName();
        final Uri ratingPageUri = Uri.parse(String.format("market://details?id=%1$s", packageName));
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, ratingPageUri));
        } catch (ActivityNotFoundException e) {
            Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
        }
    }

    private final void handleUnlockCodeUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBDeepLinkHandlerActivity.class);
        intent.putExtra("DEEP_LINK_URI", uri);
        context.startActivity(intent);
    }

    /**
     * Only the AD_ARTICLE type is handled. With a non-empty id in the second segment it opens a
     * web view whose loader is built from params holding that id; anything else does nothing.
     */
    private final void handleWebViewUri(Context context, Uri uri) {
        final List<String> pathSegments = uri.getPathSegments();
        final String type;
        final String id;

        if (pathSegments != null && pathSegments.size() > 0) {
            type = pathSegments.get(0);
        } else {
            type = null;
        }

        if (type != null && type.length() > 0) {
            if (SafeComparator.STRING.compare(type, CBDeepLink.PathSegment.AD_ARTICLE.value) == 0) {
                if (pathSegments.size() > 1) {
                    id = pathSegments.get(1);
                } else {
                    id = null;
                }

                if (id != null && id.length() > 0) {
                    final CBGetAdvertisementArticleParams params = new CBGetAdvertisementArticleParams();
                    params.setId(id);

                    final CBWebViewFragment.AdvertisementArticleWevViewLoader loader =
                            new CBWebViewFragment.AdvertisementArticleWevViewLoader(params);

                    final Intent intent = new Intent(context, CBWebViewActivity.class);
                    intent.putExtra("EXTRA_WEB_VIEW_LOADER", loader);
                    context.startActivity(intent);
                }
            }
        }
    }

    private final void handleDiscoverUri(Context context, Uri uri) {
        Intent intent = new Intent(context, CBDiscoverActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The fallback for hosts without a case; it gets no Uri, so the link's details are ignored and
     * the feed opens with clear-top.
     */
    private final void handleDefaultUri(Context context) {
        Intent intent = new Intent(context, CBFeedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
