/*
 * Holds a user's account profile and preferences, and converts them to and from a flat JSONObject
 * whose keys are the constants below. There are three ways to build one: an empty constructor that
 * fills in sentinel values, a copy constructor that duplicates the nested Location, Affiliate and
 * Promoter objects, and a JSON constructor that reads each key with lenient opt lookups.
 * toJSONObject writes the same keys back, encoding booleans as 1 or 0, and it writes the two alert
 * keys whose presence signals support only when that support was recorded. equals compares scalar
 * fields directly but compares nested objects only by id or code. Both JSON paths send every
 * failure through rethrow, so callers see no checked exceptions.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * The object is mutable and has no synchronization. Getters return the stored reference and
 * setters store the given one, so nested objects end up shared with callers.
 */
public class UserDetails {
    /**
     * Email and nickname are null after the no-argument constructor. When built from JSON that
     * lacks these keys they are the empty string instead, because optString returns "" for a
     * missing key.
     */
    private String mEmail;
    private String mNickname;
    private AccountType mAccountType;
    private boolean mIsStaff;
    private boolean mIsPreviewUser;
    private boolean mShowSavings;
    private boolean mShowPunchcards;
    /**
     * Most int fields start at Integer.MIN_VALUE in the no-argument constructor but read as 0 when
     * their key is missing from JSON. A caller can therefore meet either value for "not provided".
     */
    private int mMarketId;
    /**
     * The field is a float but is parsed with optInt, so a JSON value of 2.7 is truncated to 2 and
     * stored as 2.0f.
     */
    private float mMarketRadius;
    private float mDefaultMarketRadius;
    private boolean mHasLocationReminders;
    /**
     * isLocationAlertEnabled, equals and toJSONObject all treat null exactly like NEVER.
     */
    private LocationAlertMode mLocationAlertMode;
    private boolean mAlertNewCoupons;
    private boolean mAlertCoolSuggestions;
    private boolean mAlertFavoriteExpiration;
    private boolean mAlertMarketChange;
    /**
     * This is true only when the parsed JSON contained the alert_trial_claim key at all, whatever
     * its value. It decides whether toJSONObject writes mAlertTrialClaim back.
     */
    private boolean mSupportsTrialClaimAlert;
    private boolean mAlertTrialClaim;
    /**
     * This works the same way as mSupportsTrialClaimAlert, but for
     * alert_promoter_received_purchase.
     */
    private boolean mSupportsPromoterReceivedPurchaseAlert;
    private boolean mAlertPromoterReceivedPurchase;
    private boolean mAlertSubscriptionReminders;
    private int mExpirationAlertDays;
    /**
     * Neither the setters nor the parser check ranges here; any int, including negatives, is kept
     * as given.
     */
    private int mNotificationTimeHours;
    private int mNotificationTimeMinutes;
    private Location mPrimaryGroceryStore;
    private int mShoppingListsCount;
    private int mOsAlertStatus;
    private String mSharingUrlFATrial;
    private boolean mIsLightMap;
    private Affiliate mAffiliate;
    private Promoter mBenefitingPromoter;
    private Promoter mPromoter;
    private boolean mSolicitFullAccess;
    /**
     * Unlike the other int fields, this one starts at 0 in the no-argument constructor, which
     * matches what optInt returns for a missing key.
     */
    private int mUpgradeFreeTrialOfferCount;
    private String mDomainConfirmationEmailCommunityName;
    private boolean mShowUpgradeFreeTrialScreen;
    private boolean mShowDontLoseYourCouponsScreen;
    private boolean mShowFullAccessEndedScreen;
    private boolean mShowAppNeedsUpdateScreen;
    private boolean mShowCheckDomainConfirmationEmailScreen;
    private boolean mShowTourScreen;
    /**
     * This is the only string read with an explicit null fallback, so a missing skin key leaves
     * null rather than "".
     */
    private String mSkin;

    /**
     * The JSON constructor and toJSONObject share these keys. Renaming one changes both the format
     * that is read and the format that is written.
     */
    private static final String JSON_KEY_EMAIL = "email";
    private static final String JSON_KEY_NICKNAME = "nickname";
    private static final String JSON_KEY_ACCOUNT_TYPE = "account_type";
    private static final String JSON_KEY_IS_STAFF = "is_staff";
    private static final String JSON_KEY_IS_PREVIEW_USER = "is_preview_user";
    private static final String JSON_KEY_SHOW_SAVINGS = "show_savings";
    private static final String JSON_KEY_SHOW_PUNCHCARDS = "my_punchcards";
    private static final String JSON_KEY_CURRENT_MARKET_ID = "current_market_id";
    private static final String JSON_KEY_MARKET_RADIUS = "market_radius";
    private static final String JSON_KEY_DEFAULT_MARKET_RADIUS = "default_market_radius";
    private static final String JSON_KEY_HAS_LOCATION_REMINDERS = "has_location_reminders";
    /**
     * This key carries the integer value of mLocationAlertMode rather than a 0/1 flag.
     */
    private static final String JSON_KEY_ALERT_FAVORITE_LOCATION = "alert_favorite_location";
    private static final String JSON_KEY_ALERT_NEW_COUPONS = "alert_new_coupons";
    private static final String JSON_KEY_ALERT_COOL_SUGGESTIONS = "alert_cool_suggestions";
    private static final String JSON_KEY_FAVORITE_EXPIRATION_ALERT = "favorite_expiration_alert";
    private static final String JSON_KEY_ALERT_MARKET_CHANGE = "alert_market_change";
    private static final String JSON_KEY_ALERT_TRIAL_CLAIM = "alert_trial_claim";
    private static final String JSON_KEY_ALERT_PROMOTER_RECEIVED_PURCHASE = "alert_promoter_received_purchase";
    private static final String JSON_KEY_ALERT_SUBSCRIPTION_REMINDERS = "alert_subscription_reminders";
    private static final String JSON_KEY_EXPIRATION_ALERT_DAYS = "expiration_alert_days";
    private static final String JSON_KEY_NOTIFICATION_TIME_HOURS = "notification_time_hours";
    private static final String JSON_KEY_NOTIFICATION_TIME_MINUTES = "notification_time_minutes";
    private static final String JSON_KEY_PRIMARY_GROCERY_STORE = "primary_grocery_store";
    private static final String JSON_KEY_SHOPPING_LISTS = "shopping_lists";
    private static final String JSON_KEY_OS_ALERT_STATUS = "os_alert_status";
    private static final String JSON_KEY_SHARING_URL_FA_TRIAL = "sharing_url_fa_trial";
    private static final String JSON_KEY_LIGHT_MAP = "light_map";
    private static final String JSON_KEY_AFFILIATE = "affiliate";
    private static final String JSON_KEY_BENEFITING_PROMOTER = "benefiting_promoter";
    private static final String JSON_KEY_PROMOTER = "promoter";
    private static final String JSON_KEY_FULL_ACCESS_SOLICIT = "full_access_solicit";
    private static final String JSON_KEY_UPGRADE_FREE_TRIAL_OFFER_COUNT = "upgrade_free_trial_offer_count";
    private static final String JSON_KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_COMMUNITY_NAME = "check_your_domain_confirmation_email_community_name";
    private static final String JSON_KEY_UPGRADE_FREE_TRIAL_SHOW_SCREEN = "upgrade_free_trial_show_screen";
    private static final String JSON_KEY_DONT_LOSE_YOUR_COUPONS_SHOW_SCREEN = "dont_lose_your_coupons_show_screen";
    private static final String JSON_KEY_FULL_ACCESS_ENDED_SHOW_SCREEN = "full_access_ended_show_screen";
    private static final String JSON_KEY_APP_NEEDS_UPDATE_SHOW_SCREEN = "app_needs_update_show_screen";
    private static final String JSON_KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_SHOW_SCREEN = "check_your_domain_confirmation_email_show_screen";
    private static final String JSON_KEY_SHOW_TOUR = "show_tour";
    private static final String JSON_KEY_SKIN = "skin";

    /**
     * Every field is set explicitly. Most ints get Integer.MIN_VALUE, radii get NaN, references
     * get null and flags get false, except mUpgradeFreeTrialOfferCount, which gets 0.
     */
    public UserDetails() {
        mEmail = null;
        mNickname = null;
        mAccountType = null;
        mIsStaff = false;
        mIsPreviewUser = false;
        mShowSavings = false;
        mShowPunchcards = false;
        mMarketId = Integer.MIN_VALUE;
        // NaN survives equals through Float.compare, but JSONObject.put rejects non-finite
        // numbers. toJSONObject on an object left in this state therefore throws a JSONException
        // unless both radii are set first.
        mMarketRadius = Float.NaN;
        mDefaultMarketRadius = Float.NaN;
        mHasLocationReminders = false;
        mLocationAlertMode = null;
        mAlertNewCoupons = false;
        mAlertCoolSuggestions = false;
        mAlertFavoriteExpiration = false;
        mAlertMarketChange = false;
        mSupportsTrialClaimAlert = false;
        mAlertTrialClaim = false;
        mSupportsPromoterReceivedPurchaseAlert = false;
        mAlertPromoterReceivedPurchase = false;
        mAlertSubscriptionReminders = false;
        mExpirationAlertDays = Integer.MIN_VALUE;
        mNotificationTimeHours = Integer.MIN_VALUE;
        mNotificationTimeMinutes = Integer.MIN_VALUE;
        mPrimaryGroceryStore = null;
        mShoppingListsCount = Integer.MIN_VALUE;
        mOsAlertStatus = Integer.MIN_VALUE;
        mSharingUrlFATrial = null;
        mIsLightMap = false;
        mAffiliate = null;
        mBenefitingPromoter = null;
        mPromoter = null;
        mSolicitFullAccess = false;
        mUpgradeFreeTrialOfferCount = 0;
        mDomainConfirmationEmailCommunityName = null;
        mShowUpgradeFreeTrialScreen = false;
        mShowDontLoseYourCouponsScreen = false;
        mShowFullAccessEndedScreen = false;
        mShowAppNeedsUpdateScreen = false;
        mShowCheckDomainConfirmationEmailScreen = false;
        mShowTourScreen = false;
        mSkin = null;
    }

    /**
     * Scalars are copied, and String, AccountType and LocationAlertMode references are shared. The
     * nested store, affiliate and promoters are rebuilt through their own copy constructors, so
     * the copy and the source hold different nested instances. A null argument throws
     * NullPointerException at the first field read.
     */
    public UserDetails(UserDetails other) {
        mEmail = other.mEmail;
        mNickname = other.mNickname;
        mAccountType = other.mAccountType;
        mIsStaff = other.mIsStaff;
        mIsPreviewUser = other.mIsPreviewUser;
        mShowSavings = other.mShowSavings;
        mShowPunchcards = other.mShowPunchcards;
        mMarketId = other.mMarketId;
        mMarketRadius = other.mMarketRadius;
        mDefaultMarketRadius = other.mDefaultMarketRadius;
        mHasLocationReminders = other.mHasLocationReminders;
        mLocationAlertMode = other.mLocationAlertMode;
        mAlertNewCoupons = other.mAlertNewCoupons;
        mAlertCoolSuggestions = other.mAlertCoolSuggestions;
        mAlertFavoriteExpiration = other.mAlertFavoriteExpiration;
        mAlertMarketChange = other.mAlertMarketChange;
        mSupportsTrialClaimAlert = other.mSupportsTrialClaimAlert;
        mAlertTrialClaim = other.mAlertTrialClaim;
        mSupportsPromoterReceivedPurchaseAlert = other.mSupportsPromoterReceivedPurchaseAlert;
        mAlertPromoterReceivedPurchase = other.mAlertPromoterReceivedPurchase;
        mAlertSubscriptionReminders = other.mAlertSubscriptionReminders;
        mExpirationAlertDays = other.mExpirationAlertDays;
        mNotificationTimeHours = other.mNotificationTimeHours;
        mNotificationTimeMinutes = other.mNotificationTimeMinutes;
        // A null store stays null; a non-null one is replaced by a fresh Location built from it.
        mPrimaryGroceryStore = (other.mPrimaryGroceryStore != null) ? new Location(other.mPrimaryGroceryStore) : null;
        mShoppingListsCount = other.mShoppingListsCount;
        mOsAlertStatus = other.mOsAlertStatus;
        mSharingUrlFATrial = other.mSharingUrlFATrial;
        mIsLightMap = other.mIsLightMap;
        mAffiliate = (other.mAffiliate != null) ? new Affiliate(other.mAffiliate) : null;
        mBenefitingPromoter = (other.mBenefitingPromoter != null) ? new Promoter(other.mBenefitingPromoter) : null;
        mPromoter = (other.mPromoter != null) ? new Promoter(other.mPromoter) : null;
        mSolicitFullAccess = other.mSolicitFullAccess;
        mUpgradeFreeTrialOfferCount = other.mUpgradeFreeTrialOfferCount;
        mDomainConfirmationEmailCommunityName = other.mDomainConfirmationEmailCommunityName;
        mShowUpgradeFreeTrialScreen = other.mShowUpgradeFreeTrialScreen;
        mShowDontLoseYourCouponsScreen = other.mShowDontLoseYourCouponsScreen;
        mShowFullAccessEndedScreen = other.mShowFullAccessEndedScreen;
        mShowAppNeedsUpdateScreen = other.mShowAppNeedsUpdateScreen;
        mShowCheckDomainConfirmationEmailScreen = other.mShowCheckDomainConfirmationEmailScreen;
        mShowTourScreen = other.mShowTourScreen;
        mSkin = other.mSkin;
    }

    /**
     * Fields are read leniently. Missing or non-numeric numeric keys give 0, and missing string
     * keys give "". Flags are true only for the integer 1, so 0, 2 or an absent key all give
     * false. A null argument throws NullPointerException inside the try, and rethrow passes it on.
     */
    public UserDetails(JSONObject json) {
        try {
            mEmail = json.optString(JSON_KEY_EMAIL);
            mNickname = json.optString(JSON_KEY_NICKNAME);
            mAccountType = AccountType.findByValue(json.optString(JSON_KEY_ACCOUNT_TYPE));
            mIsStaff = (json.optInt(JSON_KEY_IS_STAFF) == 1);
            mIsPreviewUser = (json.optInt(JSON_KEY_IS_PREVIEW_USER) == 1);
            mShowSavings = (json.optInt(JSON_KEY_SHOW_SAVINGS) == 1);
            mShowPunchcards = (json.optInt(JSON_KEY_SHOW_PUNCHCARDS) == 1);
            mMarketId = json.optInt(JSON_KEY_CURRENT_MARKET_ID);
            mMarketRadius = json.optInt(JSON_KEY_MARKET_RADIUS);
            mDefaultMarketRadius = json.optInt(JSON_KEY_DEFAULT_MARKET_RADIUS);
            mHasLocationReminders = (json.optInt(JSON_KEY_HAS_LOCATION_REMINDERS, 0) == 1);
            // A missing key falls back to NEVER's integer value. This matches what toJSONObject
            // writes for a null mode, so a null mode survives a round trip as NEVER.
            mLocationAlertMode = LocationAlertMode.findByValue(json.optInt(
                    JSON_KEY_ALERT_FAVORITE_LOCATION,
                    LocationAlertMode.NEVER.value));
            mAlertNewCoupons = (json.optInt(JSON_KEY_ALERT_NEW_COUPONS) == 1);
            mAlertCoolSuggestions = (json.optInt(JSON_KEY_ALERT_COOL_SUGGESTIONS) == 1);
            mAlertFavoriteExpiration = (json.optInt(JSON_KEY_FAVORITE_EXPIRATION_ALERT) == 1);
            mAlertMarketChange = (json.optInt(JSON_KEY_ALERT_MARKET_CHANGE) == 1);
            // Presence is recorded separately from the value. With "alert_trial_claim": 0 the
            // result is supports=true and alert=false. Without the key it is supports=false and
            // alert=false, and toJSONObject then omits the key again, so the absence survives a
            // round trip.
            mSupportsTrialClaimAlert = json.has(JSON_KEY_ALERT_TRIAL_CLAIM);
            mAlertTrialClaim = (json.optInt(JSON_KEY_ALERT_TRIAL_CLAIM) == 1);
            mSupportsPromoterReceivedPurchaseAlert = json.has(JSON_KEY_ALERT_PROMOTER_RECEIVED_PURCHASE);
            mAlertPromoterReceivedPurchase = (json.optInt(JSON_KEY_ALERT_PROMOTER_RECEIVED_PURCHASE) == 1);
            mAlertSubscriptionReminders = (json.optInt(JSON_KEY_ALERT_SUBSCRIPTION_REMINDERS) == 1);
            mExpirationAlertDays = json.optInt(JSON_KEY_EXPIRATION_ALERT_DAYS);
            mNotificationTimeHours = json.optInt(JSON_KEY_NOTIFICATION_TIME_HOURS);
            mNotificationTimeMinutes = json.optInt(JSON_KEY_NOTIFICATION_TIME_MINUTES);
            // optJSONObject returns null for a missing key or a non-object value, so either case
            // leaves the store null without throwing.
            JSONObject primaryGroceryStoreJSONObject = json.optJSONObject(JSON_KEY_PRIMARY_GROCERY_STORE);
            mPrimaryGroceryStore = (primaryGroceryStoreJSONObject != null) ?
                    new Location(primaryGroceryStoreJSONObject) : null;
            mShoppingListsCount = json.optInt(JSON_KEY_SHOPPING_LISTS);
            mOsAlertStatus = json.optInt(JSON_KEY_OS_ALERT_STATUS);
            mSharingUrlFATrial = json.optString(JSON_KEY_SHARING_URL_FA_TRIAL);
            mIsLightMap = (json.optInt(JSON_KEY_LIGHT_MAP) == 1);
            // Here presence is tested with has() and the value is read with getJSONObject. A key
            // that exists but holds something other than an object, such as JSON null or a string,
            // throws JSONException, and the catch below rethrows it and aborts construction.
            mAffiliate = (json.has(JSON_KEY_AFFILIATE)) ? new Affiliate(json.getJSONObject(
                    JSON_KEY_AFFILIATE)) : null;
            mBenefitingPromoter = (json.has(JSON_KEY_BENEFITING_PROMOTER)) ? new Promoter(json.getJSONObject(
                    JSON_KEY_BENEFITING_PROMOTER)) : null;
            mPromoter = (json.has(JSON_KEY_PROMOTER)) ? new Promoter(json.getJSONObject(
                    JSON_KEY_PROMOTER)) : null;
            mSolicitFullAccess = (json.optInt(JSON_KEY_FULL_ACCESS_SOLICIT) == 1);
            mUpgradeFreeTrialOfferCount = json.optInt(JSON_KEY_UPGRADE_FREE_TRIAL_OFFER_COUNT);
            mDomainConfirmationEmailCommunityName = json.optString(JSON_KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_COMMUNITY_NAME);
            mShowUpgradeFreeTrialScreen = (json.optInt(JSON_KEY_UPGRADE_FREE_TRIAL_SHOW_SCREEN) == 1);
            mShowDontLoseYourCouponsScreen = (json.optInt(JSON_KEY_DONT_LOSE_YOUR_COUPONS_SHOW_SCREEN) == 1);
            mShowFullAccessEndedScreen = (json.optInt(JSON_KEY_FULL_ACCESS_ENDED_SHOW_SCREEN) == 1);
            mShowAppNeedsUpdateScreen = (json.optInt(JSON_KEY_APP_NEEDS_UPDATE_SHOW_SCREEN) == 1);
            mShowCheckDomainConfirmationEmailScreen = (json.optInt(JSON_KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_SHOW_SCREEN) == 1);
            mShowTourScreen = (json.optInt(JSON_KEY_SHOW_TOUR) == 1);
            // When mSkin is null, toJSONObject drops the key, and this read turns the absence back
            // into null.
            mSkin = json.optString(JSON_KEY_SKIN, null);
        } catch (Throwable thrown) {
            // Whatever was thrown, whether a JSONException from getJSONObject, a
            // NullPointerException or an error, propagates unchanged and unwrapped, even though
            // the constructor declares no checked exceptions.
            throw rethrow(thrown);
        }
    }

    public final String getEmail() {
        return mEmail;
    }

    /**
     * Setters store their argument as given, with no validation or copying. A null string or
     * object is accepted and serializes as an absent key.
     */
    public final void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public final String getNickname() {
        return mNickname;
    }

    public final void setNickname(String mNickname) {
        this.mNickname = mNickname;
    }

    public final AccountType getAccountType() {
        return mAccountType;
    }

    public final void setAccountType(AccountType mAccountType) {
        this.mAccountType = mAccountType;
    }

    public final boolean isStaff() {
        return mIsStaff;
    }

    public final void setIsStaff(boolean mIsStaff) {
        this.mIsStaff = mIsStaff;
    }

    public final boolean isPreviewUser() {
        return mIsPreviewUser;
    }

    public final void setIsPreviewUser(boolean mIsPreviewUser) {
        this.mIsPreviewUser = mIsPreviewUser;
    }

    public final boolean isShowSavings() {
        return mShowSavings;
    }

    public final void setShowSavings(boolean mShowSavings) {
        this.mShowSavings = mShowSavings;
    }

    public final boolean isShowPunchcards() {
        return mShowPunchcards;
    }

    public final void setShowPunchcards(boolean mShowPunchcards) {
        this.mShowPunchcards = mShowPunchcards;
    }

    public final int getMarketId() {
        return mMarketId;
    }

    public final void setMarketId(int mMarketId) {
        this.mMarketId = mMarketId;
    }

    public final float getMarketRadius() {
        return mMarketRadius;
    }

    public final void setMarketRadius(float mMarketRadius) {
        this.mMarketRadius = mMarketRadius;
    }

    public final float getDefaultMarketRadius() {
        return mDefaultMarketRadius;
    }

    public final void setDefaultMarketRadius(float mDefaultMarketRadius) {
        this.mDefaultMarketRadius = mDefaultMarketRadius;
    }

    public final boolean hasLocationReminders() {
        return mHasLocationReminders;
    }

    public final void setHasLocationReminders(boolean mHasLocationReminders) {
        this.mHasLocationReminders = mHasLocationReminders;
    }

    public final LocationAlertMode getLocationAlertMode() {
        return mLocationAlertMode;
    }

    public final void setLocationAlertMode(LocationAlertMode locationAlertMode) {
        this.mLocationAlertMode = locationAlertMode;
    }

    /**
     * Both null and NEVER count as disabled, so this is true only for a non-null mode other than
     * NEVER.
     */
    public final boolean isLocationAlertEnabled() {
        return this.mLocationAlertMode != null &&
                this.mLocationAlertMode != LocationAlertMode.NEVER;
    }

    public final boolean isAlertNewCoupons() {
        return mAlertNewCoupons;
    }

    public final void setAlertNewCoupons(boolean mAlertNewCoupons) {
        this.mAlertNewCoupons = mAlertNewCoupons;
    }

    public final boolean isAlertCoolSuggestions() {
        return mAlertCoolSuggestions;
    }

    public final void setAlertCoolSuggestions(boolean mAlertCoolSuggestions) {
        this.mAlertCoolSuggestions = mAlertCoolSuggestions;
    }

    public final boolean isAlertFavoriteExpiration() {
        return mAlertFavoriteExpiration;
    }

    public final void setAlertFavoriteExpiration(boolean mAlertFavoriteExpiration) {
        this.mAlertFavoriteExpiration = mAlertFavoriteExpiration;
    }

    public final boolean isAlertMarketChange() {
        return mAlertMarketChange;
    }

    public final void setAlertMarketChange(boolean mAlertMarketChange) {
        this.mAlertMarketChange = mAlertMarketChange;
    }

    /**
     * This reflects whether the trial-claim key was present in the parsed JSON. Set it to true
     * before calling toJSONObject if mAlertTrialClaim should be written at all.
     */
    public final boolean supportsTrialClaimAlert() {
        return mSupportsTrialClaimAlert;
    }

    public final void setSupportsTrialClaimAlert(boolean mSupportsTrialClaimAlert) {
        this.mSupportsTrialClaimAlert = mSupportsTrialClaimAlert;
    }

    public final boolean isAlertTrialClaim() {
        return mAlertTrialClaim;
    }

    public final void setAlertTrialClaim(boolean mAlertTrialClaim) {
        this.mAlertTrialClaim = mAlertTrialClaim;
    }

    /**
     * If this is false, toJSONObject omits the promoter-received-purchase key, and
     * mAlertPromoterReceivedPurchase is not written.
     */
    public final boolean supportsPromoterReceivedPurchaseAlert() {
        return mSupportsPromoterReceivedPurchaseAlert;
    }

    public final void setSupportsPromoterReceivedPurchaseAlert(boolean supportsPromoterReceivedPurchaseAlert) {
        this.mSupportsPromoterReceivedPurchaseAlert = supportsPromoterReceivedPurchaseAlert;
    }

    public final boolean isAlertPromoterReceivedPurchase() {
        return mAlertPromoterReceivedPurchase;
    }

    public final void setAlertPromoterReceivedPurchase(boolean alertPromoterReceivedPurchase) {
        this.mAlertPromoterReceivedPurchase = alertPromoterReceivedPurchase;
    }

    public final void setAlertSubscriptionReminders(boolean mAlertSubscriptionReminders) {
        this.mAlertSubscriptionReminders = mAlertSubscriptionReminders;
    }

    public final boolean isAlertSubscriptionReminders() {
        return mAlertSubscriptionReminders;
    }

    public final int getExpirationAlertDays() {
        return mExpirationAlertDays;
    }

    public final void setExpirationAlertDays(int mExpirationAlertDays) {
        this.mExpirationAlertDays = mExpirationAlertDays;
    }

    public final int getNotificationTimeHours() {
        return mNotificationTimeHours;
    }

    public final void setNotificationTimeHours(int mNotificationTimeHours) {
        this.mNotificationTimeHours = mNotificationTimeHours;
    }

    public final int getNotificationTimeMinutes() {
        return mNotificationTimeMinutes;
    }

    public final void setNotificationTimeMinutes(int mNotificationTimeMinutes) {
        this.mNotificationTimeMinutes = mNotificationTimeMinutes;
    }

    public final Location getPrimaryGroceryStore() {
        return mPrimaryGroceryStore;
    }

    /**
     * The given Location is stored itself, not a copy as in the copy constructor, so later changes
     * to that object show through this one.
     */
    public final void setPrimaryGroceryStore(Location mPrimaryGroceryStore) {
        this.mPrimaryGroceryStore = mPrimaryGroceryStore;
    }

    public final int getShoppingListsCount() {
        return mShoppingListsCount;
    }

    public final void setShoppingListsCount(int shoppingListsCount) {
        this.mShoppingListsCount = shoppingListsCount;
    }

    public final int getOsAlertStatus() {
        return mOsAlertStatus;
    }

    public final void setOsAlertStatus(int mOsAlertStatus) {
        this.mOsAlertStatus = mOsAlertStatus;
    }

    public final String getSharingUrlFATrial() {
        return mSharingUrlFATrial;
    }

    public final void setSharingUrlFATrial(String mSharingUrlFATrial) {
        this.mSharingUrlFATrial = mSharingUrlFATrial;
    }

    public final boolean isLightMap() {
        return mIsLightMap;
    }

    public final void setLightMap(boolean mIsLightMap) {
        this.mIsLightMap = mIsLightMap;
    }

    public final Affiliate getAffiliate() {
        return mAffiliate;
    }

    /**
     * The reference is stored as given. equals later looks only at its getCode() result.
     */
    public final void setAffiliate(Affiliate mAffiliate) {
        this.mAffiliate = mAffiliate;
    }

    public final Promoter getBenefitingPromoter() {
        return mBenefitingPromoter;
    }

    public final void setBenefitingPromoter(Promoter mBenefitingPromoter) {
        this.mBenefitingPromoter = mBenefitingPromoter;
    }

    public final Promoter getPromoter() {
        return mPromoter;
    }

    public final void setPromoter(Promoter promoter) {
        this.mPromoter = promoter;
    }

    public final boolean isSolicitFullAccess() {
        return mSolicitFullAccess;
    }

    public final void setSolicitFullAccess(boolean mSolicitFullAccess) {
        this.mSolicitFullAccess = mSolicitFullAccess;
    }

    public final int getUpgradeFreeTrialOfferCount() {
        return mUpgradeFreeTrialOfferCount;
    }

    public final void setUpgradeFreeTrialOfferCount(int upgradeFreeTrialOfferCount) {
        this.mUpgradeFreeTrialOfferCount = upgradeFreeTrialOfferCount;
    }

    public final String getDomainConfirmationEmailCommunityName() {
        return mDomainConfirmationEmailCommunityName;
    }

    public final void setDomainConfirmationEmailCommunityName(String domainConfirmationEmailCommunityName) {
        this.mDomainConfirmationEmailCommunityName = domainConfirmationEmailCommunityName;
    }

    public final boolean isShowUpgradeFreeTrialScreen() {
        return mShowUpgradeFreeTrialScreen;
    }

    public final void setShowUpgradeFreeTrialScreen(boolean showUpgradeFreeTrialScreen) {
        this.mShowUpgradeFreeTrialScreen = showUpgradeFreeTrialScreen;
    }

    public final boolean isShowDontLoseYourCouponsScreen() {
        return mShowDontLoseYourCouponsScreen;
    }

    public final void setShowDontLoseYourCouponsScreen(boolean showDontLoseYourCouponsScreen) {
        this.mShowDontLoseYourCouponsScreen = showDontLoseYourCouponsScreen;
    }

    public final boolean isShowFullAccessEndedScreen() {
        return mShowFullAccessEndedScreen;
    }

    public final void setShowFullAccessEndedScreen(boolean showFullAccessEndedScreen) {
        this.mShowFullAccessEndedScreen = showFullAccessEndedScreen;
    }

    public final boolean isShowAppNeedsUpdateScreen() {
        return mShowAppNeedsUpdateScreen;
    }

    public final void setShowAppNeedsUpdateScreen(boolean showAppNeedsUpdateScreen) {
        this.mShowAppNeedsUpdateScreen = showAppNeedsUpdateScreen;
    }

    public final boolean isShowCheckDomainConfirmationEmailScreen() {
        return mShowCheckDomainConfirmationEmailScreen;
    }

    public final void setShowCheckDomainConfirmationEmailScreen(boolean showCheckDomainConfirmationEmailScreen) {
        this.mShowCheckDomainConfirmationEmailScreen = showCheckDomainConfirmationEmailScreen;
    }

    public final boolean isShowTourScreen() {
        return mShowTourScreen;
    }

    public final void setShowTourScreen(boolean showTourScreen) {
        this.mShowTourScreen = showTourScreen;
    }

    public final String getSkin() {
        return mSkin;
    }

    public final void setSkin(String skin) {
        this.mSkin = skin;
    }

    /**
     * Builds a fresh JSONObject with the keys the JSON constructor reads, so new
     * UserDetails(d.toJSONObject()) restores most fields. put with a null value removes the key,
     * so null strings come back as "" (except mSkin, which comes back null) and null nested
     * objects come back null.
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject json = new JSONObject();
            json.put(JSON_KEY_EMAIL, mEmail);
            json.put(JSON_KEY_NICKNAME, mNickname);
            // A null account type leaves the key out; otherwise its value field is written, which
            // the JSON constructor hands to findByValue.
            json.put(JSON_KEY_ACCOUNT_TYPE, (mAccountType != null) ? mAccountType.value : null);
            json.put(JSON_KEY_IS_STAFF, mIsStaff ? 1 : 0);
            json.put(JSON_KEY_IS_PREVIEW_USER, mIsPreviewUser ? 1 : 0);
            json.put(JSON_KEY_SHOW_SAVINGS, mShowSavings ? 1 : 0);
            json.put(JSON_KEY_SHOW_PUNCHCARDS, mShowPunchcards ? 1 : 0);
            json.put(JSON_KEY_CURRENT_MARKET_ID, mMarketId);
            // Radii go out as floating-point numbers, but the JSON constructor reads them with
            // optInt. A radius of 2.5f written here therefore reads back as 2.0f.
            json.put(JSON_KEY_MARKET_RADIUS, mMarketRadius);
            json.put(JSON_KEY_DEFAULT_MARKET_RADIUS, mDefaultMarketRadius);
            json.put(JSON_KEY_HAS_LOCATION_REMINDERS, mHasLocationReminders ? 1 : 0);
            // A null mode is written as NEVER's value, the same default the JSON constructor and
            // equals use.
            json.put(JSON_KEY_ALERT_FAVORITE_LOCATION, mLocationAlertMode != null ?
                    mLocationAlertMode.value : LocationAlertMode.NEVER.value);
            json.put(JSON_KEY_ALERT_NEW_COUPONS, mAlertNewCoupons ? 1 : 0);
            json.put(JSON_KEY_ALERT_COOL_SUGGESTIONS, mAlertCoolSuggestions ? 1 : 0);
            json.put(JSON_KEY_FAVORITE_EXPIRATION_ALERT, mAlertFavoriteExpiration ? 1 : 0);
            json.put(JSON_KEY_ALERT_MARKET_CHANGE, mAlertMarketChange ? 1 : 0);
            // The key is written only when support was recorded. The JSON constructor then derives
            // support from the key's presence again, so toggling mSupportsTrialClaimAlert changes
            // both whether the key appears and what a re-parse reports.
            if (mSupportsTrialClaimAlert) {
                json.put(JSON_KEY_ALERT_TRIAL_CLAIM, mAlertTrialClaim ? 1 : 0);
            }
            if (mSupportsPromoterReceivedPurchaseAlert) {
                json.put(JSON_KEY_ALERT_PROMOTER_RECEIVED_PURCHASE, mAlertPromoterReceivedPurchase ? 1 : 0);
            }
            json.put(JSON_KEY_ALERT_SUBSCRIPTION_REMINDERS, mAlertSubscriptionReminders ? 1 : 0);
            json.put(JSON_KEY_EXPIRATION_ALERT_DAYS, mExpirationAlertDays);
            json.put(JSON_KEY_NOTIFICATION_TIME_HOURS, mNotificationTimeHours);
            json.put(JSON_KEY_NOTIFICATION_TIME_MINUTES, mNotificationTimeMinutes);
            // Each nested object delegates to its own toJSONObject. A null object drops the key,
            // which the constructor's optJSONObject and has() checks read back as null.
            json.put(JSON_KEY_PRIMARY_GROCERY_STORE,
                    mPrimaryGroceryStore != null ?
                            mPrimaryGroceryStore.toJSONObject() : null);
            json.put(JSON_KEY_SHOPPING_LISTS, mShoppingListsCount);
            json.put(JSON_KEY_OS_ALERT_STATUS, mOsAlertStatus);
            json.put(JSON_KEY_SHARING_URL_FA_TRIAL, mSharingUrlFATrial);
            json.put(JSON_KEY_LIGHT_MAP, mIsLightMap ? 1 : 0);
            // Writing null here removes the key. That matters because the constructor tests this
            // key with has() before calling getJSONObject.
            json.put(JSON_KEY_AFFILIATE, mAffiliate != null ? mAffiliate.toJSONObject() : null);
            json.put(JSON_KEY_BENEFITING_PROMOTER, mBenefitingPromoter != null ? mBenefitingPromoter.toJSONObject() : null);
            json.put(JSON_KEY_PROMOTER, mPromoter != null ? mPromoter.toJSONObject() : null);
            json.put(JSON_KEY_FULL_ACCESS_SOLICIT, mSolicitFullAccess ? 1 : 0);
            json.put(JSON_KEY_UPGRADE_FREE_TRIAL_OFFER_COUNT, mUpgradeFreeTrialOfferCount);
            json.put(JSON_KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_COMMUNITY_NAME, mDomainConfirmationEmailCommunityName);
            json.put(JSON_KEY_UPGRADE_FREE_TRIAL_SHOW_SCREEN, mShowUpgradeFreeTrialScreen ? 1 : 0);
            json.put(JSON_KEY_DONT_LOSE_YOUR_COUPONS_SHOW_SCREEN, mShowDontLoseYourCouponsScreen ? 1 : 0);
            json.put(JSON_KEY_FULL_ACCESS_ENDED_SHOW_SCREEN, mShowFullAccessEndedScreen ? 1 : 0);
            json.put(JSON_KEY_APP_NEEDS_UPDATE_SHOW_SCREEN, mShowAppNeedsUpdateScreen ? 1 : 0);
            json.put(JSON_KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_SHOW_SCREEN, mShowCheckDomainConfirmationEmailScreen ? 1 : 0);
            json.put(JSON_KEY_SHOW_TOUR, mShowTourScreen ? 1 : 0);
            // A null skin removes the key, and the JSON constructor restores it as null through
            // its explicit null fallback.
            json.put(JSON_KEY_SKIN, mSkin);
            return json;
        } catch (Throwable thrown) {
            // A JSONException from put, for example for a NaN radius, is passed out unchanged
            // through rethrow.
            throw rethrow(thrown);
        }
    }


    /**
     * The nested store, affiliate and promoters are compared only by getId() or getCode(), so two
     * users whose stores share an id but differ in other fields are equal. A missing object and an
     * object whose id or code is null compare as equal.
     */
    @Override
    public boolean equals(Object o) {

        // Subclass instances pass the instanceof test, so an instance of a subclass can compare
        // equal to a plain UserDetails.
        if (o == null || !(o instanceof UserDetails)) {
            return false;
        }

        UserDetails other = (UserDetails) o;

        String primaryGroceryStoreId = (this.mPrimaryGroceryStore != null) ? this.mPrimaryGroceryStore.getId() : null;
        String otherPrimaryGroceryStoreId = (other.mPrimaryGroceryStore != null) ? other.mPrimaryGroceryStore.getId() : null;
        String affiliateCode = (this.mAffiliate != null) ? this.mAffiliate.getCode() : null;
        String otherAffiliateCode = (other.mAffiliate != null) ? other.mAffiliate.getCode() : null;
        String benefitingPromoterCode = (this.mBenefitingPromoter != null) ? this.mBenefitingPromoter.getCode() : null;
        String otherBenefitingPromoterCode = (other.mBenefitingPromoter != null) ? other.mBenefitingPromoter.getCode() : null;
        String promoterCode = (this.mPromoter != null) ? this.mPromoter.getCode() : null;
        String otherPromoterCode = (other.mPromoter != null) ? other.mPromoter.getCode() : null;

        // Each branch is a null-safe string comparison: when this side's key is null, the other
        // side's key must also be null. The first mismatch among store id, affiliate code,
        // benefiting promoter code and promoter code returns false before any scalar is checked.
        if ((primaryGroceryStoreId != null) ? !primaryGroceryStoreId.equals(otherPrimaryGroceryStoreId)
                : otherPrimaryGroceryStoreId != null) {
            return false;
        } else if ((affiliateCode != null) ? !affiliateCode.equals(otherAffiliateCode)
                : otherAffiliateCode != null) {
            return false;
        } else if ((benefitingPromoterCode != null) ? !benefitingPromoterCode.equals(otherBenefitingPromoterCode)
                : otherBenefitingPromoterCode != null) {
            return false;
        } else if ((promoterCode != null) ? !promoterCode.equals(otherPromoterCode)
                : otherPromoterCode != null) {
            return false;
        }

        // Float.compare treats two NaN radii as equal, as in two objects from the no-argument
        // constructor, where == would not. It also tells 0.0f from -0.0f. The location alert mode
        // is compared by value with null mapped to NEVER, so null and NEVER match. mAccountType is
        // compared by reference, and strings are compared null-safely with String.equals.
        return this.mIsStaff == other.mIsStaff &&
                this.mIsPreviewUser == other.mIsPreviewUser &&
                this.mAlertFavoriteExpiration == other.mAlertFavoriteExpiration &&
                this.mAlertMarketChange == other.mAlertMarketChange &&
                this.mAlertNewCoupons == other.mAlertNewCoupons &&
                this.mAlertCoolSuggestions == other.mAlertCoolSuggestions &&
                this.mSupportsTrialClaimAlert == other.mSupportsTrialClaimAlert &&
                this.mHasLocationReminders == other.mHasLocationReminders &&
                this.mAlertTrialClaim == other.mAlertTrialClaim &&
                this.mAlertPromoterReceivedPurchase == other.mAlertPromoterReceivedPurchase &&
                this.mAlertSubscriptionReminders == other.mAlertSubscriptionReminders &&
                this.mAccountType == other.mAccountType &&
                this.mShowSavings == other.mShowSavings &&
                this.mShowPunchcards == other.mShowPunchcards &&
                this.mMarketId == other.mMarketId &&
                Float.compare(this.mMarketRadius, other.mMarketRadius) == 0 &&
                Float.compare(this.mDefaultMarketRadius, other.mDefaultMarketRadius) == 0 &&
                this.mExpirationAlertDays == other.mExpirationAlertDays &&
                this.mNotificationTimeHours == other.mNotificationTimeHours &&
                this.mNotificationTimeMinutes == other.mNotificationTimeMinutes &&
                this.mShoppingListsCount == other.mShoppingListsCount &&
                this.mOsAlertStatus == other.mOsAlertStatus &&
                this.mIsLightMap == other.mIsLightMap &&
                this.mSolicitFullAccess == other.mSolicitFullAccess &&
                this.mUpgradeFreeTrialOfferCount == other.mUpgradeFreeTrialOfferCount &&
                (this.mLocationAlertMode != null ? this.mLocationAlertMode.value : LocationAlertMode.NEVER.value) ==
                        (other.mLocationAlertMode != null ? other.mLocationAlertMode.value : LocationAlertMode.NEVER.value) &&
                ((this.mEmail != null) ? this.mEmail.equals(other.mEmail) : other.mEmail == null) &&
                ((this.mNickname != null) ? this.mNickname.equals(other.mNickname) : other.mNickname == null) &&
                ((this.mSharingUrlFATrial != null) ? this.mSharingUrlFATrial.equals(other.mSharingUrlFATrial) : other.mSharingUrlFATrial == null) &&
                ((this.mDomainConfirmationEmailCommunityName != null) ? this.mDomainConfirmationEmailCommunityName.equals(other.mDomainConfirmationEmailCommunityName) : other.mDomainConfirmationEmailCommunityName == null) &&
                ((this.mSkin != null) ? this.mSkin.equals(other.mSkin) : other.mSkin == null) &&
                this.mShowUpgradeFreeTrialScreen == other.mShowUpgradeFreeTrialScreen &&
                this.mShowDontLoseYourCouponsScreen == other.mShowDontLoseYourCouponsScreen &&
                this.mShowFullAccessEndedScreen == other.mShowFullAccessEndedScreen &&
                this.mShowAppNeedsUpdateScreen == other.mShowAppNeedsUpdateScreen &&
                this.mShowCheckDomainConfirmationEmailScreen == other.mShowCheckDomainConfirmationEmailScreen &&
                this.mShowTourScreen == other.mShowTourScreen;
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so no check happens and the original throwable,
        // including a checked JSONException, propagates as is. The call never returns; callers
        // write "throw rethrow(...)" only so the compiler sees the branch end.
        throw (T) thrown;
    }
}
