/*
 * Captures a snapshot of the device's Wi-Fi and mobile carrier state as event data and converts it
 * to and from two forms: a display-keyed string map and a JSON object with snake_case keys.
 * current() builds the snapshot from three system services that the static initializer fetches
 * once from the application context, so CBApplication.getInstance() must already return an
 * instance when the class is first used. Each field may be null, meaning unknown. toJSONObject
 * writes such a field as an empty string, and the JSON constructor maps an empty or missing value
 * back to null, so unknown fields survive a round trip through JSON.
 */
package net.obriro.android.log.event;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.obriro.android.CBApplication;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBEventDataNetwork implements CBEventData {

    /**
     * Keys used only by toPropertiesMap; the JSON form uses the separate keys below.
     */
    private static final String PROPERTY_CARRIER_NAME = "Carrier Name";
    private static final String PROPERTY_CARRIER_RADIO = "Carrier Radio";
    private static final String PROPERTY_WIFI_STATUS = "WiFi Status";
    private static final String PROPERTY_WIFI_NAME = "WiFi Name";

    /**
     * Keys read by the JSON constructor and written by toJSONObject; both sides must use the same
     * strings for a round trip to work.
     */
    private static final String JSON_KEY_CARRIER_NAME = "carrier_name";
    private static final String JSON_KEY_CARRIER_RADIO = "carrier_radio";
    private static final String JSON_KEY_WIFI_STATUS = "wifi_status";
    private static final String JSON_KEY_WIFI_NAME = "wifi_name";

    /**
     * Textual form of the Wi-Fi flag in both outputs; the JSON constructor treats only an exact
     * "On" as true.
     */
    private static final String VALUE_ON = "On";
    private static final String VALUE_OFF = "Off";

    private String mCarrierName;
    private String mCarrierNetworkType;
    /**
     * Boxed so that null can mean unknown; the setter takes a primitive boolean, so null can only
     * come from the constructors.
     */
    private Boolean mWiFiEnabled;
    private String mWiFiNetworkName;

    private static final TelephonyManager sTelephonyManager;
    private static final WifiManager sWiFiManager;
    private static final ConnectivityManager sConnectivityManager;

    public CBEventDataNetwork() {
        mCarrierName = null;
        mCarrierNetworkType = null;
        mWiFiEnabled = null;
        mWiFiNetworkName = null;
    }

    public CBEventDataNetwork(JSONObject json) {

        // optString with a null fallback yields null for an absent key, and the length test also
        // turns the empty string that toJSONObject writes for an unknown field back into null.
        String value = json.optString(JSON_KEY_CARRIER_NAME, null);
        mCarrierName = StringUtil.length(value) > 0 ? value : null;

        value = json.optString(JSON_KEY_CARRIER_RADIO, null);
        mCarrierNetworkType = StringUtil.length(value) > 0 ? value : null;

        value = json.optString(JSON_KEY_WIFI_STATUS, null);
        // Any non-empty value other than "On" becomes false, so "Off" or "on" gives false, while
        // "" gives null.
        mWiFiEnabled = StringUtil.length(value) > 0 ? VALUE_ON.equals(value) : null;

        value = json.optString(JSON_KEY_WIFI_NAME, null);
        mWiFiNetworkName = StringUtil.length(value) > 0 ? value : null;
    }

    /**
     * @return the carrierName
     */
    public final String getCarrierName() {
        return mCarrierName;
    }

    /**
     * @param carrierName the carrierName to set
     */
    public final CBEventDataNetwork setCarrierName(String carrierName) {
        this.mCarrierName = carrierName;
        return this;
    }

    /**
     * @return the carrierNetworkTypeStr
     */
    public final String getCarrierNetworkType() {
        return mCarrierNetworkType;
    }

    /**
     * @param carrierNetworkTypeStr the carrierNetworkTypeStr to set
     */
    public final CBEventDataNetwork setCarrierNetworkType(String carrierNetworkTypeStr) {
        this.mCarrierNetworkType = carrierNetworkTypeStr;
        return this;
    }

    /**
     * @return the wiFiEnabled, or null when unknown
     */
    public final Boolean isWiFiEnabled() {
        return mWiFiEnabled;
    }

    /**
     * @param wiFiEnabled the wiFiEnabled to set
     */
    public final CBEventDataNetwork setWiFiEnabled(boolean wiFiEnabled) {
        this.mWiFiEnabled = wiFiEnabled;
        return this;
    }

    /**
     * @return the wiFiNetworkName
     */
    public final String getWiFiNetworkName() {
        return mWiFiNetworkName;
    }

    /**
     * @param wiFiNetworkName the wiFiNetworkName to set
     */
    public final CBEventDataNetwork setWiFiNetworkName(String wiFiNetworkName) {
        this.mWiFiNetworkName = wiFiNetworkName;
        return this;
    }

    /**
     * Adds only fields that carry a value, so an all-unknown snapshot yields an empty map rather
     * than null; the Wi-Fi flag is written as On or Off.
     */
    @Override
    public final Map<String, String> toPropertiesMap() {

        Map<String, String> map = new HashMap<String, String>();

        if (StringUtil.length(mCarrierName) > 0) {
            map.put(PROPERTY_CARRIER_NAME, mCarrierName);
        }

        if (StringUtil.length(mCarrierNetworkType) > 0) {
            map.put(PROPERTY_CARRIER_RADIO, mCarrierNetworkType);
        }

        if (mWiFiEnabled != null) {
            map.put(PROPERTY_WIFI_STATUS, mWiFiEnabled ? VALUE_ON : VALUE_OFF);
        }

        if (StringUtil.length(mWiFiNetworkName) > 0) {
            map.put(PROPERTY_WIFI_NAME, mWiFiNetworkName);
        }

        return map;
    }

    /**
     * Unlike toPropertiesMap, always writes all four keys, using an empty string for an unknown
     * field; a JSONException from put is rethrown unchecked.
     */
    @Override
    public final JSONObject toJSONObject() {

        JSONObject json = new JSONObject();
        try {
            json.put(JSON_KEY_CARRIER_NAME, mCarrierName != null ? mCarrierName : "");
            json.put(JSON_KEY_CARRIER_RADIO, mCarrierNetworkType != null ? mCarrierNetworkType : "");
            json.put(JSON_KEY_WIFI_STATUS, mWiFiEnabled != null ? (mWiFiEnabled ? VALUE_ON : VALUE_OFF) : "");
            json.put(JSON_KEY_WIFI_NAME, mWiFiNetworkName != null ? mWiFiNetworkName : "");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    /**
     * Builds a fresh snapshot on each call: Wi-Fi state and name first, then carrier name and
     * radio type only when a mobile network is found and reported available; otherwise both
     * carrier fields stay null.
     */
    public static final CBEventDataNetwork current() {

        CBEventDataNetwork eventDataNetwork = new CBEventDataNetwork();

        final boolean wifiEnabled = sWiFiManager.isWifiEnabled();
        eventDataNetwork.setWiFiEnabled(wifiEnabled);

        // The SSID is read only while Wi-Fi is enabled; when Wi-Fi is off the network name stays
        // null.
        if (wifiEnabled) {
            final WifiInfo winfo = sWiFiManager.getConnectionInfo();
            String ssid = winfo != null ? winfo.getSSID() : null;
            // Every double-quote character is stripped, so a quoted SSID such as "Office" is
            // stored as Office.
            eventDataNetwork.setWiFiNetworkName(ssid != null ? ssid.replace("\"", "") : null);
        }

        // find the mobile data network if one exists
        NetworkInfo activeNetworkInfo = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // use the deprecated type-based lookup below API 23
            activeNetworkInfo = sConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        } else {
            // From API 23 on, scans all networks and keeps the first whose type is mobile; when
            // ArrayUtil.length reports no networks, activeNetworkInfo stays null and no carrier
            // data is set.
            final Network[] networks = sConnectivityManager.getAllNetworks();
            if (ArrayUtil.length(networks) > 0) {
                for (Network network : networks) {
                    NetworkInfo info = sConnectivityManager.getNetworkInfo(network);
                    if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        activeNetworkInfo = info;
                        break;
                    }
                }
            }
        }

        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {

            // The carrier name comes from TelephonyManager, not from the network info found above.
            eventDataNetwork.setCarrierName(sTelephonyManager.getNetworkOperatorName());

            // Preset so that a network type code with no matching case, or a SecurityException
            // from getNetworkType, leaves the radio as Unknown.
            eventDataNetwork.setCarrierNetworkType("Unknown");
            try {
                switch (sTelephonyManager.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        eventDataNetwork.setCarrierNetworkType("1xRTT");
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        eventDataNetwork.setCarrierNetworkType("CDMA");
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        eventDataNetwork.setCarrierNetworkType("Edge");
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        eventDataNetwork.setCarrierNetworkType("HRPD");
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        eventDataNetwork.setCarrierNetworkType("CDMARev0");
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        eventDataNetwork.setCarrierNetworkType("CDMARevA");
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        eventDataNetwork.setCarrierNetworkType("CDMARevB");
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        eventDataNetwork.setCarrierNetworkType("GPRS");
                        break;
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        eventDataNetwork.setCarrierNetworkType("GSM");
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        eventDataNetwork.setCarrierNetworkType("HSDPA");
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        eventDataNetwork.setCarrierNetworkType("HSPA");
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        eventDataNetwork.setCarrierNetworkType("HSPA+");
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        eventDataNetwork.setCarrierNetworkType("HSUPA");
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        eventDataNetwork.setCarrierNetworkType("iDen");
                        break;
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        eventDataNetwork.setCarrierNetworkType("IWLAN");
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        eventDataNetwork.setCarrierNetworkType("LTE");
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        eventDataNetwork.setCarrierNetworkType("UMTS");
                        break;
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        eventDataNetwork.setCarrierNetworkType("TD_SCDMA");
                        break;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        eventDataNetwork.setCarrierNetworkType("NR");
                        break;
                    default:
                        break;
                }
            } catch (SecurityException e) {
                // The exception is logged as a warning and not rethrown, so current() still
                // returns the snapshot with the Wi-Fi fields and carrier name already set.
                Log.w(CBApplication.LOG_TAG, e.getMessage(), e);
            }
        }

        return eventDataNetwork;
    }

    static {
        // Runs once at class initialization; the three managers are shared by every current()
        // call, and an exception here stops the class from initializing.
        final Context ctx = CBApplication.getInstance().getApplicationContext();
        sTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        sWiFiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        sConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
