package net.obriro.sdk.response;

import net.calrebex.android.http.HttpPagedResponse;
import net.calrebex.android.http.HttpRawResponse;

/**
 * Model class for responses to HTTP requests. Includes data that depend on query type.
 * 
 * @param <T> Type of the data field
 */
public class ShoppingListsHttpResponse<T> extends HttpPagedResponse<T> {
	
	/**
	 * Stays 0 until setTotalShoppingLists is called.
	 */
	private int mTotalShoppingLists = 0;
	
	
	public ShoppingListsHttpResponse(HttpRawResponse rawResponse) {
		this(rawResponse, null);
	}
	
	public ShoppingListsHttpResponse(HttpRawResponse rawResponse, T data) {
		super(rawResponse, data);
	}
	
	/**
	 * Returns the shopping-list count stored by setTotalShoppingLists.
	 */
	public final int getTotalShoppingLists() {
		return mTotalShoppingLists;
	}
	public final void setTotalShoppingLists(int count) {
		mTotalShoppingLists = count;
	}
}
