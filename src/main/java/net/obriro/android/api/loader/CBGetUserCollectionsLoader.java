/*
 * Fetches the list of user collections for the stored parameters, delegating to the manager's
 * getUserCollections on load and exposing the same parameters to callers.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.GetCollectionsParams;

public final class CBGetUserCollectionsLoader extends CBApiLoader<List<UserCollection>> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final GetCollectionsParams mParams;

  public CBGetUserCollectionsLoader(Context context, GetCollectionsParams params) {
    super(context);
    mParams = params;
  }

  /**
   * Returns the very object passed to the constructor, so callers can tell which query a finished
   * load answered.
   */
  public final GetCollectionsParams getParams() {
    return mParams;
  }

  @Override
  protected final HttpResponse<List<UserCollection>> load(CBApiManager apiManager) throws Throwable {
    return apiManager.getUserCollections(mParams);
  }
}
