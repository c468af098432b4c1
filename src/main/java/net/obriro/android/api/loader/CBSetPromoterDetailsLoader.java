/*
 * Submits promoter details through the manager's setPromoterDetails; the response is typed Void,
 * so no result object comes back with it.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.params.CBSetPromoterDetailsParams;

public final class CBSetPromoterDetailsLoader extends CBApiLoader<Void> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final CBSetPromoterDetailsParams mParams;

  public CBSetPromoterDetailsLoader(Context context, CBSetPromoterDetailsParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<Void> load(CBApiManager apiManager) throws Throwable {
    // Parameters go to the manager exactly as given at construction; nothing here validates them.
    return apiManager.setPromoterDetails(mParams);
  }
}
