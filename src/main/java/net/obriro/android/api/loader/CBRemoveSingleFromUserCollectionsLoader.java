/*
 * Removes one item from user collections through the manager's removeSingleFromUserCollections,
 * returning a response whose object is a Boolean.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.requests.params.RemoveSingleFromUserCollectionsParams;

public final class CBRemoveSingleFromUserCollectionsLoader extends CBApiLoader<Boolean> {
  /**
   * Not a compile-time constant: it is assigned when the class initializes, by pre-incrementing
   * the shared generator.
   */
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final RemoveSingleFromUserCollectionsParams mParams;

  public CBRemoveSingleFromUserCollectionsLoader(Context context, RemoveSingleFromUserCollectionsParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<Boolean> load(CBApiManager apiManager) throws Throwable {
    return apiManager.removeSingleFromUserCollections(mParams);
  }
}
