/*
 * Holds a name and a code and turns them into a JSONObject with two keys, using chainable setters.
 * Unlike the other params classes in this package, its key constants are public.
 */
package net.obriro.sdk.requests.params;

import org.json.JSONObject;

/**
 * Chinook Book request.
 */
public class SetPromoterDetailsParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private String mName = null;
    private String mCode = null;

    //=============================================================================================
    // Constants
    //=============================================================================================

    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_CODE = "code";

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final String getName() {
        return mName;
    }

    /**
     * Returns this, e.g. new SetPromoterDetailsParams().setName(n).setCode(c).toJSONObject().
     */
    public final SetPromoterDetailsParams setName(String value) {
        mName = value;
        return this;
    }

    public final String getCode() {
        return mCode;
    }

    public final SetPromoterDetailsParams setCode(String value) {
        mCode = value;
        return this;
    }

    //=============================================================================================
    // Methods
    //=============================================================================================

    public JSONObject toJSONObject() {
        // org.json's put declares the checked JSONException, so the puts are wrapped here and any
        // failure is rethrown unchecked.
        try {
            JSONObject json = new JSONObject();
            {
                // A null name or code leaves that key out, so a holder with neither set yields an
                // empty object; with both set it gives {"name":...,"code":...}.
                json.put(JSON_KEY_NAME, mName);
                json.put(JSON_KEY_CODE, mCode);
            }
            return json;
        } catch (Throwable cause) {
            // rethrow always throws; the throw keyword is there only for the compiler.
            throw rethrow(cause);
        }
    }

    // Rethrows any throwable without declaring it, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        // T is erased, so the cast never fails and the original throwable escapes unchanged.
        throw (T) cause;
    }
}
