package net.obriro.android.activity;

import android.os.Bundle;
import android.view.View;

import net.obriro.android.R;

/**
 * {@link android.app.Activity} for showing a list of active geofences.
 */
public final class CBActiveGeofencesActivity extends CBBaseAuthenticatedActivity
{
    ///////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle Callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        // Let the superclass do it's thing first...
        super.onCreate(savedInstanceState);

        // The title is hidden for this screen, and its content comes entirely from the layout
        // below.
        this.setTitleVisibility(View.GONE);
        this.setContentView(R.layout.activity_active_geofences);
    }
}
