/*
 * Wraps a remote HTTP API behind a single object that builds one request object per call, hands it
 * this manager, runs its execute() on the calling thread and returns the resulting HttpResponse to
 * the caller. The manager holds fixed client and device settings set once in the constructor, plus
 * three mutable session objects (API, user, Cognito) that calls write back into. Authentication
 * and login-style calls store the returned session only when the status code signals success. Many
 * mutating calls then call getUserDetails, which writes fresh details into the stored UserSession,
 * so those calls need a user session to be set first. Subclasses can react to detail changes and
 * to finished requests by overriding the empty hook methods at the end.
 */
package net.obriro.sdk;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.model.AWSConfig;
import net.obriro.sdk.model.AdvertisementArticle;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.ApiSession;
import net.obriro.sdk.model.ApiStatus;
import net.obriro.sdk.model.ClaimAffiliateTrialResult;
import net.obriro.sdk.model.ClaimShareResult;
import net.obriro.sdk.model.CodeActivationResult;
import net.obriro.sdk.model.CodeValidationResult;
import net.obriro.sdk.model.CognitoSession;
import net.obriro.sdk.model.Collection;
import net.obriro.sdk.model.Configuration;
import net.obriro.sdk.model.Count;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.CouponFilter;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.model.DashboardAlertsResult;
import net.obriro.sdk.model.DashboardCellOption;
import net.obriro.sdk.model.DashboardCellValue;
import net.obriro.sdk.model.FeedEntry;
import net.obriro.sdk.model.FullAccessLoad;
import net.obriro.sdk.model.FullAccessOrganizationLoad;
import net.obriro.sdk.model.LocalizedString;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.LocationsList;
import net.obriro.sdk.model.MapLabel;
import net.obriro.sdk.model.Market;
import net.obriro.sdk.model.MarketCenter;
import net.obriro.sdk.model.MenuStats;
import net.obriro.sdk.model.Message;
import net.obriro.sdk.model.Organization;
import net.obriro.sdk.model.OrganizationSavings;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.model.Promoter;
import net.obriro.sdk.model.PromoterStatus;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.PunchcardsTab;
import net.obriro.sdk.model.PushRegistration;
import net.obriro.sdk.model.RegisterResult;
import net.obriro.sdk.model.ShareStatus;
import net.obriro.sdk.model.ShoppingList;
import net.obriro.sdk.model.SkinData;
import net.obriro.sdk.model.SponsorsInfo;
import net.obriro.sdk.model.StaticContent;
import net.obriro.sdk.model.SubscriptionResult;
import net.obriro.sdk.model.Tip;
import net.obriro.sdk.model.UpdateAffiliateResult;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.DeleteRequest;
import net.obriro.sdk.requests.GetRequest;
import net.obriro.sdk.requests.HeadRequest;
import net.obriro.sdk.requests.PostRequest;
import net.obriro.sdk.requests.PutRequest;
import net.obriro.sdk.requests.RequestExecutionListener;
import net.obriro.sdk.requests.account.DeleteShoppingListRequest;
import net.obriro.sdk.requests.account.DomainConfirmationRequest;
import net.obriro.sdk.requests.account.ForgotPasswordRequest;
import net.obriro.sdk.requests.account.GetConfigRequest;
import net.obriro.sdk.requests.account.GetCountsRequest;
import net.obriro.sdk.requests.account.GetCouponFiltersRequest;
import net.obriro.sdk.requests.account.GetMenuStatsRequest;
import net.obriro.sdk.requests.account.GetSavingsRequest;
import net.obriro.sdk.requests.account.GetShoppingListsRequest;
import net.obriro.sdk.requests.account.GetSponsorsInfoRequest;
import net.obriro.sdk.requests.account.GetUserDetailsRequest;
import net.obriro.sdk.requests.account.LoginAppleRequest;
import net.obriro.sdk.requests.account.LoginFacebookRequest;
import net.obriro.sdk.requests.account.LoginGoogleRequest;
import net.obriro.sdk.requests.account.LoginRequest;
import net.obriro.sdk.requests.account.NotifyTourTakenRequest;
import net.obriro.sdk.requests.account.RefreshCognitoSessionRequest;
import net.obriro.sdk.requests.account.RegisterRequest;
import net.obriro.sdk.requests.account.UpdateMarketRequest;
import net.obriro.sdk.requests.account.UpdateSavingRequest;
import net.obriro.sdk.requests.account.UpdateShoppingListRequest;
import net.obriro.sdk.requests.account.UpdateUserDetailsRequest;
import net.obriro.sdk.requests.account.VerifyPasswordRequest;
import net.obriro.sdk.requests.affiliate.ClaimAffiliateTrialRequest;
import net.obriro.sdk.requests.affiliate.ClearUserAffiliateRequest;
import net.obriro.sdk.requests.affiliate.GetAffiliateDetailsRequest;
import net.obriro.sdk.requests.affiliate.GetPromoterDetailsRequest;
import net.obriro.sdk.requests.affiliate.GetPromoterStatusRequest;
import net.obriro.sdk.requests.affiliate.PostPromoteChannelRequest;
import net.obriro.sdk.requests.affiliate.RegisterSubpromoterRequest;
import net.obriro.sdk.requests.affiliate.SetPromoterDetailsRequest;
import net.obriro.sdk.requests.affiliate.UpdateUserAffiliateRequest;
import net.obriro.sdk.requests.api.ApiStatusRequest;
import net.obriro.sdk.requests.api.HealthCheckRequest;
import net.obriro.sdk.requests.aws.GetAwsConfigRequest;
import net.obriro.sdk.requests.collections.AddToUserCollectionRequest;
import net.obriro.sdk.requests.collections.CreateUserCollectionRequest;
import net.obriro.sdk.requests.collections.DeleteUserCollectionRequest;
import net.obriro.sdk.requests.collections.GetCollectionsRequest;
import net.obriro.sdk.requests.collections.GetCuratedCollectionRequest;
import net.obriro.sdk.requests.collections.GetCuratedCollectionsRequest;
import net.obriro.sdk.requests.collections.GetUserCollectionRequest;
import net.obriro.sdk.requests.collections.GetUserCollectionsRequest;
import net.obriro.sdk.requests.collections.RemoveMultipleFromUserCollectionRequest;
import net.obriro.sdk.requests.collections.RemoveSingleFromUserCollectionsRequest;
import net.obriro.sdk.requests.collections.UpdateCuratedCollectionRequest;
import net.obriro.sdk.requests.collections.UpdateUserCollectionRequest;
import net.obriro.sdk.requests.content.GetAdvertisementArticleRequest;
import net.obriro.sdk.requests.content.GetBrandedContentRequest;
import net.obriro.sdk.requests.content.GetLocalizedStringsLastModifiedRequest;
import net.obriro.sdk.requests.content.GetLocalizedStringsRequest;
import net.obriro.sdk.requests.content.GetSkinLastModifiedRequest;
import net.obriro.sdk.requests.content.GetSkinRequest;
import net.obriro.sdk.requests.content.GetStaticContentRequest;
import net.obriro.sdk.requests.coupons.GetCouponsRequest;
import net.obriro.sdk.requests.coupons.PublishCouponRedemptionsRequest;
import net.obriro.sdk.requests.dashboard.GetDashboardAlertsRequest;
import net.obriro.sdk.requests.dashboard.GetDashboardCellOptionsRequest;
import net.obriro.sdk.requests.dashboard.GetDashboardCellValueRequest;
import net.obriro.sdk.requests.dashboard.SetDashboardCellOptionRequest;
import net.obriro.sdk.requests.device.RegisterPushTokenRequest;
import net.obriro.sdk.requests.event.PublishEventRequest;
import net.obriro.sdk.requests.feed.GetFeedFeaturedEntriesRequest;
import net.obriro.sdk.requests.feed.GetFeedRequest;
import net.obriro.sdk.requests.feed.GetLocationFeedRequest;
import net.obriro.sdk.requests.feed.HideFeedEntryRequest;
import net.obriro.sdk.requests.fullaccess.ConsumeActivationCodeRequest;
import net.obriro.sdk.requests.fullaccess.CreateSubscriptionRequest;
import net.obriro.sdk.requests.fullaccess.DeletePaymentDetailsRequest;
import net.obriro.sdk.requests.fullaccess.GetFullAccessCategoryLoadRequest;
import net.obriro.sdk.requests.fullaccess.GetFullAccessLoadRequest;
import net.obriro.sdk.requests.fullaccess.GetPaymentDetailsRequest;
import net.obriro.sdk.requests.fullaccess.UpdatePaymentDetailsRequest;
import net.obriro.sdk.requests.fullaccess.ValidateActivationCodeRequest;
import net.obriro.sdk.requests.locations.GetClosestOrganizationLocationRequest;
import net.obriro.sdk.requests.locations.GetGroceryLocationsRequest;
import net.obriro.sdk.requests.locations.GetListEnabledOrganizationLocationsRequest;
import net.obriro.sdk.requests.locations.GetListEnabledOrganizationsRequest;
import net.obriro.sdk.requests.locations.GetLocationRequest;
import net.obriro.sdk.requests.locations.GetLocationsByIdRequest;
import net.obriro.sdk.requests.locations.GetLocationsListRequest;
import net.obriro.sdk.requests.locations.GetLocationsRequest;
import net.obriro.sdk.requests.locations.GetMarketCentersLastModifiedRequest;
import net.obriro.sdk.requests.locations.GetMarketCentersRequests;
import net.obriro.sdk.requests.locations.GetMarketsRequest;
import net.obriro.sdk.requests.locations.GetOrganisationLocationsRequest;
import net.obriro.sdk.requests.locations.SetLocationFavoriteRequest;
import net.obriro.sdk.requests.map.GetMapLabelsRequest;
import net.obriro.sdk.requests.oauth.AuthenticateRequest;
import net.obriro.sdk.requests.params.AddToUserCollectionParams;
import net.obriro.sdk.requests.params.ClaimShareParams;
import net.obriro.sdk.requests.params.ConsumeActivationCodeParams;
import net.obriro.sdk.requests.params.CreateSubscriptionParams;
import net.obriro.sdk.requests.params.CreateUserCollectionParams;
import net.obriro.sdk.requests.params.DeleteShoppingListParams;
import net.obriro.sdk.requests.params.DeleteUserCollectionParams;
import net.obriro.sdk.requests.params.ForgotPasswordParams;
import net.obriro.sdk.requests.params.GetAdvertisementArticleParams;
import net.obriro.sdk.requests.params.GetAffiliateDetailsParams;
import net.obriro.sdk.requests.params.GetBrandedContentParams;
import net.obriro.sdk.requests.params.GetClosestOrganizationLocationParams;
import net.obriro.sdk.requests.params.GetCollectionParams;
import net.obriro.sdk.requests.params.GetCollectionsParams;
import net.obriro.sdk.requests.params.GetCountsParams;
import net.obriro.sdk.requests.params.GetCouponFiltersParams;
import net.obriro.sdk.requests.params.GetCouponsParams;
import net.obriro.sdk.requests.params.GetDashboardAlertsParams;
import net.obriro.sdk.requests.params.GetDashboardCellValueParams;
import net.obriro.sdk.requests.params.GetFeedFeaturedEntriesParams;
import net.obriro.sdk.requests.params.GetFeedParams;
import net.obriro.sdk.requests.params.GetFullAccessCategoryLoadParams;
import net.obriro.sdk.requests.params.GetFullAccessLoadParams;
import net.obriro.sdk.requests.params.GetListEnabledOrganizationLocationsParams;
import net.obriro.sdk.requests.params.GetListEnabledOrganizationsParams;
import net.obriro.sdk.requests.params.GetLocationFeedParams;
import net.obriro.sdk.requests.params.GetLocationParams;
import net.obriro.sdk.requests.params.GetLocationsByIdParams;
import net.obriro.sdk.requests.params.GetLocationsParams;
import net.obriro.sdk.requests.params.GetPaymentDetailsParams;
import net.obriro.sdk.requests.params.GetPromoterDetailsParams;
import net.obriro.sdk.requests.params.GetPunchcardsDetailsParams;
import net.obriro.sdk.requests.params.GetPunchcardsParams;
import net.obriro.sdk.requests.params.GetSavingsParams;
import net.obriro.sdk.requests.params.GetShareStatusParams;
import net.obriro.sdk.requests.params.GetShoppingListsParams;
import net.obriro.sdk.requests.params.GetSkinParams;
import net.obriro.sdk.requests.params.GetSponsorsInfoParams;
import net.obriro.sdk.requests.params.GetStaticContentParams;
import net.obriro.sdk.requests.params.GetTipsParams;
import net.obriro.sdk.requests.params.HideFeedEntryParams;
import net.obriro.sdk.requests.params.HideTipParams;
import net.obriro.sdk.requests.params.LoginAppleParams;
import net.obriro.sdk.requests.params.LoginFacebookParams;
import net.obriro.sdk.requests.params.LoginGoogleParams;
import net.obriro.sdk.requests.params.LoginParams;
import net.obriro.sdk.requests.params.PostPromoteChannelParams;
import net.obriro.sdk.requests.params.PostShareChannelParams;
import net.obriro.sdk.requests.params.PublishEventParams;
import net.obriro.sdk.requests.params.PublishPunchcardScansParams;
import net.obriro.sdk.requests.params.PublishRedemptionsParams;
import net.obriro.sdk.requests.params.RegisterParams;
import net.obriro.sdk.requests.params.RemoveMultipleFromUserCollectionParams;
import net.obriro.sdk.requests.params.RemoveSingleFromUserCollectionsParams;
import net.obriro.sdk.requests.params.SetDashboardCellOptionParams;
import net.obriro.sdk.requests.params.SetLocationFavoriteParams;
import net.obriro.sdk.requests.params.SetPromoterDetailsParams;
import net.obriro.sdk.requests.params.UpdateCuratedCollectionParams;
import net.obriro.sdk.requests.params.UpdateMarketParams;
import net.obriro.sdk.requests.params.UpdatePaymentDetailsParams;
import net.obriro.sdk.requests.params.UpdateSavingParams;
import net.obriro.sdk.requests.params.UpdateShoppingListParams;
import net.obriro.sdk.requests.params.UpdateUserAffiliateParams;
import net.obriro.sdk.requests.params.UpdateUserCollectionParams;
import net.obriro.sdk.requests.params.UpdateUserDetailsParams;
import net.obriro.sdk.requests.params.ValidateActivationCodeParams;
import net.obriro.sdk.requests.params.VerifyPasswordParams;
import net.obriro.sdk.requests.punchcards.GetDefaultPunchcardsTab;
import net.obriro.sdk.requests.punchcards.GetPunchcardsDetailsRequest;
import net.obriro.sdk.requests.punchcards.GetPunchcardsRequest;
import net.obriro.sdk.requests.punchcards.PublishPunchcardRedemptionsRequest;
import net.obriro.sdk.requests.punchcards.PublishPunchcardScansRequest;
import net.obriro.sdk.requests.share.ClaimShareRequest;
import net.obriro.sdk.requests.share.GetShareStatusRequest;
import net.obriro.sdk.requests.share.PostShareChannelRequest;
import net.obriro.sdk.requests.tips.GetTipsRequest;
import net.obriro.sdk.requests.tips.HideTipRequest;

/**
 * Acts as the RequestExecutionListener for its requests, but every callback here has an empty
 * body, so finished requests cause no side effect unless a subclass overrides them.
 */
public class ApiManager implements RequestExecutionListener {

    /**
     * Host exactly as passed in; mBasePath is derived from it, and it is kept separately so
     * callers can still read the bare host.
     */
    private final String mHost;
    /**
     * May be null or empty, in which case no version segment is added to the base path.
     */
    private final String mVersion;
    /**
     * Host plus "/" and version, fixed at construction; changing the host or version later would
     * need a new manager because both fields are final.
     */
    private final String mBasePath;
    /**
     * Stored apart from mHost and never combined with the version, so it is exposed as given
     * through getApiStatusHost.
     */
    private final String mApiStatusHost;
    /**
     * The client id and secret are stored as passed and only exposed through getters; nothing in
     * this class reads them itself.
     */
    private final String mClientId;
    private final String mClientSecret;
    private final String mOsName;
    private final String mOsVersion;
    private final String mClientName;
    private final String mClientVersion;
    private final String mDeviceId;
    private final String mDeviceModel;
    /**
     * Built once in the constructor from the client name, the client version and the JVM
     * "http.agent" property, then returned unchanged by getUserAgent.
     */
    private final String mUserAgent;

    /**
     * Starts as true; only this flag is kept here, and it is read through isUsingCompression by
     * whatever code holds the manager.
     */
    private boolean mUsingCompression;
    /**
     * Null until authenticate succeeds or setApiSession is called; logout does not clear it.
     */
    private ApiSession mApiSession;
    /**
     * Current signed-in session; several methods dereference it without a null check, so it must
     * be set before getUserDetails, updateUserDetails or getLocation with returned details.
     */
    private UserSession mUserSession;
    /**
     * Replaced by refreshCognitoSession on success and cleared by logout.
     */
    private CognitoSession mCognitoSession;

    public ApiManager(String host, String version, String apiStatusHost, String clientId, String clientSecret,
                      String osName, String osVersion, String clientName, String clientVersion, String deviceId, String deviceModel) {

        mHost = host;
        mVersion = version;
        // A non-empty version is appended after a slash, so host "H" with version "v2" gives
        // "H/v2", while a null or zero-length version leaves the base path equal to "H".
        mBasePath = host + ((mVersion != null && mVersion.length() > 0) ? "/" + mVersion : "");
        mApiStatusHost = apiStatusHost;
        mClientId = clientId;
        mClientSecret = clientSecret;
        mOsName = osName;
        mOsVersion = osVersion;
        mClientName = clientName;
        mClientVersion = clientVersion;
        mDeviceId = deviceId;
        mDeviceModel = deviceModel;
        // Spaces are stripped from the client name before formatting, so name "My App" with
        // version "3.1" gives "MyApp/3.1"; a null client name makes replaceAll throw a
        // NullPointerException and the manager is never built.
        String agent = String.format("%1$s/%2$s", mClientName.replaceAll(" ", ""), mClientVersion);
        // Reads the JVM-wide default agent string so the platform part of it can be appended after
        // the client's own name and version.
        String defaults = System.getProperty("http.agent");
        if (defaults != null && defaults.length() > 0) {
            // Finds the first space, so everything up to and including the first word of the
            // default agent is discarded.
            int ii = defaults.indexOf(' ');
            // With default "Runtime/1.0 (os details)" the result is "MyApp/3.1 (os details)"; if
            // the default has no space, or its only space is the last character, nothing is
            // appended and only the client agent is used.
            mUserAgent = agent + ((ii != -1 && ii + 1 < defaults.length()) ?
                    " " + defaults.substring(ii + 1) :
                    "");
        }
        else {
            // No default agent property, or an empty one, leaves the user agent as just the client
            // name and version.
            mUserAgent = agent;
        }
        // Compression is on by default until setUsingCompression(false) is called.
        mUsingCompression = true;
        // All three sessions start empty, so the only calls that can succeed right after
        // construction are those whose requests need no session.
        mApiSession = null;
        mUserSession = null;
        mCognitoSession = null;
    }

    public final String getHost() {
        return mHost;
    }

    public final String getVersion() {
        return mVersion;
    }

    /**
     * Returns the precomputed host-plus-version string, not one rebuilt from the current getters.
     */
    public final String getBasePath() {
        return mBasePath;
    }

    public final String getApiStatusHost() {
        return mApiStatusHost;
    }

    public final String getClientId() {
        return mClientId;
    }

    public final String getClientSecret() {
        return mClientSecret;
    }

    public final String getOsName() {
        return mOsName;
    }

    public final String getOsVersion() {
        return mOsVersion;
    }

    public final String getClientVersion() {
        return mClientVersion;
    }

    public final String getDeviceId() {
        return mDeviceId;
    }

    public final String getDeviceModel() {
        return mDeviceModel;
    }

    /**
     * Returns the string built once at construction; a change to the "http.agent" property
     * afterwards is not picked up.
     */
    public final String getUserAgent() {
        return mUserAgent;
    }

    public final boolean isUsingCompression() {
        return mUsingCompression;
    }

    /**
     * Only stores the flag; nothing here rebuilds or alters requests that were already created.
     */
    public void setUsingCompression(boolean compression) {
        mUsingCompression = compression;
    }

    public final ApiSession getApiSession() {
        return mApiSession;
    }

    /**
     * Replaces the API session outright without registering any listener; authenticate calls this
     * only on a 200 response.
     */
    public void setApiSession(ApiSession session) {
        mApiSession = session;
    }

    public final UserSession getUserSession() {
        return mUserSession;
    }

    /**
     * Accepts null to clear the session; the previous session object is simply dropped from this
     * field.
     */
    public void setUserSession(UserSession session) {
        mUserSession = session;
        // The null check lets logout pass null without registering a listener on nothing.
        if (mUserSession != null) {
            // Registers the manager's listener so that a later setUserDetails on this session can
            // reach onUserDetailsChanged through mUserSessionListener.
            mUserSession.addListener(mUserSessionListener);
        }
    }

    public final CognitoSession getCognitoSession() {
        return mCognitoSession;
    }

    /**
     * Plain replacement with no listener; logout passes null here before clearing the user
     * session.
     */
    public void setCognitoSession(CognitoSession session) {
        mCognitoSession = session;
    }

    //ApiStatus
    public HttpResponse<ApiStatus> getApiStatus() throws Throwable {
        // Returns the status result as is and changes no state in the manager.
        return new ApiStatusRequest(this).execute();
    }

    //HealthCheck
    public HttpResponse<Boolean> performHealthCheck() throws Throwable {
        return new HealthCheckRequest(this).execute();
    }

    //Authenticate
    public HttpResponse<ApiSession> authenticate() throws Throwable {
        // Executes the authentication request first; the result is stored only after the status
        // check below.
        HttpResponse<ApiSession> response = new AuthenticateRequest(this).execute();
        // Only a 200 status replaces the stored API session; any other code returns the response
        // and leaves the previous API session in place.
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            setApiSession(response.getObject());
        }
        return response;
    }

    //GetLocalizedStringsLastModified
    public HttpResponse<String> getLocalizedStringsLastModified() throws Throwable {
        return new GetLocalizedStringsLastModifiedRequest(this).execute();
    }

    //GetLocalizedStrings
    public HttpResponse<LocalizedString[]> getLocalizedStrings() throws Throwable {
        return new GetLocalizedStringsRequest(this).execute();
    }

    //GetSkin
    public HttpResponse<SkinData> getSkin(GetSkinParams params) throws Throwable {
        return new GetSkinRequest(this, params).execute();
    }

    //GetSkinLastModified
    public HttpResponse<String> getSkinLastModified(GetSkinParams params) throws Throwable {
        return new GetSkinLastModifiedRequest(this, params).execute();
    }

    //GetMarketCentersLastModified
    public HttpResponse<String> getMarketCentersLastModified() throws Throwable {
        return new GetMarketCentersLastModifiedRequest(this).execute();
    }

    //GetMarketCenters
    public HttpResponse<List<MarketCenter>> getMarketCenters() throws Throwable {
        return new GetMarketCentersRequests(this).execute();
    }

    //Register
    public HttpResponse<RegisterResult> register(RegisterParams params) throws Throwable {
        // The registration result wraps a user session rather than being one, so the session is
        // taken from it after the status check.
        HttpResponse<RegisterResult> response = new RegisterRequest(this, params).execute();
        // Both 200 and 201 count as success here, unlike login, which accepts only 200; a success
        // response is expected to carry a result object, since getObject() is dereferenced without
        // a null check.
        if (response.getCode() == HttpURLConnection.HTTP_OK || response.getCode() == HttpURLConnection.HTTP_CREATED) {
            // Storing the session also registers the detail-change listener through
            // setUserSession.
            setUserSession(response.getObject().getUserSession());
        }
        return response;
    }

    //Login
    public HttpResponse<UserSession> login(LoginParams params) throws Throwable {
        // Success with 200 stores the returned session through setUserSession, so the listener is
        // attached; other codes leave the current session unchanged.
        HttpResponse<UserSession> response = new LoginRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            setUserSession(response.getObject());
        }
        return response;
    }

    //Login/Facebook
    public HttpResponse<UserSession> loginFacebook(LoginFacebookParams params) throws Throwable {
        // Follows the same store-on-200 pattern as login, only with a different request type.
        HttpResponse<UserSession> response = new LoginFacebookRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            setUserSession(response.getObject());
        }
        return response;
    }

    //Login/Google
    public HttpResponse<UserSession> loginGoogle(LoginGoogleParams params) throws Throwable {
        // Same store-on-200 handling as login.
        HttpResponse<UserSession> response = new LoginGoogleRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            setUserSession(response.getObject());
        }
        return response;
    }

    //Login/Apple
    public HttpResponse<UserSession> loginApple(LoginAppleParams params) throws Throwable {
        // Same store-on-200 handling as login.
        HttpResponse<UserSession> response = new LoginAppleRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            setUserSession(response.getObject());
        }
        return response;
    }

    //ForgotPassword
    public HttpResponse<Message> initiateForgotPassword(ForgotPasswordParams params) throws Throwable {
        // Returns the server message and leaves every stored session untouched.
        return new ForgotPasswordRequest(this, params).execute();
    }

    //VerifyPassword
    public HttpResponse<UserSession> verifyPassword(VerifyPasswordParams params) throws Throwable {
        // Verifying a password yields a full user session, which replaces the current one on a 200
        // status, the same way login does.
        HttpResponse<UserSession> response = new VerifyPasswordRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            setUserSession(response.getObject());
        }
        return response;
    }

    //Logout
    public void logout() {
        // Purely local: no request is sent, and the Cognito session is cleared before the user
        // session while the API session is kept for later calls.
        setCognitoSession(null);
        setUserSession(null);
    }

    //RegisterPushToken
    public HttpResponse<PushRegistration> registerPushToken(String pushToken) throws Throwable {
        // The push token is passed to the request as a plain string, and the response is returned
        // without any session update.
        return new RegisterPushTokenRequest(this, pushToken).execute();
    }

    //GetUserDetails
    public HttpResponse<UserDetails> getUserDetails() throws Throwable {
        // The refresh target for many other methods in this class; those callers discard its
        // response and only keep its side effect on the stored session.
        HttpResponse<UserDetails> response = new GetUserDetailsRequest(this).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            // Requires a stored user session, since getUserSession() is not null-checked; setting
            // details on the session may in turn fire onUserDetailsChanged through the registered
            // listener.
            getUserSession().setUserDetails(response.getObject());
        }
        return response;
    }

    //UpdateUserDetails
    public HttpResponse<UserDetails> updateUserDetails(UpdateUserDetailsParams params) throws Throwable {
        // On 200 the returned details replace the session's details directly, so no extra
        // getUserDetails round trip is needed here.
        HttpResponse<UserDetails> response = new UpdateUserDetailsRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            getUserSession().setUserDetails(response.getObject());
        }
        return response;
    }

    //GetConfig
    public HttpResponse<Configuration[]> getConfigs() throws Throwable {
        return new GetConfigRequest(this).execute();
    }

    //GetAwsConfig
    public HttpResponse<AWSConfig> getAWSConfig() throws Throwable {
        return new GetAwsConfigRequest(this).execute();
    }

    //GetMenuStats
    public HttpResponse<MenuStats> getMenuStats() throws Throwable {
        return new GetMenuStatsRequest(this).execute();
    }

    //RefreshCognitoSession
    public HttpResponse<CognitoSession> refreshCognitoSession() throws Throwable {
        // On 200 the stored Cognito session is replaced; on any other code the old one is kept.
        HttpResponse<CognitoSession> response = new RefreshCognitoSessionRequest(this).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            setCognitoSession(response.getObject());
        }
        return response;
    }

    //DomainConfirmation
    public HttpResponse<Boolean> requestDomainConfirmation() throws Throwable {
        return new DomainConfirmationRequest(this).execute();
    }

    //UpdateMarket
    public HttpResponse<Boolean> updateMarket(UpdateMarketParams params) throws Throwable {
        // The update response is only a Boolean, so on 200 the details are fetched again to bring
        // the stored session in line with the server.
        HttpResponse<Boolean> response = new UpdateMarketRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            // The refresh response is discarded, and any exception it throws escapes from
            // updateMarket even though the market update itself succeeded; the same applies to
            // every method below that refreshes this way.
            getUserDetails();
        }
        return response;
    }

    //GetCouponFilters
    public HttpResponse<CouponFilter[]> getCouponFilters(GetCouponFiltersParams params) throws Throwable {
        return new GetCouponFiltersRequest(this, params).execute();
    }

    //GetLocations
    public HttpResponse<List<Location>> getLocations(GetLocationsParams params) throws Throwable {
        return new GetLocationsRequest(this, params).execute();
    }

    //GetLocationsList
    public HttpResponse<LocationsList> getLocationsList(GetLocationsParams params) throws Throwable {
        return new GetLocationsListRequest(this, params).execute();
    }

    //GetLocationsById
    public HttpResponse<List<Location>> getLocationsById(GetLocationsByIdParams params) throws Throwable {
        return new GetLocationsByIdRequest(this, params).execute();
    }

    //GetOrganisationLocations
    public HttpResponse<List<Location>> getOrganisationLocations(GetLocationsParams params) throws Throwable {
        return new GetOrganisationLocationsRequest(this, params).execute();
    }

    //GetGroceryLocations
    public HttpResponse<List<Location>> getGroceryLocations(GetLocationsParams params) throws Throwable {
        return new GetGroceryLocationsRequest(this, params).execute();
    }

    //GetLocation
    public HttpResponse<Location> getLocation(GetLocationParams params) throws Throwable {
        // The request returns a pair of user details and a location rather than a bare location,
        // and this method splits it apart.
        HttpResponse<Map.Entry<UserDetails, Location>> response = new GetLocationRequest(this, params).execute();
        Map.Entry<UserDetails, Location> entry = response.getObject();
        // A null pair (for example a failed response) yields null details and a null location, so
        // no session update happens and the wrapped response carries null.
        UserDetails details = entry != null ? entry.getKey() : null;
        Location location = entry != null ? entry.getValue() : null;
        if (details != null) {
            // Only the account type is copied into the existing details; this needs both a user
            // session and its details to be non-null whenever the pair carries details.
            getUserSession().getUserDetails().setAccountType(details.getAccountType());
        }
        // Rewraps the original response with just the location, so callers see the usual response
        // shape with the location as its object.
        return new HttpResponse<Location>(response, location);
    }

    //GetClosestOrganizationLocation
    public HttpResponse<Location> getClosestOrganizationLocation(GetClosestOrganizationLocationParams params) throws Throwable {
        return new GetClosestOrganizationLocationRequest(this, params).execute();
    }

    //GetCoupons
    public HttpResponse<Coupon[]> getCoupons(GetCouponsParams params) throws Throwable {
        return new GetCouponsRequest(this, params).execute();
    }

    //PublishCouponRedemptions
    public HttpResponse<Void> publishCouponRedemptions(PublishRedemptionsParams params, String fccNumber) throws Throwable {
        // The fcc number is passed alongside the params rather than inside them; the same split
        // appears in the punchcard scan and redemption calls below.
        return new PublishCouponRedemptionsRequest(this,params, fccNumber).execute();
    }

    //GetPunchcards
    public HttpResponse<Punchcard[]> getPunchcards(GetPunchcardsParams params) throws Throwable {
        return new GetPunchcardsRequest(this, params).execute();
    }

    //GetDefaultPunchcardsTab
    public HttpResponse<PunchcardsTab> getDefaultPunchcardsTab() throws Throwable {
        return new GetDefaultPunchcardsTab(this).execute();
    }

    //GetPunchcardsDetails
    public HttpResponse<Punchcard[]> getPunchcardsDetails(GetPunchcardsDetailsParams params) throws Throwable {
        return new GetPunchcardsDetailsRequest(this, params).execute();
    }

    //PublishPunchcardScans
    public HttpResponse<Punchcard[]> publishPunchcardScans(PublishPunchcardScansParams params, String fccNumber) throws Throwable {
        return new PublishPunchcardScansRequest(this,params, fccNumber).execute();
    }

    //PublishPunchcardRedemptions
    public HttpResponse<Void> publishPunchcardRedemptions(PublishRedemptionsParams params, String fccNumber) throws Throwable {
        return new PublishPunchcardRedemptionsRequest(this,params, fccNumber).execute();
    }

    //GetSavings
    public HttpResponse<List<OrganizationSavings>> getSavings(GetSavingsParams params) throws Throwable {
        return new GetSavingsRequest(this, params).execute();
    }

    //UpdateSaving
    public HttpResponse<Void> updateSaving(UpdateSavingParams params) throws Throwable {
        return new UpdateSavingRequest(this, params).execute();
    }

    //GetSponsorsInfo
    public HttpResponse<SponsorsInfo> getSponsorsInfo(GetSponsorsInfoParams params) throws Throwable {
        return new GetSponsorsInfoRequest(this, params).execute();
    }

    //GetCounts
    public HttpResponse<List<Count>> getCounts(GetCountsParams params) throws Throwable {
        return new GetCountsRequest(this, params).execute();
    }

    //GetDiscoverCounts
    public HttpResponse<List<Count>> getDiscoverCounts(GetCountsParams params) throws Throwable {
        // Delegates to getCounts with whatever setTypes returns after applying the discover types;
        // any types the caller set on params are replaced by TYPES_DISCOVER.
        return getCounts(params.setTypes(GetCountsParams.TYPES_DISCOVER));
    }

    //GetDashboardCellOptions
    public HttpResponse<DashboardCellOption[]> getDashboardCellOptions() throws Throwable {
        return new GetDashboardCellOptionsRequest(this).execute();
    }

    //SetDashboardCellOption
    public HttpResponse<DashboardCellValue> setDashboardCellOption(SetDashboardCellOptionParams params) throws Throwable {
        return new SetDashboardCellOptionRequest(this, params).execute();
    }

    //GetDashboardCellValue
    public HttpResponse<DashboardCellValue> getDashboardCellValue(GetDashboardCellValueParams params) throws Throwable {
        return new GetDashboardCellValueRequest(this, params).execute();
    }

    //GetDashboardAlerts
    public HttpResponse<DashboardAlertsResult> getDashboardAlerts(GetDashboardAlertsParams params) throws Throwable {
        return new GetDashboardAlertsRequest(this, params).execute();
    }

    //SetLocationFavorite
    public HttpResponse<Void> setLocationFavorite(SetLocationFavoriteParams params) throws Throwable {
        return new SetLocationFavoriteRequest(this, params).execute();
    }

    //GetMarkets
    public HttpResponse<Market[]> getMarkets() throws Throwable {
        return new GetMarketsRequest(this).execute();
    }

    //GetMapLabels
    public HttpResponse<MapLabel[]> getMapLabels() throws Throwable {
        return new GetMapLabelsRequest(this).execute();
    }

    //GetShoppingLists
    public HttpResponse<ShoppingList[]> getShoppingLists(GetShoppingListsParams params) throws Throwable {
        return new GetShoppingListsRequest(this, params).execute();
    }

    //UpdateShoppingList
    public HttpResponse<String> updateShoppingList(UpdateShoppingListParams params) throws Throwable {
        return new UpdateShoppingListRequest(this, params).execute();
    }

    //DeleteShoppingList
    public HttpResponse<Void> deleteShoppingList(DeleteShoppingListParams params) throws Throwable {
        return new DeleteShoppingListRequest(this, params).execute();
    }

    //GetListEnabledOrganizations
    public HttpResponse<java.util.Map.Entry<Organization, Location>[]> getListEnabledOrganizations(GetListEnabledOrganizationsParams params) throws Throwable {
        // Each array element pairs an organization with a location, returned as the request
        // produced it.
        return new GetListEnabledOrganizationsRequest(this, params).execute();
    }

    //GetListEnabledOrganizationLocations
    public HttpResponse<List<Location>> getListEnabledOrganizationLocations(GetListEnabledOrganizationLocationsParams params) throws Throwable {
        return new GetListEnabledOrganizationLocationsRequest(this, params).execute();
    }

    //PublishEvent
    public HttpResponse<Boolean> publishEvent(PublishEventParams[] params, String organizationFccNumber) throws Throwable {
        // Takes an array so several events go out in one request, together with the organization
        // fcc number.
        return new PublishEventRequest(this, params, organizationFccNumber).execute();
    }

    //GetStaticContent
    public HttpResponse<StaticContent> getStaticContent(GetStaticContentParams params) throws Throwable {
        return new GetStaticContentRequest(this, params).execute();
    }

    //GetBrandedContent
    public HttpResponse<String> getBrandedContent(GetBrandedContentParams params) throws Throwable {
        return new GetBrandedContentRequest(this, params).execute();
    }

    //GetAdvertisementArticle
    public HttpResponse<AdvertisementArticle> getAdvertisementArticle(GetAdvertisementArticleParams params) throws Throwable {
        return new GetAdvertisementArticleRequest(this, params).execute();
    }

    //GetPaymentDetails
    public HttpResponse<PaymentDetails> getPaymentDetails(GetPaymentDetailsParams params) throws Throwable {
        return new GetPaymentDetailsRequest(this, params).execute();
    }

    //UpdatePaymentDetails
    public HttpResponse<PaymentDetails> updatePaymentDetails(UpdatePaymentDetailsParams params) throws Throwable {
        return new UpdatePaymentDetailsRequest(this, params).execute();
    }

    //DeletePaymentDetails
    public HttpResponse<Void> deletePaymentDetails() throws Throwable {
        return new DeletePaymentDetailsRequest(this).execute();
    }

    //CreateSubscription
    public HttpResponse<SubscriptionResult> createSubscription(CreateSubscriptionParams params) throws Throwable {
        // Runs the subscription request, then refreshes the user details only when the status code
        // below indicates creation.
        HttpResponse<SubscriptionResult> response = new CreateSubscriptionRequest(this, params).execute();
        // Success here is 201 only; a 200 response is returned without refreshing the user
        // details.
        if (response.getCode() == HttpURLConnection.HTTP_CREATED) {
            getUserDetails();
        }
        return response;
    }

    //ValidateActivationCode
    public HttpResponse<CodeValidationResult> validateActivationCode(ValidateActivationCodeParams params) throws Throwable {
        return new ValidateActivationCodeRequest(this, params).execute();
    }

    //ConsumeActivationCode
    public HttpResponse<CodeActivationResult> consumeActivationCode(ConsumeActivationCodeParams params) throws Throwable {
        HttpResponse<CodeActivationResult> response = new ConsumeActivationCodeRequest(this, params).execute();
        // Like createSubscription, only a 201 status triggers the details refresh.
        if (response.getCode() == HttpURLConnection.HTTP_CREATED) {
            getUserDetails();
        }
        return response;
    }

    //GetFullAccessLoad
    public HttpResponse<FullAccessLoad> getFullAccessLoad(GetFullAccessLoadParams params) throws Throwable {
        return new GetFullAccessLoadRequest(this, params).execute();
    }

    //GetFullAccessCategoryLoad
    public HttpResponse<List<FullAccessOrganizationLoad>> getFullAccessCategoryLoad(GetFullAccessCategoryLoadParams params) throws Throwable {
        return new GetFullAccessCategoryLoadRequest(this, params).execute();
    }

    //NotifyTourTaken
    public HttpResponse<Boolean> notifyTourTaken() throws Throwable {
        // The server's Boolean is returned unchanged; on 200 the details are fetched again so the
        // stored session reflects the change.
        HttpResponse<Boolean> response = new NotifyTourTakenRequest(this).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            getUserDetails();
        }
        return response;
    }

    //PostShareChannel
    public HttpResponse<Boolean> postShareChannel(PostShareChannelParams params) throws Throwable {
        return new PostShareChannelRequest(this, params).execute();
    }

    //GetShareStatus
    public HttpResponse<ShareStatus> getShareStatus(GetShareStatusParams params) throws Throwable {
        return new GetShareStatusRequest(this, params).execute();
    }

    //ClaimShare
    public HttpResponse<ClaimShareResult> claimShare(ClaimShareParams params) throws Throwable {
        // A successful claim (200) is followed by a details refresh; the claim result itself is
        // not written into the session.
        HttpResponse<ClaimShareResult> response = new ClaimShareRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            getUserDetails();
        }
        return response;
    }

    //GetAffiliateDetails
    public HttpResponse<Affiliate> getAffiliateDetails(GetAffiliateDetailsParams params) throws Throwable {
        return new GetAffiliateDetailsRequest(this, params).execute();
    }
    //UpdateUserAffiliate
    public HttpResponse<UpdateAffiliateResult> updateUserAffiliate(UpdateUserAffiliateParams params) throws Throwable {
        // On 200 the user details are fetched again, as the affiliate update result is not written
        // into the session directly.
        HttpResponse<UpdateAffiliateResult> response = new UpdateUserAffiliateRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            getUserDetails();
        }
        return response;
    }

    //ClearUserAffiliate
    public HttpResponse<Void> clearUserAffiliate() throws Throwable {
        // Clearing the affiliate has no response body, so the refresh on 200 is the only way the
        // stored details change.
        HttpResponse<Void> response = new ClearUserAffiliateRequest(this).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            getUserDetails();
        }
        return response;
    }

    //ClaimAffiliateTrail
    public HttpResponse<ClaimAffiliateTrialResult> claimAffiliateTrail() throws Throwable {
        // Same refresh-on-200 pattern as the other affiliate calls.
        HttpResponse<ClaimAffiliateTrialResult> response = new ClaimAffiliateTrialRequest(this).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            getUserDetails();
        }
        return response;
    }

    //SetPromoterDetails
    public HttpResponse<Void> setPromoterDetails(SetPromoterDetailsParams params) throws Throwable {
        // The promoter update returns no body; on 200 the stored details are refreshed through
        // getUserDetails.
        HttpResponse<Void> response = new SetPromoterDetailsRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            getUserDetails();
        }
        return response;
    }

    //GetPromoterDetails
    public HttpResponse<Promoter> getPromoterDetails(GetPromoterDetailsParams params) throws Throwable {
        return new GetPromoterDetailsRequest(this, params).execute();
    }

    //RegisterSubpromoter
    public HttpResponse<Void> registerSubpromoter() throws Throwable {
        // Refreshes the details on 200, as the subpromoter registration returns no body.
        HttpResponse<Void> response = new RegisterSubpromoterRequest(this).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            getUserDetails();
        }
        return response;
    }

    //GetPromoterStatus
    public HttpResponse<PromoterStatus> getPromoterStatus() throws Throwable {
        // Read-only status call that leaves the stored sessions unchanged.
        return new GetPromoterStatusRequest(this).execute();
    }

    //PostPromoteChannel
    public HttpResponse<Boolean> postPromoteChannel(PostPromoteChannelParams params) throws Throwable {
        return new PostPromoteChannelRequest(this, params).execute();
    }

    //GetFeed
    public HttpResponse<List<FeedEntry>> getFeed(GetFeedParams params) throws Throwable {
        return new GetFeedRequest(this, params).execute();
    }

    //GetLocationFeed
    public HttpResponse<List<FeedEntry>> getLocationFeed(GetLocationFeedParams params) throws Throwable {
        return new GetLocationFeedRequest(this, params).execute();
    }

    //GetFeedFeaturedEntries
    public HttpResponse<List<FeedEntry>> getFeedFeaturedEntries(GetFeedFeaturedEntriesParams params) throws Throwable {
        return new GetFeedFeaturedEntriesRequest(this, params).execute();
    }

    //HideFeedEntry
    public HttpResponse<Void> hideFeedEntry(HideFeedEntryParams params) throws Throwable {
        // Hiding an entry sends the request only; no local list or session is updated.
        return new HideFeedEntryRequest(this, params).execute();
    }

    //GetTips
    public HttpResponse<List<Tip>> getTips(GetTipsParams params) throws Throwable {
        return new GetTipsRequest(this, params).execute();
    }

    //HideTip
    public HttpResponse<Void> hideTip(HideTipParams params) throws Throwable {
        // As with hideFeedEntry, only the request is sent.
        return new HideTipRequest(this, params).execute();
    }

    //GetCollections
    public HttpResponse<List<Collection>> getCollections(GetCollectionsParams params) throws Throwable {
        return new GetCollectionsRequest(this, params).execute();
    }

    //GetCuratedCollections
    public HttpResponse<List<CuratedCollection>> getCuratedCollections(GetCollectionsParams params) throws Throwable {
        return new GetCuratedCollectionsRequest(this, params).execute();
    }

    //GetCuratedCollection
    public HttpResponse<CuratedCollection> getCuratedCollection(GetCollectionParams params) throws Throwable {
        return new GetCuratedCollectionRequest(this, params).execute();
    }

    //UpdateCuratedCollection
    public HttpResponse<CuratedCollection> updateCuratedCollection(UpdateCuratedCollectionParams params) throws Throwable {
        // On 200 the user details are refreshed after the curated collection update; the updated
        // collection is still returned to the caller.
        HttpResponse<CuratedCollection> response = new UpdateCuratedCollectionRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            getUserDetails();
        }
        return response;
    }

    //GetUserCollections
    public HttpResponse<List<UserCollection>> getUserCollections(GetCollectionsParams params) throws Throwable {
        return new GetUserCollectionsRequest(this, params).execute();
    }

    //CreateUserCollection
    public HttpResponse<UserCollection> createUserCollection(CreateUserCollectionParams params) throws Throwable {
        // Creating, updating or deleting a user collection each refresh the user details on 200.
        HttpResponse<UserCollection> response = new CreateUserCollectionRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            getUserDetails();
        }
        return response;
    }

    //GetUserCollection
    public HttpResponse<UserCollection> getUserCollection(GetCollectionParams params) throws Throwable {
        return new GetUserCollectionRequest(this, params).execute();
    }

    //UpdateUserCollection
    public HttpResponse<UserCollection> updateUserCollection(UpdateUserCollectionParams params) throws Throwable {
        HttpResponse<UserCollection> response = new UpdateUserCollectionRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            getUserDetails();
        }
        return response;
    }

    //DeleteUserCollection
    public HttpResponse<Void> deleteUserCollection(DeleteUserCollectionParams params) throws Throwable {
        HttpResponse<Void> response = new DeleteUserCollectionRequest(this, params).execute();
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            getUserDetails();
        }
        return response;
    }

    //AddToUserCollection
    public HttpResponse<UserCollection> addToUserCollection(AddToUserCollectionParams params) throws Throwable {
        // Unlike create, update and delete, adding to a collection does not refresh the user
        // details; the same holds for both remove calls below.
        return new AddToUserCollectionRequest(this, params).execute();
    }

    //RemoveMultipleFromUserCollection
    public HttpResponse<UserCollection> removeMultipleFromUserCollection(RemoveMultipleFromUserCollectionParams params) throws Throwable {
        return new RemoveMultipleFromUserCollectionRequest(this, params).execute();
    }

    //RemoveSingleFromUserCollections
    public HttpResponse<Boolean> removeSingleFromUserCollections(RemoveSingleFromUserCollectionsParams params) throws Throwable {
        // Returns only a Boolean outcome instead of the changed collection that the other remove
        // call returns.
        return new RemoveSingleFromUserCollectionsRequest(this, params).execute();
    }

    /**
     * Field initializers run before the constructor body, so this listener exists before any call
     * to setUserSession can register it.
     */
    private final UserSession.Listener mUserSessionListener = new UserSession.Listener() {

        @Override
        public final void onUserDetailsChanged(UserDetails oldDetails, UserDetails newDetails) {
            // Forwards to the manager's overridable hook, so subclasses override
            // onUserDetailsChanged instead of replacing the listener.
            ApiManager.this.onUserDetailsChanged(oldDetails, newDetails);
        }
    };

    /**
     * Empty by default; called with the old and new details whenever a session this manager
     * registered on reports a change.
     */
    protected void onUserDetailsChanged(UserDetails oldDetails, UserDetails newDetails) {

    }

    /**
     * The five request-executed callbacks below share this shape: the request, its response (raw
     * type) and any error; all are empty here, so overriding them in a subclass is the only way to
     * observe finished requests.
     */
    @Override
    public void onDeleteRequestExecuted(DeleteRequest request, HttpResponse result, Throwable error) {

    }

    @Override
    public void onGetRequestExecuted(GetRequest request, HttpResponse result, Throwable error) {

    }

    @Override
    public void onHeadRequestExecuted(HeadRequest request, HttpResponse result, Throwable error) {

    }

    @Override
    public void onPostRequestExecuted(PostRequest request, HttpResponse result, Throwable error) {

    }

    /**
     * Like the other callbacks, does nothing unless a subclass overrides it.
     */
    @Override
    public void onPutRequestExecuted(PutRequest request, HttpResponse result, Throwable error) {

    }
}
