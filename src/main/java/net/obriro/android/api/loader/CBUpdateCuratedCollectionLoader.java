/*
 * Updates a curated collection by sending the stored parameters to the manager's
 * updateCuratedCollection and returning the CuratedCollection response.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.requests.params.UpdateCuratedCollectionParams;

public final class CBUpdateCuratedCollectionLoader extends CBApiLoader<CuratedCollection> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  /**
   * Set once in the constructor; the same object is sent every time load runs.
   */
  private final UpdateCuratedCollectionParams mParams;

  public CBUpdateCuratedCollectionLoader(Context context, UpdateCuratedCollectionParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<CuratedCollection> load(CBApiManager apiManager) throws Throwable {
    return apiManager.updateCuratedCollection(mParams);
  }
}
