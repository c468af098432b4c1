/*
 * Updates user details through the manager's updateUserDetails, returning a UserDetails response;
 * the submitted parameters can be read back with getParams.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.requests.params.UpdateUserDetailsParams;

public final class CBUpdateUserDetailsLoader extends CBApiLoader<UserDetails> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final UpdateUserDetailsParams mParams;

  public CBUpdateUserDetailsLoader(Context context, UpdateUserDetailsParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<UserDetails> load(CBApiManager apiManager) throws Throwable {
    return apiManager.updateUserDetails(mParams);
  }

  /**
   * Returns the stored object itself rather than a copy; changing it affects later loads of this
   * instance.
   */
  public final UpdateUserDetailsParams getParams() {
    return mParams;
  }
}
