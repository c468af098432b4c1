/*
 * Shows the promotions history screen from its layout, setting its title and logging a view event
 * on every creation, including recreation.
 */
package net.obriro.android.activity;

import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.sdk.model.EventType;

public final class CBPromotionsHistoryActivity extends CBBaseMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        CBLogger logger = CBLogger.getInstance();
        logger.log(new CBEvent(EventType.VIEW_PROMOTIONS_HISTORY));
		setContentView(R.layout.activity_promotions_history);
		setTitle(getString(R.string.KPromotionsHistory));
	}
}
