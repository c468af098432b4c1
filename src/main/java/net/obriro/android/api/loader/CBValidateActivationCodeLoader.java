/*
 * Validates an activation code by sending the stored parameters to the manager's
 * validateActivationCode and returning the CodeValidationResult response without inspecting it.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.params.CBValidateActivationCodeParams;
import net.obriro.sdk.model.CodeValidationResult;

public final class CBValidateActivationCodeLoader extends CBApiLoader<CodeValidationResult> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final CBValidateActivationCodeParams mParams;

  public CBValidateActivationCodeLoader(Context context, CBValidateActivationCodeParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<CodeValidationResult> load(CBApiManager apiManager) throws Throwable {
    // Any failure from the call propagates out of load, which declares Throwable; the parameters
    // stay available through getParams afterward.
    return apiManager.validateActivationCode(mParams);
  }

  public final CBValidateActivationCodeParams getParams() {
    return mParams;
  }
}
