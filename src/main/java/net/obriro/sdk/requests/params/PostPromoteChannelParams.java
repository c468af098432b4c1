/*
 * Wraps one channel string and turns it into a JSONObject with a single key. Its setter returns
 * this for chaining. A copy constructor makes a second holder with the same channel.
 */
package net.obriro.sdk.requests.params;

import org.json.JSONObject;

/**
 * Chinook Book request.
 */
public class PostPromoteChannelParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private String mChannel;

    //=============================================================================================
    // Constants
    //=============================================================================================

    private static final String JSON_KEY_CHANNEL = "channel";

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final String getChannel() {
        return mChannel;
    }

    /**
     * Returns this so the call can be followed directly by toJSONObject.
     */
    public final PostPromoteChannelParams setChannel(String value) {
        mChannel = value;
        return this;
    }

    //=============================================================================================
    // Methods
    //=============================================================================================

    public JSONObject toJSONObject() {
        // org.json's put declares the checked JSONException, which is why the put sits in this
        // try; any failure leaves through rethrow unchecked.
        try {
            JSONObject json = new JSONObject();
            // A null channel leaves the object empty, since put with null drops the key; otherwise
            // the result is {"channel": value}.
            json.put(JSON_KEY_CHANNEL, mChannel);
            return json;
        } catch (Throwable cause) {
            // rethrow never returns; the throw only satisfies the compiler's flow check.
            throw rethrow(cause);
        }
    }

    // Rethrows any throwable without declaring it, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        // The erased cast cannot fail, so the caught throwable is rethrown as it was.
        throw (T) cause;
    }

    //=============================================================================================
    // Constructors
    //=============================================================================================

    public PostPromoteChannelParams() {
        // The channel starts null, which toJSONObject turns into an empty object.
        mChannel = null;
    }

    /**
     * Copies the channel reference; strings cannot change, so later setChannel calls on either
     * holder leave the other as it was. A null copyFrom throws NullPointerException.
     */
    public PostPromoteChannelParams(PostPromoteChannelParams copyFrom) {
        mChannel = copyFrom.mChannel;
    }
}
