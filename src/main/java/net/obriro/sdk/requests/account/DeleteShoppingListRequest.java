/*
 * Deletes one shopping list through the user DELETE base by putting the list id into the path, and
 * yields a response without a body value.
 */
package net.obriro.sdk.requests.account;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.requests.params.DeleteShoppingListParams;
import net.obriro.sdk.requests.user.UserDeleteRequest;

public final class DeleteShoppingListRequest extends UserDeleteRequest<Void> {

    private static final String REQUEST_PATH = "/shopping-lists/%1$s";

    private final DeleteShoppingListParams mParams;

    public DeleteShoppingListRequest(ApiManager manager, DeleteShoppingListParams params) {
        // The id fills the %1$s slot, so id 42 gives "/shopping-lists/42" after the base path.
        // params must be non-null here.
        super(manager, String.format(REQUEST_PATH, params.getShoppingListId()));
        mParams = params;
    }

    @Override
    protected final HttpResponse<Void> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable {
        // The value is always null, and only the raw response's status carries the outcome.
        return new HttpResponse<>(rawResponse, null);
    }

}
