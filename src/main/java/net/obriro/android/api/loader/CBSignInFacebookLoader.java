/*
 * Signs in with Facebook using the stored parameters; load calls the manager's loginFacebook and
 * returns the UserSession response as received.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.LoginFacebookParams;

public final class CBSignInFacebookLoader extends CBApiLoader<UserSession> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final LoginFacebookParams mParams;

  public CBSignInFacebookLoader(Context context, LoginFacebookParams params) {
    super(context);
    mParams = params;
  }

  public final LoginFacebookParams getParams() {
    return mParams;
  }

  @Override
  protected final HttpResponse<UserSession> load(CBApiManager apiManager) throws Throwable {
    // Declared to throw Throwable, so any exception from the login call leaves load unhandled
    // here.
    return apiManager.loginFacebook(mParams);
  }
}
