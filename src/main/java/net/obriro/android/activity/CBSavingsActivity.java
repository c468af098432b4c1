/*
 * Shows the savings screen by setting its title and inflating the activity_savings layout.
 */
package net.obriro.android.activity;

import android.os.Bundle;

import net.obriro.android.R;

public final class CBSavingsActivity extends CBBaseMenuActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.KMySavings));
		setContentView(R.layout.activity_savings);
	}
}
