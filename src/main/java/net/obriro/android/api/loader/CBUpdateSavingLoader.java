/*
 * Updates a saving via the manager's updateSaving; the response is typed Void, and the parameters
 * sent stay readable through getParams.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.params.CBUpdateSavingParams;

public final class CBUpdateSavingLoader extends CBApiLoader<Void> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final CBUpdateSavingParams mParams;

  public CBUpdateSavingLoader(Context context, CBUpdateSavingParams params) {
    super(context);
    mParams = params;
  }

  /**
   * Gives the exact object passed in, so callers can act on what was submitted once the load
   * completes.
   */
  public final CBUpdateSavingParams getParams() {
    return mParams;
  }

  @Override
  protected final HttpResponse<Void> load(CBApiManager apiManager) throws Throwable {
    return apiManager.updateSaving(mParams);
  }
}
