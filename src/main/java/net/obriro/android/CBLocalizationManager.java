/*
 * Keeps a local database copy of the server's localized strings and serves lookups from it by key
 * or by key prefix. initialize compares the Last-Modified value saved in preferences with the one
 * the server reports. When they differ, or none is saved, it downloads the full set, replaces the
 * table and saves the new Last-Modified value. getString and getStringsByKeyPrefix only read that
 * table, so anything initialize has not stored comes back as null. The single instance shares one
 * CBDatabase handle, taken when the instance is created, between the refresh path and the lookups.
 */
package net.obriro.android;

import android.util.Log;

import com.calrebex.android.util.SafeComparator;

import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.model.LocalizedString;

/**
 * Companion class to CBApiManager to handle local caching of
 * server-side localized strings.
 * 
 * Further query of the class is done through its getString method.
 */
public final class CBLocalizationManager {
    
    /**
     * Curly-brace tokens that can appear inside the stored string values. Nothing in this class
     * replaces them: getString returns the text exactly as stored, so any token such as
     * {city_name} is still in it and the caller must substitute its own value.
     */
    public static final String PLACEHOLDER_AFFILIATE_NAME = "{affiliate_name}";
    public static final String PLACEHOLDER_CITY_NAME = "{city_name}";
    public static final String PLACEHOLDER_COLLECTION_NAME = "{collection_name}";
    public static final String PLACEHOLDER_COMMUNITY_NAME = "{community_name}";
    public static final String PLACEHOLDER_DATE = "{date}";
    public static final String PLACEHOLDER_FULL_ACCESS_END_DATE = "{full_access_end_date}";
    public static final String PLACEHOLDER_LOCATION_NAME = "{location_name}";
    public static final String PLACEHOLDER_MILEAGE_TERMINOLOGY = "{mileage_terminology}";
    public static final String PLACEHOLDER_OFFERS_TERMINOLOGY = "{offers_terminology}";
    public static final String PLACEHOLDER_OFFER_COUNT = "{offer_count}";
    public static final String PLACEHOLDER_ORGANIZATION_NAME = "{organization_name}";
    public static final String PLACEHOLDER_TRIAL_DAYS = "{trial_days}";
    public static final String PLACEHOLDER_USER_RADIUS = "{user_radius}";
    
    /**
     * Lookup keys for getString. The quoted string value, not the constant name, is what is
     * matched against the stored keys. Renaming a constant changes nothing at runtime, but editing
     * its string makes getString read a different row, or return null if the server sends no row
     * under the new key.
     */
    public static final String KEY_HOME_SCAN_PUNCHCARD_BUTTON_LABEL = "home_scan_punchcard_button_label";
    public static final String KEY_HOME_SCAN_PUNCHCARD_CONFIRM_TITLE = "home_scan_punchcard_confirm_title";
    public static final String KEY_HOME_SCAN_PUNCHCARD_CONFIRM_MESSAGE = "home_scan_punchcard_confirm_message";
    public static final String KEY_HOME_FEED_TITLE = "v6_home_feed_title";
    public static final String KEY_HOME_CLOSEST_LOCATION_TITLE = "v6_home_closest_location_title";
    
    /**
     * The string values do not always follow the constant names: some carry a v6_ prefix that the
     * name lacks. Always copy the exact key the server sends, not one built from the constant
     * name.
     */
    public static final String KEY_LOCATION_SERVICE_FOREGROUND_TITLE = "v6_location_service_foreground_title";
    public static final String KEY_LOCATION_SERVICE_FOREGROUND_DESCRIPTION = "v6_location_service_foreground_description";
    public static final String KEY_LOCATION_SERVICE_FOREGROUND_ACTION_ACKNOWLEDGE = "location_service_foreground_action_acknowledge";
    public static final String KEY_LOCATION_SERVICE_FOREGROUND_ACTION_SETTINGS = "location_service_foreground_action_settings";
    public static final String KEY_LOCATION_SERVICE_FOREGROUND_ACTION_DONT_REMIND = "location_service_foreground_action_dont_remind";
    public static final String KEY_LOCATION_SERVICE_OFF_DESCRIPTION = "location_service_off_description";
    public static final String KEY_LOCATION_SERVICE_OFF_TITLE = "location_service_off_title";
    public static final String KEY_LOCATION_SERVICE_OFF_SUBTITLE = "v6_location_service_off_subtitle";
    public static final String KEY_LOCATION_SERVICE_OFF_BUTTON_LABEL = "v6_location_service_off_button_label";
    
    /**
     * Keys for the context onboarding texts. Like every key here, each resolves only after
     * initialize has stored a matching row; before that, getString returns null.
     */
    public static final String KEY_CONTEXT_ONBOARDING_DISCOVER_POPULAR_NEARBY = "context_onboarding_discover_popular_nearby";
    public static final String KEY_CONTEXT_ONBOARDING_LOCATIONS_SAVE_TO_COLLECTION = "context_onboarding_locations_save_to_collection";
    public static final String KEY_CONTEXT_ONBOARDING_DISCOVER_MENU_SEARCH = "context_onboarding_discover_menu_search";
    public static final String KEY_CONTEXT_ONBOARDING_LOCATIONS_LIST_SWITCH = "context_onboarding_locations_list_switch";
    public static final String KEY_CONTEXT_ONBOARDING_LOCATIONS_MAP_SWITCH = "context_onboarding_locations_map_switch";
    public static final String KEY_CONTEXT_ONBOARDING_HOME_SCREEN_DISCOVER = "context_onboarding_home_screen_discover";
    public static final String KEY_CONTEXT_ONBOARDING_HOME_SCREEN_SCROLL_DOWN = "context_onboarding_home_screen_scroll_down";
    public static final String KEY_CONTEXT_ONBOARDING_FULL_ACCESS_PURCHASE = "context_onboarding_full_access_purchase";
    public static final String KEY_CONTEXT_ONBOARDING_FULL_ACCESS_REFILL = "context_onboarding_full_access_refill";
    public static final String KEY_CONTEXT_ONBOARDING_NEW_USER_ADD_TO_COLLECTION = "context_onboarding_new_user_add_to_collection";
    public static final String KEY_CONTEXT_ONBOARDING_EXISTING_USER_ADD_TO_COLLECTION = "context_onboarding_existing_user_add_to_collection";
    public static final String KEY_CONTEXT_ONBOARDING_COLLECTION_REMINDER = "context_onboarding_collection_reminder";
    public static final String KEY_CONTEXT_ONBOARDING_COUPON_REMINDER = "context_onboarding_coupon_reminder";
    public static final String KEY_CONTEXT_ONBOARDING_HOME_MANAGE_NOTIFICATIONS = "context_onboarding_home_manage_notifications";
    public static final String KEY_CONTEXT_ONBOARDING_FIRST_REMINDER_SET = "context_onboarding_first_reminder_set";
    public static final String KEY_CONTEXT_ONBOARDING_SEARCH_RADIUS = "context_onboarding_search_radius";
    public static final String KEY_CONTEXT_ONBOARDING_REDEEMED_COUPON_SAVINGS = "context_onboarding_redeemed_coupon_savings";
    public static final String KEY_CONTEXT_ONBOARDING_RESET_CONFIRM_MESSAGE = "context_onboarding_reset_confirm_message";
    public static final String KEY_CONTEXT_ONBOARDING_RESET_CONFIRM_BUTTON_CONFIRM = "context_onboarding_reset_confirm_button_confirm";
    public static final String KEY_CONTEXT_ONBOARDING_RESET_CONFIRM_BUTTON_CANCEL = "context_onboarding_reset_confirm_button_cancel";
    public static final String KEY_CONTEXT_ONBOARDING_RESET_SUCCESSFUL_MESSAGE = "context_onboarding_reset_successful_message";
    public static final String KEY_CONTEXT_ONBOARDING_RESET_SUCCESSFUL_BUTTON = "context_onboarding_reset_successful_button";
    public static final String KEY_CONTEXT_ONBOARDING_NEAREST_OFFER = "context_onboarding_nearest_offer";
    
    /**
     * Keys for collection details and collection reminder scheduling. Each reminder-after-days
     * option has its own key, so adding a new day option also needs a new key and a matching
     * server row.
     */
    public static final String KEY_COLLECTION_DETAILS_NO_LOCATIONS_HINT_MESSAGE = "collection_details_no_locations_hint_message";
    public static final String KEY_COLLECTION_DETAILS_ADD_OFFERS_BUTTON = "collection_details_add_offers_button";
    public static final String KEY_COLLECTION_DETAILS_ADD_OFFERS_BUTTON_NO_LOCATIONS = "collection_details_add_offers_button_no_locations";
    public static final String KEY_COLLECTION_REMINDER_NOTIFICATION_MESSAGE = "collection_reminder_notification_message";
    public static final String KEY_COLLECTION_REMINDER_SCHEDULE_TITLE = "collection_reminder_schedule_title";
    public static final String KEY_COLLECTION_REMINDER_SCHEDULE_EDIT_SUBTITLE = "collection_reminder_schedule_edit_subtitle";
    public static final String KEY_COLLECTION_REMINDER_SCHEDULE_OPTION_LABEL_CHOICE = "collection_reminder_schedule_option_label_choice";
    public static final String KEY_COLLECTION_REMINDER_SCHEDULE_OPTION_LABEL_REMIND_AFTER_DAYS_1 = "collection_reminder_schedule_option_label_remind_after_days_1";
    public static final String KEY_COLLECTION_REMINDER_SCHEDULE_OPTION_LABEL_REMIND_AFTER_DAYS_2 = "collection_reminder_schedule_option_label_remind_after_days_2";
    public static final String KEY_COLLECTION_REMINDER_SCHEDULE_OPTION_LABEL_REMIND_AFTER_DAYS_7 = "collection_reminder_schedule_option_label_remind_after_days_7";
    public static final String KEY_COLLECTION_REMINDER_SCHEDULE_SET_TOAST = "collection_reminder_schedule_set_toast";
    public static final String KEY_COLLECTION_REMINDER_SCHEDULE_BUTTON_LABEL_SAVE = "collection_reminder_schedule_button_label_save";
    public static final String KEY_COLLECTION_REMINDER_SCHEDULE_BUTTON_LABEL_LATER = "collection_reminder_schedule_button_label_later";
    public static final String KEY_COLLECTION_REMINDER_SCHEDULE_BUTTON_LABEL_CANCEL = "collection_reminder_schedule_button_label_cancel";
    public static final String KEY_COLLECTION_REMINDER_SCHEDULE_BUTTON_LABEL_REMOVE = "collection_reminder_schedule_button_label_remove";
    public static final String KEY_COLLECTION_EDIT_DELETE_BUTTON_LABEL = "collection_edit_delete_button_label";
    
    public static final String KEY_HOME_NO_LOCATIONS_NEARBY = "home_no_locations_nearby";
    public static final String KEY_HOME_NO_LOCATIONS_NEARBY_SMALL_RADIUS_ONLINE_AVAILABLE_V2 = "home_no_locations_nearby_small_radius_online_available_v2";
    public static final String KEY_HOME_NO_LOCATIONS_NEARBY_SMALL_RADIUS_ONLINE_NOT_AVAILABLE = "home_no_locations_nearby_small_radius_online_not_available";
    public static final String KEY_HOME_NO_LOCATIONS_NEARBY_LARGE_RADIUS_ONLINE_AVAILABLE_V2 = "home_no_locations_nearby_large_radius_online_available_v2";
    public static final String KEY_HOME_NO_LOCATIONS_NEARBY_LARGE_RADIUS_ONLINE_NOT_AVAILABLE = "home_no_locations_nearby_large_radius_online_not_available";
    public static final String KEY_HOME_NEARBY_BUTTON_LABEL = "home_nearby_button_label";
    public static final String KEY_HOME_OFFLINE_HEADER_TITLE = "home_offline_header_title";
    public static final String KEY_HOME_OFFLINE_MESSAGE = "home_offline_message";
    
    /**
     * These values end in a _4_7_2 suffix that the constant names do not have; the suffix is part
     * of the key and must match the server's key exactly.
     */
    public static final String KEY_NOTIFICATION_SETTINGS_BUTTON_DEVICE = "notification_settings_button_device_4_7_2";
    public static final String KEY_NOTIFICATION_SETTINGS_BUTTON_HOME = "notification_settings_button_home_4_7_2";
    public static final String KEY_NOTIFICATION_SETTINGS_DESCRIPTION = "notification_settings_description_4_7_2";
    public static final String KEY_NOTIFICATION_SETTINGS_TITLE = "notification_settings_title_4_7_2";
    public static final String KEY_NOTIFICATIONS_PUSH_NOTIFICATIONS_DISABLED = "notifications_push_notifications_disabled";
    
    public static final String KEY_TIPS_HELP_CENTER_INTRO = "tips_help_center_intro";
    public static final String KEY_COLLECTIONS_SELECT_LOCATION_MESSAGE = "collections_select_location_message";
    public static final String KEY_COLLECTIONS_CURATED_EMPTY_MESSAGE = "collections_curated_empty_message";
    public static final String KEY_COLLECTIONS_DELETE_WARNING_PRIMARY = "v6_delete_collection_warning_primary";
    public static final String KEY_COLLECTIONS_DELETE_WARNING_SECONDARY = "delete_collection_warning_secondary";
    public static final String KEY_COLLECTIONS_DELETE_WARNING_DELETE_BUTTON = "delete_collection_warning_delete_button";
    public static final String KEY_COLLECTIONS_DELETE_WARNING_CANCEL_BUTTON = "delete_collection_warning_cancel_button";
    
    /**
     * Ends in an underscore, so it is the start of several keys rather than one full key. It fits
     * getStringsByKeyPrefix, which returns the values of every stored key the database matches
     * against it.
     */
    public static final String KEY_PREFIX_LOCATION_REMINDER_MESSAGE = "location_reminder_message_";
    public static final String KEY_LOCATION_DETAILS_PUNCHCARDS_ACTIVE_MESSAGE = "location_details_punchcards_active_message";
    public static final String KEY_LOCATION_DETAILS_LOADING_ERROR_MESSAGE = "location_details_loading_error_message";
    
    public static final String KEY_SOCIAL_EMAIL_TITLE = "social_email_title";
    public static final String KEY_SOCIAL_EMAIL_BUTTON_LABEL = "social_email_button_label";
    public static final String KEY_TAKEOVER_DONE_BUTTON_LABEL = "takeover_done_button_label";
    public static final String KEY_ACTIVATE_YOUR_FULL_ACCESS_TITLE = "activate_your_full_access_title";
    public static final String KEY_ACTIVATE_YOUR_FULL_ACCESS_SUBTITLE = "activate_your_full_access_subtitle";
    public static final String KEY_ACTIVATE_YOUR_FULL_ACCESS_PURCHASE_BUTTON_LABEL = "activate_your_full_access_purchase_button_label";
    public static final String KEY_ACTIVATE_YOUR_FULL_ACCESS_FREE_BUTTON_LABEL = "activate_your_full_access_free_button_label";
    public static final String KEY_ACTIVATE_YOUR_FULL_ACCESS_WHATS_THIS = "activate_your_full_access_whats_this";
    public static final String KEY_ACTIVATE_FULL_ACCESS_TITLE = "activate_full_access_title";
    public static final String KEY_ACTIVATE_FULL_ACCESS_WHATS_THIS = "activate_full_access_whats_this";
    
    public static final String KEY_UPGRADE_FREE_TRIAL_HEADER_BOTTOM = "v6_upgrade_free_trial_header_bottom";
    public static final String KEY_UPGRADE_FREE_TRIAL_HEADER_TOP = "upgrade_free_trial_header_top";
    public static final String KEY_UPGRADE_FREE_TRIAL_HEADER_MIDDLE = "upgrade_free_trial_header_middle";
    public static final String KEY_UPGRADE_FREE_TRIAL_TITLE = "upgrade_free_trial_title";
    public static final String KEY_UPGRADE_FREE_TRIAL_DESCRIPTION = "upgrade_free_trial_description";
    public static final String KEY_UPGRADE_FREE_TRIAL_BUTTON_LABEL_ACCEPT = "upgrade_free_trial_button_label_accept";
    public static final String KEY_UPGRADE_FREE_TRIAL_BUTTON_LABEL_DETAILS = "upgrade_free_trial_button_label_details";
    public static final String KEY_UPGRADE_FREE_TRIAL_BUTTON_LABEL_DISMISS = "upgrade_free_trial_button_label_dismiss";
    
    public static final String KEY_FULL_ACCESS_ENDED_TITLE = "full_access_ended_title";
    public static final String KEY_FULL_ACCESS_ENDED_BUTTON_LABEL_ACCEPT = "full_access_ended_button_label_accept";
    public static final String KEY_FULL_ACCESS_ENDED_BUTTON_LABEL_NOT_NOW = "full_access_ended_button_label_not_now";
    public static final String KEY_FULL_ACCESS_ENDED_BUTTON_LABEL_NEVER = "full_access_ended_button_label_never";
    public static final String KEY_FULL_ACCESS_ENDED_BUTTON_LABEL_NO = "full_access_ended_button_label_no";
    
    public static final String KEY_DONT_LOSE_YOUR_COUPONS_TITLE = "dont_lose_your_coupons_title";
    public static final String KEY_DONT_LOSE_YOUR_COUPONS_DESCRIPTION = "dont_lose_your_coupons_description";
    public static final String KEY_DONT_LOSE_YOUR_COUPONS_AFFILIATE_PURCHASE_BENEFIT = "dont_lose_your_coupons_affiliate_purchase_benefit";
    public static final String KEY_DONT_LOSE_YOUR_COUPONS_BUTTON_LABEL_ACCEPT = "dont_lose_your_coupons_button_label_accept";
    public static final String KEY_DONT_LOSE_YOUR_COUPONS_BUTTON_LABEL_NOT_NOW = "dont_lose_your_coupons_button_label_not_now";
    public static final String KEY_DONT_LOSE_YOUR_COUPONS_BUTTON_LABEL_NEVER = "dont_lose_your_coupons_button_label_never";
    public static final String KEY_DONT_LOSE_YOUR_COUPONS_BUTTON_LABEL_NO = "dont_lose_your_coupons_button_label_no";
    
    public static final String KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_TITLE = "check_your_domain_confirmation_email_title";
    public static final String KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_DESCRIPTION = "check_your_domain_confirmation_email_description";
    public static final String KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_BUTTON_LABEL = "check_your_domain_confirmation_email_button_label";
    
    public static final String KEY_APP_NEEDS_UPDATE_TITLE = "app_needs_update_title";
    public static final String KEY_APP_NEEDS_UPDATE_DESCRIPTION = "app_needs_update_description";
    public static final String KEY_APP_NEEDS_UPDATE_BUTTON_LABEL_ACCEPT = "app_needs_update_button_label_accept";
    public static final String KEY_APP_NEEDS_UPDATE_BUTTON_LABEL_LATER = "app_needs_update_button_label_later";
    
    /**
     * Coupon reminder keys, arranged like the collection reminder keys above, with a separate key
     * for each day option and button label.
     */
    public static final String KEY_COUPON_REMINDER_NOTIFICATION_MESSAGE = "coupon_reminder_notification_message";
    public static final String KEY_COUPON_REMINDER_FAVORITE_BUTTON_LABEL_NO = "coupon_reminder_favorite_button_label_no";
    public static final String KEY_COUPON_REMINDER_FAVORITE_BUTTON_LABEL_YES = "coupon_reminder_favorite_button_label_yes";
    public static final String KEY_COUPON_REMINDER_SCHEDULE_OPTION_LABEL_REMIND_AFTER_DAYS_1 = "coupon_reminder_schedule_option_label_remind_after_days_1";
    public static final String KEY_COUPON_REMINDER_SCHEDULE_OPTION_LABEL_REMIND_AFTER_DAYS_2 = "coupon_reminder_schedule_option_label_remind_after_days_2";
    public static final String KEY_COUPON_REMINDER_SCHEDULE_OPTION_LABEL_REMIND_AFTER_DAYS_7 = "coupon_reminder_schedule_option_label_remind_after_days_7";
    public static final String KEY_COUPON_REMINDER_SCHEDULE_OPTION_LABEL_CHOICE = "coupon_reminder_schedule_option_label_choice";
    public static final String KEY_COUPON_REMINDER_FAVORITE_TITLE = "coupon_reminder_favorite_title";
    public static final String KEY_COUPON_REMINDER_SCHEDULE_TITLE = "coupon_reminder_schedule_title";
    public static final String KEY_COUPON_REMINDER_SCHEDULE_EDIT_SUBTITLE = "coupon_reminder_schedule_edit_subtitle";
    public static final String KEY_COUPON_REMINDER_SCHEDULE_SET_TOAST = "coupon_reminder_schedule_set_toast";
    public static final String KEY_COUPON_REMINDER_SCHEDULE_BUTTON_LABEL_SAVE = "coupon_reminder_schedule_button_label_save";
    public static final String KEY_COUPON_REMINDER_SCHEDULE_BUTTON_LABEL_LATER = "coupon_reminder_schedule_button_label_later";
    public static final String KEY_COUPON_REMINDER_SCHEDULE_BUTTON_LABEL_CANCEL = "coupon_reminder_schedule_button_label_cancel";
    public static final String KEY_COUPON_REMINDER_SCHEDULE_BUTTON_LABEL_REMOVE = "coupon_reminder_schedule_button_label_remove";
    
    public static final String KEY_NOTIFICATIONS_LOCATION_REMINDERS_NO_BACKGROUND_PERMISSION = "notifications_location_reminders_no_background_permission";
    
    public static final String KEY_TOOLTIP_HOW_TO_USE_AFFILIATE_CODE = "tooltip_how_to_use_affiliate_code";
    public static final String KEY_TOOLTIP_HOW_TO_USE_DISCOUNT_CODE = "tooltip_how_to_use_discount_code";
    
    public static final String KEY_COLLECTIONS_CURATED_MISSING = "missing_curated_collection";
    public static final String KEY_MY_PROMOTIONS_TIPS_FUNDRAISING_DIGITAL_PROMOTION_BUTTON_LABEL = "my_promotions_tips_fundraising_digital_promotion_button_label";
    public static final String KEY_LOGIN_FAILED_MESSAGE_APPLE = "login_failed_message_apple";
    public static final String KEY_LOGIN_FAILED_MESSAGE_FACEBOOK = "login_failed_message_facebook";
    public static final String KEY_LOGIN_FAILED_MESSAGE_GOOGLE = "login_failed_message_google";
    
    public static final String KEY_BECOME_PROMOTER_TITLE = "become_promoter_title";
    public static final String KEY_AFFILIATE_PURCHASE_BENEFIT_DESCRIPTION = "affiliate_purchase_benefit_description";
    public static final String KEY_AFFILIATE_PURCHASE_BENEFIT_BUTTON_LABEL = "affiliate_purchase_benefit_button_label";
    public static final String KEY_AFFILIATE_CODE_SET_TO_FULL_ACCESS_USER = "affiliate_code_set_to_full_access_user";
    public static final String KEY_AFFILIATE_TRIAL_USER_GRANT = "affiliate_trial_user_grant";
    public static final String KEY_COLLECTIONS_USER_MISSING = "missing_user_collection";
    public static final String KEY_AFFILIATE_REQUEST_EMAIL_CHECKBOX = "affiliate_request_email_checkbox";
    public static final String KEY_BECOME_PROMOTER_NAME_TITLE = "become_promoter_name_title";
    public static final String KEY_BECOME_PROMOTER_NAME_TIP = "become_promoter_name_tip";
    public static final String KEY_BECOME_PROMOTER_CODE_TITLE = "become_promoter_code_title";
    public static final String KEY_BECOME_PROMOTER_CODE_TIP = "become_promoter_code_tip";
    public static final String KEY_BECOME_PROMOTER_URL_TITLE = "become_promoter_url_title";
    public static final String KEY_BECOME_PROMOTER_URL_TIP = "become_promoter_url_tip";
    
    /**
     * The constant name and its string value use different words; the string value is what
     * getString matches against the stored keys.
     */
    public static final String KEY_PRIMARY_STOREY_SELECT_SCREEN_HEADER_TITLE = "primary_grocery_store_select_screen_header_title";
    
    /**
     * Database handle taken once in the constructor. initialize writes through it, and getString
     * and getStringsByKeyPrefix read through it, so all of them use the same table.
     */
    private final CBDatabase mDatabase;
    
    /**
     * Private so that the only instance is the one SingletonHolder creates. Creating it fetches
     * CBDatabase.getInstance, so the database singleton must be ready the first time getInstance
     * is called here.
     */
    private CBLocalizationManager() {
        mDatabase = CBDatabase.getInstance();
    }
    
    /**
     * Returns the holder's static field. The JVM runs the holder's class initializer only once, on
     * first access, so concurrent first calls all get the same instance without explicit locking.
     */
    public static final CBLocalizationManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * Holder class, loaded only when getInstance first reads INSTANCE. That load, not the loading
     * of the outer class, triggers the private constructor.
     */
    private static final class SingletonHolder {
        private static final CBLocalizationManager INSTANCE = new CBLocalizationManager();
    }
    
    /**
     * Returns true when the local table is current, either because the server's Last-Modified
     * value equals the saved one or because a fresh copy was stored. Returns false on a non-200
     * response or on any throwable, which is logged. On false the saved Last-Modified value is
     * left unchanged, so a later call tries the full download again.
     */
    public final boolean initialize() {
        boolean success = false;
        CBPreferencesManager prefsManager = CBPreferencesManager.getInstance();
        CBApiManager apiManager = CBApiManager.getInstance();
        try {
            // Get cached Last-Modified header from preferences, if it exists
            String cachedDateModified = prefsManager.getLocalizedStringsLastModified();
            // If it doesn't exist or does not match the value from the server,
            // populate the database with a fresh copy of the localized strings
            boolean isFetchRequired = true;
            // With no saved value, as on a first run, the server's Last-Modified is never
            // requested and the full download always happens.
            if (cachedDateModified!=null) {
                // The server's current Last-Modified value, read from the response object. This
                // extra request happens only when a saved value exists to compare with.
                String returnedDateModified = apiManager
                    .getLocalizedStringsLastModified().getObject();
                // Compared as strings, so any change in the text counts as a change. For example,
                // a saved value and a server value one second apart compare unequal and force a
                // full download; only an exact match skips it.
                if (SafeComparator.STRING.compare(cachedDateModified,
                        returnedDateModified)==0) {
                    isFetchRequired = false;
                }
            }
            if (isFetchRequired) {
                // Full download of every localized string. The table is not touched until this
                // response is known to be usable.
                HttpResponse response = apiManager.getLocalizedStrings();
                // Returning before clearLocalizedStrings keeps the existing table intact, so a
                // failed refresh leaves the previously stored strings available to getString.
                if (response.getCode()!=200) {
                    return false;
                }
                // The whole table is cleared rather than merged, so keys the server no longer
                // sends disappear. If clearing succeeds but a later step throws, the catch below
                // returns false and the table may be left empty or partly filled. The saved
                // Last-Modified value is not updated in that case, so the next initialize
                // downloads again.
                mDatabase.clearLocalizedStrings();
                // The cast assumes this response's object is a LocalizedString array; anything
                // else throws ClassCastException, which the catch turns into a false result after
                // the table has already been cleared.
                LocalizedString[] localizedStrings = (LocalizedString[])response.getObject();
                // An empty result skips the insert but still counts as success: the table stays
                // empty and the new Last-Modified value is saved, so until the server value
                // changes every getString returns null.
                if (ArrayUtil.length(localizedStrings)>0) {
                    mDatabase.insertLocalizedStrings(localizedStrings);
                }
                // Saved only after the table has been replaced. This value is what the next
                // initialize compares against the server's, so writing it earlier could mark a
                // failed refresh as current.
                prefsManager.setLocalizedStringsLastModified(
                    (String)response.getHeaders().get("Last-Modified"));
            }
            // Reached both when no download was needed and after a completed refresh.
            success = true;
        }
        catch (Throwable tr) {
            // Catches Throwable, so Errors as well as exceptions end here and the method returns
            // false instead of propagating them to the caller.
            Log.e(CBApplication.LOG_TAG, tr.getMessage(), tr);
        }
        return success;
    }
    
    /**
     * Reads the database on every call, with no in-memory cache. Returns null when no row has this
     * key, including before initialize has stored anything, so callers must supply their own
     * fallback. The stored value comes back with any placeholder tokens still in it.
     */
    public final String getString(String key) {
        String localizedString = null;
        LocalizedString tempString = mDatabase.getLocalizedString(key);
        // A missing row gives null, which leaves localizedString as null.
        if (tempString!=null) {
            localizedString = tempString.getValue();
        }
        return localizedString;
    }
    
    /**
     * Gathers the values of the rows the database returns for this prefix, in the order the
     * database returns them. Returns null, not an empty list, when nothing matches, so callers
     * must check for null before iterating.
     */
    public final List<String> getStringsByKeyPrefix(String keyPrefix) {
        List<String> localizedStrings = null;
        List<LocalizedString> tempStrings = mDatabase
            .getLocalizedStringsByKeyPrefix(keyPrefix);
        // A null list from the database is treated the same as an empty one: count is zero and the
        // method returns null.
        int count = tempStrings!=null ? tempStrings.size() : 0;
        if (count>0) {
            // Sized to count, since exactly one value is added per returned row.
            localizedStrings = new ArrayList<String>(count);
            for (LocalizedString tempString : tempStrings) {
                // Only the values are kept; the keys are dropped, so callers cannot tell which key
                // each value came from except by its position in the list.
                localizedStrings.add(tempString.getValue());
            }
        }
        return localizedStrings;
    }
    
}
