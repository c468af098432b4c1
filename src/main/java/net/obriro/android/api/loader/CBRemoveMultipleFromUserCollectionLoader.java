/*
 * Removes several items from a user collection by passing the stored parameters to the manager's
 * removeMultipleFromUserCollection; the response carries a UserCollection.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.RemoveMultipleFromUserCollectionParams;

public final class CBRemoveMultipleFromUserCollectionLoader extends CBApiLoader<UserCollection> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final RemoveMultipleFromUserCollectionParams mParams;

  public CBRemoveMultipleFromUserCollectionLoader(Context context, RemoveMultipleFromUserCollectionParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<UserCollection> load(CBApiManager apiManager) throws Throwable {
    // The response, success or failure status alike, is returned unchanged; this loader adds no
    // handling of its own.
    return apiManager.removeMultipleFromUserCollection(mParams);
  }
}
