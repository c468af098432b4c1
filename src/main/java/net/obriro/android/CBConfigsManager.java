package net.obriro.android;

import android.util.Log;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.model.Configuration;

/**
 * Companion class to CBApiManager to handle local caching of the server-side configuration
 * values (GET /config), kept in the CONFIGS table like CBLocalizationManager keeps its strings.
 *
 * Further query of the class is done through its getInt and getString methods.
 */
public final class CBConfigsManager {

    private final CBDatabase mDatabase;

    private CBConfigsManager() {
        mDatabase = CBDatabase.getInstance();
    }

    public static final CBConfigsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static final class SingletonHolder {
        private static final CBConfigsManager INSTANCE = new CBConfigsManager();
    }

    /**
     * Replaces the cached values with the server's. Returns false on a non-200 response or any
     * thrown Throwable, leaving the previous values in place, so the startup manager retries.
     */
    public final boolean initialize() {
        boolean success = false;
        try {
            HttpResponse<Configuration[]> response = CBApiManager.getInstance().getConfigs();
            if (response.getCode() != 200) {
                return false;
            }
            mDatabase.clearConfigs();
            Configuration[] configs = response.getObject();
            if (ArrayUtil.length(configs) > 0) {
                mDatabase.insertConfigs(configs);
            }
            success = true;
        } catch (Throwable tr) {
            Log.e(CBApplication.LOG_TAG, tr.getMessage(), tr);
        }
        return success;
    }

    /**
     * The value for key, or defaultValue when the key is not cached.
     */
    public final String getString(String key, String defaultValue) {
        Configuration config = mDatabase.getConfig(key);
        return (config != null) ? config.getValue() : defaultValue;
    }

    public final String getString(String key) {
        return getString(key, null);
    }

    /**
     * The value for key as an int, or defaultValue when the key is not cached or not a number.
     */
    public final int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                Log.w(CBApplication.LOG_TAG, String.format("Config %1$s is not a number: %2$s", key, value));
            }
        }
        return defaultValue;
    }

    public final int getInt(String key) {
        return getInt(key, 0);
    }
}
