/*
 * Carries the id of the shopping list to delete; it stays null until setShoppingListId is called,
 * which returns this for chaining.
 */
package net.obriro.sdk.requests.params;

public class DeleteShoppingListParams {

    private String mShoppingListId = null;

    public final String getShoppingListId() {
        return mShoppingListId;
    }

    public final DeleteShoppingListParams setShoppingListId(String shoppingListId) {
        mShoppingListId = shoppingListId;
        return this;
    }
}
