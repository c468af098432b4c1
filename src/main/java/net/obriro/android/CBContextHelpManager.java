/*
 * Keeps the state behind contextual onboarding hints: a fixed catalogue of Hint constants, which
 * hint ids the user has acknowledged, mute switches, and int or boolean counters such as the
 * session count. Acknowledgements and properties persist in two private SharedPreferences files,
 * and properties are also cached in a map so repeated reads skip the preferences lookup. Mute
 * state lives only in memory and is lost with the process. The single instance comes from
 * getInstance, which needs CBApplication.getInstance() to return a context by the time it is first
 * called. The per-session hint limit is read lazily from CBConfigsManager.
 */
package net.obriro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.obriro.android.util.ArrayUtil;

public final class CBContextHelpManager {
    /**
     * Hint ids; each one is also the preferences key under which that hint's acknowledgement is
     * saved.
     */
    public static final String ID_HOME_DISCOVER = "id_home_discover";
    public static final String ID_HOME_MANAGE_NOTIFICATIONS = "id_home_manage_notifications";
    public static final String ID_HOME_SCROLL = "id_home_scroll";
    public static final String ID_FIRST_REMINDER_SET = "id_first_reminder_set";
    public static final String ID_COUPON_REMINDER = "id_coupon_reminder";
    public static final String ID_COLLECTION_REMINDER = "id_collection_reminder";
    public static final String ID_DISCOVER_MENU_SEARCH = "id_discover_menu_search";
    public static final String ID_DISCOVER_POPULAR_NEARBY = "id_discover_popular_nearby";
    public static final String ID_LOCATIONS_MAP_SWITCH = "id_locations_map_switch";
    public static final String ID_LOCATIONS_LIST_SWITCH = "id_locations_list_switch";
    public static final String ID_LOCATIONS_PLUS_SIGN = "id_locations_plus_sign";
    public static final String ID_LOCATIONS_SAVE_TO_COLLECTION = "id_locations_save_to_collection";
    public static final String ID_REDEEMED_COUPON_SAVINGS = "id_redeemed_coupon_savings";
    public static final String ID_FULL_ACCESS_PURCHASE = "id_full_access_purchase";
    public static final String ID_FULL_ACCESS_REFILL = "id_full_access_refill";
    public static final String ID_SEARCH_RADIUS = "id_search_radius";
    public static final String ID_NEARBY_OFFERS = "id_nearby_offers";
    /**
     * Keys into the properties store, read and written through getProperty and setProperty; reset
     * seeds SESSIONS_COUNT back to 1.
     */
    public static final String PROPERTY_SESSIONS_COUNT = "SESSIONS_COUNT";
    public static final String PROPERTY_SESSION_HINTS_COUNT = "SESSION_HINTS_COUNT";
    public static final String PROPERTY_HOME_MENU_TAP_COUNT = "HOME_MENU_TAP_COUNT";
    public static final String PROPERTY_DISCOVER_VIEW_COUNT = "DISCOVER_VIEW_COUNT";
    public static final String PROPERTY_LOCATIONS_LIST_VIEW_COUNT = "LOCATIONS_LIST_VIEW_COUNT";
    public static final String PROPERTY_LOCATIONS_LIST_VIEW_LAST_DISPLAY_SESSION = "LOCATIONS_LIST_VIEW_LAST_DISPLAY_SESSION";
	public static final String PROPERTY_LOCATIONS_LIST_DISTINCT_SESSIONS_VIEW_COUNT = "LOCATIONS_LIST_DISTINCT_SESSIONS_VIEW_COUNT";
	public static final String PROPERTY_LOCATIONS_MAP_VIEW_LAST_DISPLAY_SESSION = "LOCATIONS_MAP_VIEW_LAST_DISPLAY_SESSION";
    public static final String PROPERTY_LOCATIONS_MAP_VIEW_COUNT = "LOCATIONS_MAP_VIEW_COUNT";
	public static final String PROPERTY_LOCATIONS_MAP_DISTINCT_SESSIONS_VIEW_COUNT = "LOCATIONS_MAP_DISTINCT_SESSIONS_VIEW_COUNT";
    public static final String PROPERTY_COLLECTIONS_LIST_VIEW_COUNT = "COLLECTIONS_LIST_VIEW_COUNT";
    public static final String PROPERTY_DISCOVER_MENU_OPTION_PRESSED_COUNT = "DISCOVER_MENU_OPTION_PRESSED_COUNT";
    public static final String PROPERTY_LOCATIONS_LIST_VIEW_NEARBY_COUNT = "LOCATIONS_LIST_VIEW_NEARBY_COUNT";
    public static final String PROPERTY_FULL_ACCESS_REDEMPTIONS_COUNT = "FULL_ACCESS_REDEMPTIONS_COUNT";

    /**
     * Immutable description of one hint: the id used for acknowledgement and muting, a drawable
     * resource id, a localization key and a flag mask.
     */
    public static final class Hint {
        public static final int FLAG_NONE = 0x00;
        /**
         * Flags are single bits, so several can be combined with | and tested with &.
         */
        public static final int FLAG_IGNORE_SESSION_COUNT = 0x01;

        public final String id;
        /**
         * 0 marks a hint without an icon, as in HINT_HOME_SCROLL, since 0 is not a valid Android
         * resource id.
         */
        public final int iconResId;
        public final String localizationKey;
        public final int flags;

        public Hint(String id, int iconResId, String localizationKey, int flags) {
            this.id = id;
            this.iconResId = iconResId;
            this.localizationKey = localizationKey;
            this.flags = flags;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Hint hint = (Hint) o;
            // id is dereferenced directly, so a Hint must be built with a non-null id, while
            // localizationKey may be null.
            return iconResId == hint.iconResId && flags == hint.flags && id.equals(hint.id) && Objects.equals(localizationKey, hint.localizationKey);
        }

        @Override
        public int hashCode() {
            // Hashing only the id keeps equal hints with equal hashes; the two plus-sign hints
            // share an id, so they hash alike but stay unequal because their localization keys
            // differ.
            return Objects.hash(id);
        }
    }

    public static final Hint HINT_HOME_DISCOVER = new Hint(
            ID_HOME_DISCOVER,
            R.drawable.icon_onboarding_home_discover,
            "context_onboarding_home_screen_discover",
            Hint.FLAG_IGNORE_SESSION_COUNT);

    public static final Hint HINT_HOME_MANAGE_NOTIFICATIONS = new Hint(
            ID_HOME_MANAGE_NOTIFICATIONS,
            R.drawable.icon_onboarding_home_notifications,
            "context_onboarding_home_manage_notifications",
            Hint.FLAG_NONE);

    public static final Hint HINT_HOME_SCROLL = new Hint(
            ID_HOME_SCROLL,
            0,
            "context_onboarding_home_screen_scroll_down",
            Hint.FLAG_NONE);

    public static final Hint HINT_FIRST_REMINDER_SET = new Hint(
            ID_FIRST_REMINDER_SET,
            R.drawable.icon_onboarding_reminders,
            "context_onboarding_first_reminder_set",
            Hint.FLAG_NONE);

    public static final Hint HINT_COUPON_REMINDER = new Hint(
            ID_COUPON_REMINDER,
            R.drawable.icon_onboarding_coupon_reminder,
            "context_onboarding_coupon_reminder",
            Hint.FLAG_NONE);

    public static final Hint HINT_COLLECTION_REMINDER = new Hint(
            ID_COLLECTION_REMINDER,
            R.drawable.icon_onboarding_collection_reminder,
            "context_onboarding_collection_reminder",
            Hint.FLAG_NONE);

    public static final Hint HINT_DISCOVER_MENU_SEARCH = new Hint(
            ID_DISCOVER_MENU_SEARCH,
            R.drawable.icon_onboarding_search,
            "context_onboarding_discover_menu_search",
            Hint.FLAG_NONE);

    public static final Hint HINT_DISCOVER_POPULAR_NEARBY = new Hint(
            ID_DISCOVER_POPULAR_NEARBY,
            R.drawable.icon_onboarding_discover_popular_nearby,
            "context_onboarding_discover_popular_nearby",
            Hint.FLAG_NONE);

    public static final Hint HINT_LOCATIONS_MAP_SWITCH = new Hint(
            ID_LOCATIONS_MAP_SWITCH,
            R.drawable.icon_onboarding_locations_map_switch,
            "context_onboarding_locations_map_switch",
            Hint.FLAG_IGNORE_SESSION_COUNT);

    public static final Hint HINT_LOCATIONS_LIST_SWITCH = new Hint(
            ID_LOCATIONS_LIST_SWITCH,
            R.drawable.icon_onboarding_locations_list_switch,
            "context_onboarding_locations_list_switch",
            Hint.FLAG_IGNORE_SESSION_COUNT);

    /**
     * Shares ID_LOCATIONS_PLUS_SIGN with the new-user variant, so acknowledging or muting either
     * one affects both.
     */
    public static final Hint HINT_LOCATIONS_PLUS_SIGN_EXISTING_USER = new Hint(
            ID_LOCATIONS_PLUS_SIGN,
            0,
            "context_onboarding_existing_user_add_to_collection",
            Hint.FLAG_IGNORE_SESSION_COUNT);

    public static final Hint HINT_LOCATIONS_PLUS_SIGN_NEW_USER = new Hint(
            ID_LOCATIONS_PLUS_SIGN,
            0,
            "context_onboarding_new_user_add_to_collection",
            Hint.FLAG_IGNORE_SESSION_COUNT);

    public static final Hint HINT_LOCATIONS_SAVE_TO_COLLECTION = new Hint(
            ID_LOCATIONS_SAVE_TO_COLLECTION,
            R.drawable.icon_onboarding_collections,
            "context_onboarding_locations_save_to_collection",
            Hint.FLAG_NONE);

    public static final Hint HINT_REDEEMED_COUPON_SAVINGS = new Hint(
            ID_REDEEMED_COUPON_SAVINGS,
            R.drawable.icon_onboarding_savings,
            "context_onboarding_redeemed_coupon_savings",
            Hint.FLAG_NONE);

    public static final Hint HINT_FULL_ACCESS_PURCHASE = new Hint(
            ID_FULL_ACCESS_PURCHASE,
            R.drawable.icon_onboarding_full_access_purchase,
            "context_onboarding_full_access_purchase",
            Hint.FLAG_NONE);

    public static final Hint HINT_FULL_ACCESS_REFILL = new Hint(
            ID_FULL_ACCESS_REFILL,
            R.drawable.icon_onboarding_full_access_refill,
            "context_onboarding_full_access_refill",
            Hint.FLAG_IGNORE_SESSION_COUNT);

    public static final Hint HINT_SEARCH_RADIUS = new Hint(
            ID_SEARCH_RADIUS,
            R.drawable.icon_onboarding_search_radius,
            "context_onboarding_search_radius",
            Hint.FLAG_NONE);

    public static final Hint HINT_NEARBY_OFFERS = new Hint(
            ID_NEARBY_OFFERS,
            R.drawable.icon_onboarding_nearby_offers,
            "context_onboarding_nearest_offer",
            Hint.FLAG_IGNORE_SESSION_COUNT);

    /**
     * Maps a hint id to true once acknowledged; an id with no entry reads as false.
     */
    private final SharedPreferences mAcknowledgedHelpIds;
    private final SharedPreferences mProperties;
    /**
     * Holds Integer or Boolean values already read or written. A key must stay with one type,
     * because the getters cast whatever is cached under it.
     */
    private final Map<String, Object> mPropertiesCache;
    /**
     * Ids muted for the life of the process; nothing here writes them to storage.
     */
    private final Set<String> mMutedIds;
    private boolean mGlobalMute;
    /**
     * Integer.MIN_VALUE means not loaded yet; see getSessionHintsLimit.
     */
    private int mSessionHintsLimit;

    private CBContextHelpManager() {
        final Context context = CBApplication.getInstance();
        mAcknowledgedHelpIds = context.getSharedPreferences("context_help_ids", Context.MODE_PRIVATE);
        mProperties = context.getSharedPreferences("context_help_properties", Context.MODE_PRIVATE);
        mPropertiesCache = new HashMap<>();
        mMutedIds = new HashSet<>(10);
        mGlobalMute = false;
        mSessionHintsLimit = Integer.MIN_VALUE;
    }

    public boolean isAcknowledged(final String id) {
        return mAcknowledgedHelpIds.getBoolean(id, false);
    }

    public void setAcknowledged(final String id, boolean value) {
        mAcknowledgedHelpIds.edit().putBoolean(id, value).apply();
    }

    /**
     * Finds every public field of type Hint by reflection and marks its id acknowledged in one
     * batched edit. The String id constants fail the type check and are skipped. The shared
     * plus-sign id is simply written twice.
     */
    public void acknowledgeAll() {
        final Field[] fields = CBContextHelpManager.class.getFields();
        if (ArrayUtil.length(fields) > 0) {
            final SharedPreferences.Editor editor = mAcknowledgedHelpIds.edit();
            for (Field field : fields) {
                if (field.getType().equals(Hint.class)) {
                    try {
                        // The fields are static, so the object passed to get is ignored.
                        final Hint hint = (Hint) field.get(CBContextHelpManager.class);
                        editor.putBoolean(hint.id, true);
                    } catch (IllegalAccessException e) {
                        Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                    }
                }
            }
            editor.apply();
        }
    }

    /**
     * Turning global mute off also drops every per-id mute. Turning it on leaves the set alone,
     * but the set is then cleared when global mute is next turned off.
     */
    public void setMute(boolean disabled) {
        mGlobalMute = disabled;
        if (!disabled) {
            mMutedIds.clear();
        }
    }

    public boolean isMute() {
        return mGlobalMute;
    }

    public void setMute(final String id, boolean disabled) {
        if (disabled) {
            mMutedIds.add(id);
        } else {
            mMutedIds.remove(id);
        }
    }

    /**
     * For example, with global mute off and only id_search_radius in the set,
     * isMute(ID_SEARCH_RADIUS) is true and isMute(ID_NEARBY_OFFERS) is false.
     */
    public boolean isMute(final String id) {
        return mGlobalMute || mMutedIds.contains(id);
    }

    /**
     * Forgets all acknowledgements, properties and mutes, and seeds SESSIONS_COUNT with 1 in the
     * same edit that clears the properties. The loaded session hint limit is kept.
     */
    public void reset() {
        mAcknowledgedHelpIds.edit().clear().apply();
        mProperties.edit().clear().putInt(PROPERTY_SESSIONS_COUNT, 1).apply();
        // The cache has to be cleared as well; otherwise getProperty would keep returning values
        // just removed from the preferences.
        mPropertiesCache.clear();
        mGlobalMute = false;
        mMutedIds.clear();
    }

    /**
     * Works like reset but then also removes the seeded SESSIONS_COUNT, so
     * getProperty(PROPERTY_SESSIONS_COUNT, d) afterwards returns d.
     */
    public void clear() {
        reset();
        mProperties.edit().clear().apply();
    }

    /**
     * Reads through the cache. On a miss with the key absent, it returns defaultValue without
     * caching it, so a value stored later is still found. Otherwise it loads the stored int and
     * caches it for later calls.
     */
    public int getProperty(final String key, int defaultValue) {
        Integer value = (Integer) mPropertiesCache.get(key);
        if (value == null) {
            if (!mProperties.contains(key)) {
                return defaultValue;
            }

            // The 0 fallback does not come into play, since contains was checked just above.
            value = mProperties.getInt(key, 0);
            mPropertiesCache.put(key, value);
        }

        return value;
    }

    public void setProperty(final String key, int value) {
        // apply writes in the background, but the cache is updated at once, so the next
        // getProperty sees the new value immediately.
        mProperties.edit().putInt(key, value).apply();
        mPropertiesCache.put(key, value);
    }

    /**
     * Same read-through pattern as the int getter, for Boolean values.
     */
    public boolean getProperty(final String key, boolean defaultValue) {
        Boolean value = (Boolean) mPropertiesCache.get(key);
        if (value == null) {
            if (!mProperties.contains(key)) {
                return defaultValue;
            }

            value = mProperties.getBoolean(key, false);
            mPropertiesCache.put(key, value);
        }

        return value;
    }

    public void setProperty(final String key, boolean value) {
        mProperties.edit().putBoolean(key, value).apply();
        mPropertiesCache.put(key, value);
    }

    /**
     * Loads the config value on the first call and keeps it for later calls, passing 4 as the
     * default.
     */
    public int getSessionHintsLimit() {
        if (mSessionHintsLimit == Integer.MIN_VALUE) {
            mSessionHintsLimit = CBConfigsManager.getInstance().getInt("app_context_onboarding_tips_displayed_per_session_count", 4);
        }

        return mSessionHintsLimit;
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this nested class, not
     * when the manager class itself loads.
     */
    private static final class SingletonHolder {
        private static final CBContextHelpManager INSTANCE = new CBContextHelpManager();
    }

    public static final CBContextHelpManager getInstance() {
        return CBContextHelpManager.SingletonHolder.INSTANCE;
    }
}
