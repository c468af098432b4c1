/*
 * Updates the user's affiliate through the manager's updateUserAffiliate, returning an
 * UpdateAffiliateResult response; the parameters sent are exposed via getParams.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UpdateAffiliateResult;
import net.obriro.sdk.requests.params.UpdateUserAffiliateParams;

public final class CBUpdateUserAffiliateLoader extends CBApiLoader<UpdateAffiliateResult> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final UpdateUserAffiliateParams mParams;

  public CBUpdateUserAffiliateLoader(Context context, UpdateUserAffiliateParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<UpdateAffiliateResult> load(CBApiManager apiManager) throws Throwable {
    return apiManager.updateUserAffiliate(mParams);
  }

  /**
   * Returns the same object given to the constructor, so a caller can relate the result to the
   * request that produced it.
   */
  public final UpdateUserAffiliateParams getParams() {
    return mParams;
  }
}
