/*
 * Edits a single saving passed in through EXTRA_SAVING and hands the updated saving back to the
 * caller. If the extra is absent, the activity finishes straight away. Otherwise the fragment
 * receives a listener and the saving, and the result defaults to canceled. On update, the saving
 * is returned under the same extra key with RESULT_OK.
 */
package net.obriro.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.api.model.CBSaving;
import net.obriro.android.fragment.CBUpdateSavingFragment;

/**
 * An Activity that updates a saving.
 */
public final class CBUpdateSavingActivity extends CBBaseMenuActivity {
    // ---------
    // Constants
    // ---------

    public static final String EXTRA_SAVING = "EXTRA_SAVING";

    // ---------
    // LifeCycle
    // ---------

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check Saving Extra
        CBSaving saving = getIntent().getParcelableExtra(EXTRA_SAVING);
        // Finishing here without a setResult call leaves Android's default result code,
        // RESULT_CANCELED, for the caller.
        if (saving == null) {
            finish();
            return;
        }

        // Set Content View
        setTitle(getString(R.string.KMySavings));
        setContentView(R.layout.activity_update_saving);

        // Fragment
        CBUpdateSavingFragment updateSavingFragment = (CBUpdateSavingFragment)
            getSupportFragmentManager().findFragmentById(R.id.fragment_update_saving);
        updateSavingFragment.setListener(new CBUpdateSavingFragment.Listener() {
            @Override
            public final void onSavingUpdated(CBSaving saving) {
                CBUpdateSavingActivity.this.onSavingUpdated(saving);
            }
        });
        // The saving is read from the intent and given to the fragment on every create, including
        // recreation after a configuration change.
        updateSavingFragment.setSaving(saving);

        // Default Return Value
        setResult(RESULT_CANCELED);
    }

    // -----------------
    // Fragment Listener
    // -----------------

    private void onSavingUpdated(CBSaving saving) {
        // Set Result
        Intent resultIntent = new Intent();
        // Input and output use the same key, EXTRA_SAVING, so the caller reads the result with the
        // key it used to send the saving.
        resultIntent.putExtra(EXTRA_SAVING, saving);
        setResult(Activity.RESULT_OK, resultIntent);

        // Close
        finish();
    }
}
