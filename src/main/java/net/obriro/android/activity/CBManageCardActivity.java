package net.obriro.android.activity;

import android.os.Bundle;

import net.obriro.android.R;

/**
 * Activity for entering or changing the card on file. Started from the payment management screen
 * and the more menu; the extras say which parts of the card form show.
 */
public final class CBManageCardActivity extends CBBaseAuthenticatedActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_card);
    }
}
