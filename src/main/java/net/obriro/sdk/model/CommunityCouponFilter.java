package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * Class representing a community coupon filter.
 */
public class CommunityCouponFilter extends CouponFilter {

    private static final String JSON_KEY_COMMUNITY_ID = "community_id";
    private static final String JSON_KEY_COMMUNITY_NAME = "community_name";
    private static final String JSON_KEY_COMMUNITY_ICON_URL = "community_icon_url";
    private static final String JSON_KEY_COUPON_COUNT = "coupon_count";

    /**
     * Default constructor.
     */
    public CommunityCouponFilter() {
    }

    /**
     * Default constructor.
     * 
     * @param other
     *            instance to copy values from
     */
    public CommunityCouponFilter(final CommunityCouponFilter other) {
        super(other);
    }

    /**
     * Internal JSON-based constructor.
     * 
     * @param object
     *            JSON object used for initialization
     */
    public CommunityCouponFilter(final JSONObject object) {
        // The fields live in CouponFilter and are set through its setters. Missing keys give null,
        // and a missing or non-numeric coupon_count gives 0.
        setId(object.optString(JSON_KEY_COMMUNITY_ID, null));
        setName(object.optString(JSON_KEY_COMMUNITY_NAME, null));
        setIconUrl(object.optString(JSON_KEY_COMMUNITY_ICON_URL, null));
        setCouponCount(object.optInt(JSON_KEY_COUPON_COUNT, 0));
        // "deeplink" is a literal key here and in toJSONObject, so both must change together.
        setDeepLink(object.optString("deeplink", null));
    }

    /**
     * Internal JSON-based converter.
     * 
     * @return JSON object built out of this class
     */
    @Override
    public JSONObject toJSONObject() {
        try {
            // A fresh object is built instead of the base class output, so only these five keys
            // are written. Null values are left out.
            final JSONObject object = new JSONObject();
            object.put(JSON_KEY_COMMUNITY_ID, getId());
            object.put(JSON_KEY_COMMUNITY_NAME, getName());
            object.put(JSON_KEY_COMMUNITY_ICON_URL, getIconUrl());
            object.put(JSON_KEY_COUPON_COUNT, getCouponCount());
            object.put("deeplink", getDeepLink());
            return object;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Rethrows the given throwable as is, even if it is a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // Lets a checked exception from put propagate unchecked. This never returns normally.
        throw (T) thrown;
    }

}
