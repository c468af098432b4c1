package net.obriro.sdk.response;

import net.calrebex.android.http.HttpPagedResponse;
import net.calrebex.android.http.HttpRawResponse;

/**
 * Model class for responses to HTTP requests. Includes data that depend on query type.
 * 
 * @param <T> Type of the data field
 */
public class LocationsHttpResponse<T> extends HttpPagedResponse<T> {
	
	// Counts and collapsed information.
	private int mOrganizationsCount = 0;
	/**
	 * Each count stays 0 and the collapsed flag stays false until its setter is called, so 0
	 * cannot tell an unset count from a real zero.
	 */
	private int mCouponsCount = 0;
	private int mPunchcardsCount = 0;
	private boolean mCollapsed = false;
	
	/**
	 * Builds the response with null data; the counts are filled in afterwards through the setters.
	 */
	public LocationsHttpResponse(HttpRawResponse rawResponse) {
		this(rawResponse, null);
	}
	
	public LocationsHttpResponse(HttpRawResponse rawResponse, T data) {
		super(rawResponse, data);
	}
	
	public final int getOrganizationsCount() {
		return mOrganizationsCount;
	}
	public final void setOrganizationsCount(int count) {
		mOrganizationsCount = count;
	}
	
	public final int getCouponsCount() {
		return mCouponsCount;
	}
	public final void setCouponsCount(int count) {
		mCouponsCount = count;
	}
	
	public final int getPunchcardsCount() {
		return mPunchcardsCount;
	}
	public final void setPunchcardsCount(int count) {
		mPunchcardsCount = count;
	}
	
	public final boolean isCollapsed() {
		return mCollapsed;
	}
	public final void setCollapsed(boolean collapsed) {
		mCollapsed = collapsed;
	}
}
