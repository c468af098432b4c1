package net.obriro.android.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import net.obriro.android.R;
import net.obriro.android.fragment.CBAccountSettingsFragment;

/**
 * {@link android.app.Activity} for managing user account settings and info.
 */
public final class CBAccountSettingsActivity extends CBBaseAuthenticatedActivity
{
    ///////////////////////////////////////////////////////////////////////////
    // Instance Variables
    ///////////////////////////////////////////////////////////////////////////

    private CBAccountSettingsFragment.Listener mAccountSettingsFragmentListener;


    ///////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle Callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        // Let the superclass do it's thing first...
        super.onCreate(savedInstanceState);

        // Set the view
        setContentView(R.layout.activity_account_settings);
        setTitle(this.getString(R.string.KAccountSettings));

        // Close this screen once the fragment reports the update as finished
        this.mAccountSettingsFragmentListener = new CBAccountSettingsFragment.Listener()
        {
            @Override
            public final void onUpdateFinished()
            {
                CBAccountSettingsActivity.this.onUpdateFinished();

            }
        };

        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        // This lookup only finds the fragment because setContentView has already inflated the
        // layout that declares it. Moved above setContentView, it returns null and setListener
        // throws.
        final CBAccountSettingsFragment fragment = (CBAccountSettingsFragment)fragmentManager.findFragmentById(R.id.fragment_account_settings);
        fragment.setListener(this.mAccountSettingsFragmentListener);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Private Helper Methods
    ///////////////////////////////////////////////////////////////////////////

    private final void onUpdateFinished()
    {
        // This is the only thing a finished update does: the screen closes and the user goes back
        // to the previous activity.
        this.finish();
    }
}
