package com.calrebex.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrebex.android.app.Application;

/**
 * Simple singleton class to manage a Application-wide shared preferences store.
 */
public final class PreferencesManager
{
    /**
     * Static class (wrapper) so that the PreferencesManager instance is not created until requested.
     */
    private static final class SingletonHolder
    {
        /**
         * The JVM initialises this holder class only on first access and does so thread-safely, so
         * no explicit locking is needed.
         */
        private static final PreferencesManager INSTANCE = new PreferencesManager();
    }

    /** Instance of the shared preferences. */
    private final SharedPreferences mPreferences;

    /** Default constructor. */
    private PreferencesManager()
    {
        Context context = Application.getInstance();
        mPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** @return The singleton instance {@link PreferencesManager}. */
    public static final PreferencesManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Retrieves a cached string value.
     * @param key The associated key.
     * @param defValue The default value to return if the key is not found.
     * @return The string, or the passed default value if no valid key is found.
     */
    public final String get(String key, String defValue) { return mPreferences.getString(key, defValue); }

    /**
     * Retrieves a cached int value.
     * @param key The associated key.
     * @param defValue The default value to return if the key is not found.
     * @return The int, or the passed default value if no valid key is found.
     */
    public final int get(String key, int defValue) { return mPreferences.getInt(key, defValue); }

    /**
     * Retrieves a cached long value.
     * @param key The associated key.
     * @param defValue The default value to return if the key is not found.
     * @return The long, or the passed default value if no valid key is found.
     */
    public final long get(String key, long defValue) { return mPreferences.getLong(key, defValue); }

    /**
     * Retrieves a cached float value.
     * @param key The associated key.
     * @param defValue The default value to return if the key is not found.
     * @return The float, or the passed default value if no valid key is found.
     */
    public final float get(String key, float defValue) { return mPreferences.getFloat(key, defValue); }

    /**
     * Retrieves a cached boolean value.
     * @param key The associated key.
     * @param defValue The default value to return if the key is not found.
     * @return The boolean, or the passed default value if no valid key is found.
     */
    public final boolean get(String key, boolean defValue) { return mPreferences.getBoolean(key, defValue); }

    /**
     * Updates (caches) a string value synchronously.
     * @param key The associated key.
     * @param value The value to cache; using a null value will remove the key and leave the value uncached.
     * @return True if the value was successfully cached.
     */
    public final boolean set(String key, String value) { return mPreferences.edit().putString(key, value).commit(); }

    /**
     * Updates (caches) a int value synchronously.
     * @param key The associated key.
     * @param value The value to cache.
     * @return True if the value was successfully cached.
     */
    public final boolean set(String key, int value) { return mPreferences.edit().putInt(key, value).commit(); }

    /**
     * Updates (caches) a long value synchronously.
     * @param key The associated key.
     * @param value The value to cache.
     * @return True if the value was successfully cached.
     */
    public final boolean set(String key, long value) { return mPreferences.edit().putLong(key, value).commit(); }

    /**
     * Updates (caches) a float value synchronously.
     * @param key The associated key.
     * @param value The value to cache.
     * @return True if the value was successfully cached.
     */
    public final boolean set(String key, float value) { return mPreferences.edit().putFloat(key, value).commit(); }

    /**
     * Updates (caches) a boolean value synchronously.
     * @param key The associated key.
     * @param value The value to cache.
     * @return True if the value was successfully cached.
     */
    public final boolean set(String key, boolean value) { return mPreferences.edit().putBoolean(key, value).commit(); }
}
