/*
 * Fetches the shopping lists as an array for the given params by a single call to the API manager.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.ShoppingList;
import net.obriro.sdk.requests.params.GetShoppingListsParams;

public final class CBGetShoppingListsLoader extends CBApiLoader<ShoppingList[]> {

    /**
     * Taken from the shared counter when the class is initialized, so it varies with which loaders
     * are used first.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetShoppingListsParams mParams;

    /**
     * The parameter is named like the field, so this is required to assign the field rather than
     * the parameter.
     */
    public CBGetShoppingListsLoader(Context context, GetShoppingListsParams mParams) {
        super(context);
        this.mParams = mParams;
    }

    @Override
    protected final HttpResponse<ShoppingList[]> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getShoppingLists(mParams);
    }
}
