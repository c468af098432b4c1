/*
 * Updates payment details through the manager's updatePaymentDetails, returning the PaymentDetails
 * response; the parameters sent remain available from getParams.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.requests.params.UpdatePaymentDetailsParams;

public final class CBUpdatePaymentDetailsLoader extends CBApiLoader<PaymentDetails> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final UpdatePaymentDetailsParams mParams;

  public CBUpdatePaymentDetailsLoader(Context context, UpdatePaymentDetailsParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<PaymentDetails> load(CBApiManager apiManager) throws Throwable {
    return apiManager.updatePaymentDetails(mParams);
  }

  /**
   * Returns the constructor's object itself, so a caller can see which payment details were
   * submitted.
   */
  public UpdatePaymentDetailsParams getParams() {
    return mParams;
  }
}
