/*
 * Staff settings screen: sets its title and inflates the activity_staff_account_settings layout.
 */
package net.obriro.android.activity;

import android.os.Bundle;

import net.obriro.android.R;

public class CBStaffAccountSettingsActivity extends CBBaseAuthenticatedActivity
{
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.KStaffSettings));
		setContentView(R.layout.activity_staff_account_settings);
	}
}
