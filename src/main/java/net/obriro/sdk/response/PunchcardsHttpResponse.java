/*
 * Carries a paged punchcard array from HttpPagedResponse plus a total count that stays zero until
 * setTotalPunchcards is called.
 */
package net.obriro.sdk.response;

import net.calrebex.android.http.HttpPagedResponse;
import net.calrebex.android.http.HttpRawResponse;
import net.obriro.sdk.model.Punchcard;

/**
 * Response object for retrieving punchcards from server.
 * 
 */
public class PunchcardsHttpResponse extends HttpPagedResponse<Punchcard[]> {
	
	private int mTotalPunchcards = 0;
	
	public PunchcardsHttpResponse(HttpRawResponse rawResponse) {
		// Passes null as the data, so this form gives a response with no punchcard array.
		this(rawResponse, null);
	}
	
	public PunchcardsHttpResponse(HttpRawResponse rawResponse, Punchcard[] data) {
		super(rawResponse, data);
	}
	
	public final int getTotalPunchcards() {
		return mTotalPunchcards;
	}
	public final void setTotalPunchcards(int count) {
		mTotalPunchcards = count;
	}
}
