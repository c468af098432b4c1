/*
 * Updates a user collection by passing the stored parameters to the manager's updateUserCollection
 * on load and returning its UserCollection response.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.UpdateUserCollectionParams;

public final class CBUpdateUserCollectionLoader extends CBApiLoader<UserCollection> {
  /**
   * Assigned at class initialization from the shared counter rather than fixed in source.
   */
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final UpdateUserCollectionParams mParams;

  public CBUpdateUserCollectionLoader(Context context, UpdateUserCollectionParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<UserCollection> load(CBApiManager apiManager) throws Throwable {
    return apiManager.updateUserCollection(mParams);
  }
}
