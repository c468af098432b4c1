/*
 * Fetches the organization location closest to the given params and, when the answer is a 200 with
 * a location in it, queues a background lookup of that same location by id through the cache
 * manager. The lookup runs later on the application's worker handler, so the response is returned
 * at once and the lookup's outcome never alters what the loader returns.
 */
package net.obriro.android.api.loader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.requests.params.GetClosestOrganizationLocationParams;
import net.obriro.sdk.requests.params.GetLocationParams;

public final class CBGetClosestOrganizationLocationLoader extends CBApiLoader<Location> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetClosestOrganizationLocationParams mParams;

    public CBGetClosestOrganizationLocationLoader(Context context, GetClosestOrganizationLocationParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<Location> load(CBApiManager apiManager) throws Throwable {
        final HttpResponse<Location> response = apiManager.getClosestOrganizationLocation(mParams);
        
        // Null or non-200 responses skip the cache step and pass through unchanged.
        if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
            final CBApplication application = ((CBApplication)CBApplication.getInstance());
            final Handler handler = application.getWorkerHandler();

            final Location obj = response.getObject();

            if (obj != null) {
                // The params are built here, before posting, so the queued task only needs the
                // location id.
                final GetLocationParams getLocationParams = new GetLocationParams();
                getLocationParams.setLocationId(obj.getId());

                // Warm the location cache in the background
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            CBCacheManager.getInstance().loadLocation(getLocationParams);
                        } catch (Throwable throwable) {
                            // Failures are logged at debug level and dropped, since nothing waits
                            // on this task.
                            Log.d(CBApplication.LOG_TAG, throwable.getMessage(), throwable);
                        }
                    }
                });
            }
        }

        return response;
    }

}
