/*
 * Sets a dashboard cell option by sending the stored parameters to the manager's
 * setDashboardCellOption and returning its DashboardCellValue response.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.params.CBSetDashboardCellOptionParams;
import net.obriro.sdk.model.DashboardCellValue;

public final class CBSetDashboardCellOptionLoader extends CBApiLoader<DashboardCellValue> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final CBSetDashboardCellOptionParams mParams;

  public CBSetDashboardCellOptionLoader(Context context, CBSetDashboardCellOptionParams params) {
    super(context);
    mParams = params;
  }

  /**
   * Hands back the constructor's object itself, letting a caller match the result to the request
   * that produced it.
   */
  public final CBSetDashboardCellOptionParams getParams() {
    return mParams;
  }

  @Override
  protected final HttpResponse<DashboardCellValue> load(CBApiManager apiManager) throws Throwable {
    return apiManager.setDashboardCellOption(mParams);
  }
}
