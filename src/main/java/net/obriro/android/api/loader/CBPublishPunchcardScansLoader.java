/*
 * Publishes punchcard scans and, on success, brings the local punchcard cache in line with the
 * result. load sends the stored parameters through publishPunchcardScans; when the status is 200
 * it walks the returned punchcards and updates only cache entries that already exist, never adding
 * new ones. The response is returned whether or not the cache was touched.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.api.cache.model.CBCachedPunchcard;
import net.obriro.android.api.params.CBPublishPunchcardScansParams;
import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.model.Punchcard;

public final class CBPublishPunchcardScansLoader extends CBApiLoader<Punchcard[]> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final CBPublishPunchcardScansParams mParams;

  public CBPublishPunchcardScansLoader(Context context, CBPublishPunchcardScansParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<Punchcard[]> load(CBApiManager apiManager) throws Throwable {
    HttpResponse<Punchcard[]> response = apiManager.publishPunchcardScans(mParams, null);

    // Non-200 responses skip the cache work entirely and are returned as received.
    if (response.getCode() == HttpURLConnection.HTTP_OK) {
      Punchcard[] updatedPunchcards = response.getObject();
      if (ArrayUtil.length(updatedPunchcards) > 0) {
        CBCacheManager cacheManager = CBCacheManager.getInstance();
        // One timestamp for the whole batch, so every entry refreshed by this call shares it; with
        // three punchcards returned and one cached, only that one is replaced.
        long cachedTimestamp = System.currentTimeMillis();
        for (Punchcard updatedPunchcard : updatedPunchcards) {

          // Replace the cached copy with the fresh one, marked dirty
          if (cacheManager.hasPunchcard(updatedPunchcard.getId())) {
            CBCachedPunchcard cachedPunchcard = new CBCachedPunchcard(updatedPunchcard);
            cachedPunchcard.setCachedTimestamp(cachedTimestamp);
            cachedPunchcard.setDirty(true);
            cacheManager.putPunchcard(cachedPunchcard);
          }

          // Mark the scan-only cached entry dirty as well
          String scanOnlyId = Punchcard.getId(updatedPunchcard.getPunchcardId(), null);
          if (cacheManager.hasPunchcard(scanOnlyId)) {
            CBCachedPunchcard cachedPunchcard = cacheManager.getPunchcard(scanOnlyId);
            cachedPunchcard.setDirty(true);
            cacheManager.putPunchcard(cachedPunchcard);
          }
        }
      }
    }
    return response;
  }
}
