/*
 * Builds an authenticated GET to the categories path and turns the JSON reply into one flat array
 * of coupon filters. The request can carry optional location, radius and screen values as query
 * parameters. getParameters reads the stored params object each time it is called.
 * handleAuthenticatedRawResponse parses a 200 body by reading four optional arrays, sizing one
 * result array to their combined length and filling it group by group. The group order,
 * communities then categories then pack branding then curated collections, fixes where each filter
 * lands in the result. Any other status code, or a reply with none of the four groups, yields null
 * data.
 */
package net.obriro.sdk.requests.account;

import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.CategoryCouponFilter;
import net.obriro.sdk.model.CommunityCouponFilter;
import net.obriro.sdk.model.CouponFilter;
import net.obriro.sdk.model.CouponPackBrandingCouponFilter;
import net.obriro.sdk.model.CuratedCollectionCouponFilter;
import net.obriro.sdk.requests.params.GetCouponFiltersParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetCouponFiltersRequest extends UserGetRequest<CouponFilter[]> {

    private static final String REQUEST_PATH = "/categories";

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_RADIUS = "radius";

    private static final String PARAM_SCREEN = "screen";

    private static final String JSON_KEY_COMMUNITIES = "communities";
    private static final String JSON_KEY_CATEGORIES = "categories";
    private static final String JSON_KEY_COUPON_PACK_BRANDING = "coupon_pack_branding";
    private static final String JSON_KEY_CURATED_COLLECTIONS = "curated_collections";

    /**
     * Read on every getParameters call, so the query values reflect the params object at that
     * moment rather than at construction; every accessor call dereferences it, so it must be
     * non-null.
     */
    private final GetCouponFiltersParams mParams;

    public GetCouponFiltersRequest(ApiManager manager, GetCouponFiltersParams params) {
        super(manager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public HttpParameter[] getParameters() {
        // Coordinates are formatted with six decimals under Locale.US so the separator is always a
        // dot, e.g. 45.5 becomes "45.500000". Radius uses two decimals, so 1.5f becomes "1.50".
        // NaN marks an unset number and passes null as the value. The screen parameter carries the
        // target screen's label, or null when no screen is set.
        return new HttpParameter[] {
            new HttpUTF8EncodedParameter(PARAM_LATITUDE, Double.isNaN(mParams.getLatitude())
                ? null
                : String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
            new HttpUTF8EncodedParameter(PARAM_LONGITUDE, Double.isNaN(mParams.getLongitude())
                    ? null
                    : String.format(Locale.US, "%1$.6f", mParams.getLongitude())),
            new HttpUTF8EncodedParameter(PARAM_RADIUS, Float.isNaN(mParams.getRadius())
                    ? null
                    : String.format(Locale.US, "%1$.2f", mParams.getRadius())),
            new HttpUTF8EncodedParameter(PARAM_SCREEN, mParams.getTargetScreen() != null
                    ? mParams.getTargetScreen().label
                    : null)
        };
    }

    @Override
    protected final HttpResponse<CouponFilter[]> handleAuthenticatedRawResponse(
            HttpRawResponse response) throws Throwable {
        // Stays null for a non-200 code, a null body, or a body holding none of the four arrays;
        // the raw response is wrapped and returned in every case.
        CouponFilter[] responseData = null;

        if (response.getCode() == 200) {
            final byte[] data = response.getData();
            final String json = (data != null) ? new String(data) : null;
            // A body that is not a JSON object makes the JSONObject constructor throw
            // JSONException, which leaves the method through its throws clause instead of
            // producing null data.
            final JSONObject jsonObj = (json != null) ? new JSONObject(json) : null;
            if (jsonObj != null) {
                final int communitiesSize;
                // optJSONArray returns null when the key is missing or holds a non-array value, so
                // such a group counts as zero entries.
                final JSONArray communitiesJsonArray = jsonObj.optJSONArray(JSON_KEY_COMMUNITIES);
                if (communitiesJsonArray != null) {
                    communitiesSize = communitiesJsonArray.length();
                }
                else {
                    communitiesSize = 0;
                }

                final int categoriesSize;
                final JSONArray categoriesJsonArray = jsonObj.optJSONArray(JSON_KEY_CATEGORIES);
                if (categoriesJsonArray != null) {
                    categoriesSize = categoriesJsonArray.length();
                }
                else {
                    categoriesSize = 0;
                }

                final int brandingSize;
                final JSONArray brandingJsonArray = jsonObj.optJSONArray(JSON_KEY_COUPON_PACK_BRANDING);
                if (brandingJsonArray != null) {
                    brandingSize = brandingJsonArray.length();
                }
                else {
                    brandingSize = 0;
                }

                final int collectionsSize;
                final JSONArray collectionsJsonArray = jsonObj.optJSONArray(JSON_KEY_CURATED_COLLECTIONS);
                if (collectionsJsonArray != null) {
                    collectionsSize = collectionsJsonArray.length();
                }
                else {
                    collectionsSize = 0;
                }

                // Example: 2 communities, 3 categories, no branding and 1 collection give 6 slots;
                // communities fill 0–1, categories 2–4 and the collection slot 5.
                final int totalSize = communitiesSize + categoriesSize + brandingSize + collectionsSize;
                if (totalSize > 0) {
                    // Sized exactly to the sum, so every slot is filled once the four loops finish
                    // and no entry is left null.
                    responseData = new CouponFilter[totalSize];

                    int arrayIndex = 0;
                    if (communitiesSize > 0) {
                        for (int communityIndex = 0; communityIndex < communitiesSize; communityIndex++) {
                            // getJSONObject throws JSONException if an entry is not an object,
                            // which aborts the whole parse rather than skipping that entry.
                            final JSONObject jsonObject = communitiesJsonArray.getJSONObject(communityIndex);
                            final CouponFilter model = new CommunityCouponFilter(jsonObject);
                            responseData[arrayIndex + communityIndex] = model;
                        }
                    }

                    // The offset advances after each group even when that group was empty, so
                    // later groups start past earlier ones and never overwrite them; the size
                    // guards only skip the loops, which also keeps a null array from being
                    // touched.
                    arrayIndex += communitiesSize;
                    if (categoriesSize > 0) {
                        for (int categoryIndex = 0; categoryIndex < categoriesSize; categoryIndex++) {
                            final JSONObject jsonObject = categoriesJsonArray.getJSONObject(categoryIndex);
                            final CouponFilter model = new CategoryCouponFilter(jsonObject);
                            responseData[arrayIndex  + categoryIndex] = model;
                        }
                    }

                    arrayIndex += categoriesSize;
                    if (brandingSize > 0) {
                        for (int brandingIndex = 0; brandingIndex < brandingSize; brandingIndex++) {
                            final JSONObject jsonObject = brandingJsonArray.getJSONObject(brandingIndex);
                            final CouponFilter model = new CouponPackBrandingCouponFilter(jsonObject);
                            responseData[arrayIndex  + brandingIndex] = model;
                        }
                    }

                    arrayIndex += brandingSize;
                    if (collectionsSize > 0) {
                        for (int collectionIndex = 0; collectionIndex < collectionsSize; collectionIndex++) {
                            final JSONObject jsonObject = collectionsJsonArray.getJSONObject(collectionIndex);
                            final CouponFilter model = new CuratedCollectionCouponFilter(jsonObject);
                            responseData[arrayIndex  + collectionIndex] = model;
                        }
                    }
                }
            }
        }

        // A zero total leaves the data null rather than a zero-length array, so callers must
        // handle null for "no filters".
        return new HttpResponse<CouponFilter[]>(response, responseData);
    }

}
