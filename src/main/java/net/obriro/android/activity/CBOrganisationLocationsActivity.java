/*
 * Lists an organisation's locations. It reads the organisation id from EXTRA_ORGANISATION_ID and
 * asks the layout's locations fragment to load them, passing null as the second argument.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.fragment.CBOrganisationLocationsFragment;

public final class CBOrganisationLocationsActivity extends CBBaseMenuActivity {

    public static final String EXTRA_ORGANISATION_ID = "EXTRA_ORGANISATION_ID";

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_organisation_locations);
        setTitle(getString(R.string.KOtherLocations));

        Intent callingIntent = getIntent();

        String organisationId = callingIntent.getStringExtra(EXTRA_ORGANISATION_ID);

        // The fragment is declared in the inflated layout, so it exists only after setContentView.
        // A missing extra passes a null id straight through.
        CBOrganisationLocationsFragment organisationLocationsFragment = (CBOrganisationLocationsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_organisation_locations);

        organisationLocationsFragment.loadOrganisationLocations(organisationId, null);
    }
}
