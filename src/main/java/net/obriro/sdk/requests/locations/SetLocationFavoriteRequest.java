/*
 * Marks or unmarks a location as a favourite with an authenticated PUT to a path built from the
 * location id. getData sends the flag as a JSON body of the form {"favorite":1} or {"favorite":0}.
 * The response is wrapped without reading its body or checking its status.
 */
package net.obriro.sdk.requests.locations;

import java.io.UnsupportedEncodingException;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.params.SetLocationFavoriteParams;
import net.obriro.sdk.requests.user.UserPutRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetLocationFavoriteRequest extends UserPutRequest<Void> {

    private static final String REQUEST_PATH = "/locations/%1$s/favorite";
    private static final String JSON_KEY_FAVORITE = "favorite";

    private final SetLocationFavoriteParams mParams;

    public SetLocationFavoriteRequest(ApiManager manager, SetLocationFavoriteParams params) {
        super(manager, String.format(REQUEST_PATH, params.getLocation().getId(), (params.isFavorite() ? 1 : 0)));
        mParams = params;
    }

    @Override
    public final byte[] getData() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The flag goes out as the number 1 or 0, not as JSON true or false. A JSONException
            // is passed through unchecked because getData cannot declare it.
            jsonObject.put(JSON_KEY_FAVORITE, mParams.isFavorite() ? 1 : 0);
        } catch (JSONException e) {
            throw rethrow(e);
        }

        try {
            // Java platforms must support UTF-8, so the wrapping RuntimeException only satisfies
            // the checked signature.
            return jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected final HttpResponse<Void> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        return new HttpResponse<Void>(rawResponse);
    }

    /**
     * Rethrows a checked exception unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the compiler needs no throws
        // clause while the original exception reaches the caller unchanged. The RuntimeException
        // return type lets callers write throw rethrow(e), so the compiler sees that branch end.
        throw (T) thrown;
    }
}
