/*
 * Wraps a paged list of OrganizationSavings from HttpPagedResponse and adds three summary values:
 * a total amount, a redemption count and a reference date string. Each value is read or replaced
 * only through its own getter and setter.
 */
package net.obriro.sdk.response;

import java.util.List;

import net.calrebex.android.http.HttpPagedResponse;
import net.calrebex.android.http.HttpRawResponse;
import net.obriro.sdk.model.OrganizationSavings;

/**
 * Response object for retrieving savings from server.
 * 
 */
public final class SavingsHttpResponse extends HttpPagedResponse<List<OrganizationSavings>> {
	
	/**
	 * Stays NaN until setTotalAmount is called; test it with Float.isNaN, because NaN never
	 * compares equal to itself.
	 */
	private float mTotalAmount = Float.NaN;
	private int mRedemptionsCount = 0;
	/**
	 * Null until set.
	 */
	private String mRedemptionsReferenceDate = null;
	
	public SavingsHttpResponse(HttpRawResponse rawResponse) {
		this(rawResponse, null);
	}
	
	public SavingsHttpResponse(HttpRawResponse rawResponse, List<OrganizationSavings> data) {
		super(rawResponse, data);
	}
	
	public final float getTotalAmount() {
		return mTotalAmount;
	}
	public final void setTotalAmount(float amount) {
		mTotalAmount = amount;
	}
	
	public final int getRedemptionsCount() {
		return mRedemptionsCount;
	}
	public final void setRedemptionsCount(int redemptions) {
		mRedemptionsCount = redemptions;
	}
	
	public final String getRedemptionsReferenceDate() {
		return mRedemptionsReferenceDate;
	}
	public final void setRedemptionsReferenceDate(String referenceDate) {
		mRedemptionsReferenceDate = referenceDate;
	}
}
