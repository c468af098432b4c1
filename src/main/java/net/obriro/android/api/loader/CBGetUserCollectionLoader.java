/*
 * Fetches a single user collection: the parameters given at construction are kept and later
 * passed, unchanged, to the manager's getUserCollection when load runs.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.GetCollectionParams;

public final class CBGetUserCollectionLoader extends CBApiLoader<UserCollection> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final GetCollectionParams mParams;

  public CBGetUserCollectionLoader(Context context, GetCollectionParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<UserCollection> load(CBApiManager apiManager) throws Throwable {
    return apiManager.getUserCollection(mParams);
  }
}
