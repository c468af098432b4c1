/*
 * Updates the shopping list by handing the stored parameters to the manager's updateShoppingList;
 * the response object is a String.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.params.CBUpdateShoppingListParams;

public final class CBUpdateShoppingListLoader extends CBApiLoader<String> {
  public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

  private final CBUpdateShoppingListParams mParams;

  public CBUpdateShoppingListLoader(Context context, CBUpdateShoppingListParams params) {
    super(context);
    mParams = params;
  }

  @Override
  protected final HttpResponse<String> load(CBApiManager apiManager) throws Throwable {
    // Whatever the status, the response goes back as received; this loader adds no checks.
    return apiManager.updateShoppingList(mParams);
  }
}
