/*
 * Sends a hide request for a feed entry through the manager's hideFeedEntry; the response is typed
 * Void, so it carries no result object.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.requests.params.HideFeedEntryParams;

public final class CBHideFeedEntryLoader extends CBApiLoader<Void> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  /**
   * Assigned only in the constructor and read by load.
   */
  private HideFeedEntryParams mParams;

  public CBHideFeedEntryLoader(Context context, HideFeedEntryParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<Void> load(CBApiManager apiManager) throws Throwable {
    return apiManager.hideFeedEntry(mParams);
  }
}
