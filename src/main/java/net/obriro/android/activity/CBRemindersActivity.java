/*
 * Opens the reminders screen. Each create logs a view-my-reminders event, then inflates the
 * reminders layout and sets the screen title.
 */
package net.obriro.android.activity;

import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.fragment.CBRemindersFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.sdk.model.EventType;

/**
 * Activity for managing the user's location reminders.
 */
public final class CBRemindersActivity extends CBBaseMenuActivity {

    private CBRemindersFragment mRemindersFragment;


    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs on every onCreate, so a recreation such as a rotation logs the view again.
        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_MY_REMINDERS));

        setContentView(R.layout.activity_reminders);
        setTitle(getString(R.string.KMyReminders));
    }

}
