/*
 * Shows the suggest-a-merchant form from the layout and logs a view event. It finishes once the
 * fragment reports that a suggestion was sent.
 */
package net.obriro.android.activity;

import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.fragment.CBSuggestMerchantFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.sdk.model.EventType;

public final class CBSuggestMerchantActivity extends CBBaseMenuActivity
{
	private CBSuggestMerchantFragment mSuggestMerchantFragment;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Logged on every onCreate, including recreation after a configuration change.
		CBLogger.getInstance().log(new CBEvent(EventType.VIEW_SUGGEST_MERCHANT));
		
		setContentView(R.layout.activity_suggest_merchant);
		setTitle(getString(R.string.KSuggestAMerchant));

		// The fragment is declared in the layout, so it is found only after setContentView; its
		// listener is set again on each creation.
		mSuggestMerchantFragment = (CBSuggestMerchantFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_suggest_merchant);
		mSuggestMerchantFragment.setListener(new CBSuggestMerchantFragment.Listener() {
			
			@Override
			public final void onSuggestionSent()
			{
				CBSuggestMerchantActivity.this.onSuggestionSent();
			}
		});
	}
	
	private final void onSuggestionSent()
	{
		finish();
	}
}
