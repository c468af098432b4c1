package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.fragment.CBPunchcardsFragment;
import net.obriro.sdk.model.PunchcardsTab;

/**
 * Activity for displaying the user's punchcards.
 */
public final class CBPunchcardsActivity extends CBBaseMenuActivity {

    /** Intent extra defines which tab is to be selected when the activity is launched. */
    public static final String EXTRA_DEFAULT_TAB = "DEFAULT_TAB";

    private CBPunchcardsFragment mPunchcardsFragment;

    
    /**
     * Called when the activity is created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.KMyPunchcards));
        setContentView(R.layout.activity_punchcards);

        Intent intent = getIntent();
        
        // The fragment is declared in the layout, so it can only be found after setContentView has
        // run.
        mPunchcardsFragment = (CBPunchcardsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_punchcards);

        // If the extra is missing this is null, and the fragment keeps whatever tab it selects by
        // default.
        PunchcardsTab defaultTab = (PunchcardsTab) intent.getSerializableExtra(EXTRA_DEFAULT_TAB);
        if (defaultTab != null) {
            mPunchcardsFragment.setPunchcardsTab(defaultTab);
        }
    }
    

}
