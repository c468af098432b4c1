/*
 * Shows the user's promotions in a fragment declared in the layout and logs a view event on every
 * creation. When that fragment reports the user's affiliate was removed, the activity simply
 * finishes.
 */
package net.obriro.android.activity;

import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.fragment.CBPromotionsFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.sdk.model.EventType;

public final class CBPromotionsActivity extends CBBaseMenuActivity {

    private CBPromotionsFragment mPromotionsFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        CBLogger logger = CBLogger.getInstance();
        logger.log(new CBEvent(EventType.VIEW_MY_PROMOTIONS));
		setContentView(R.layout.activity_promotions);
		setTitle(getString(R.string.KMyPromotions));
		mPromotionsFragment = (CBPromotionsFragment)
				getSupportFragmentManager().findFragmentById(R.id.fragment_promotions);
		// The fragment comes from the layout, so it exists once setContentView returns; the
		// listener is set again on every creation, including recreation.
		mPromotionsFragment.setListener(mPromotionsFragmentListener);
	}

	private final CBPromotionsFragment.Listener mPromotionsFragmentListener = new CBPromotionsFragment.Listener() {
		public void onUserAffiliateRemoved() { CBPromotionsActivity.this.onUserAffiliateRemoved(); }
	};
	
	private void onUserAffiliateRemoved() {
		finish();
	}
}
