/*
 * Signs in with the stored login parameters through the manager's login call, returning the
 * UserSession response unchanged.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.LoginParams;

public final class CBSignInLoader extends CBApiLoader<UserSession> {
  /**
   * Each loader class takes its own value from the shared counter as it initializes.
   */
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final LoginParams mParams;

  public CBSignInLoader(Context context, LoginParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<UserSession> load(CBApiManager apiManager) throws Throwable {
    return apiManager.login(mParams);
  }
}
