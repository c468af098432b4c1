/*
 * Requests tips for the stored parameters; load hands them to the manager's getTips and returns
 * the response uninspected.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Tip;
import net.obriro.sdk.requests.params.GetTipsParams;

public final class CBGetTipsLoader extends CBApiLoader<List<Tip>> {
  /**
   * Taken from the shared counter when the class initializes, so its value depends on which
   * loaders are used first.
   */
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final GetTipsParams mParams;

  public CBGetTipsLoader(Context context, GetTipsParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<List<Tip>> load(CBApiManager apiManager) throws Throwable {
    return apiManager.getTips(mParams);
  }
}
