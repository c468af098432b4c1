package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.fragment.CBMockLocationFragment;
import net.obriro.android.location.mock.CBMockLocation;

/**
 * CBMockLocationActivity lets the user choose a mock location and returns it as the activity result. Refer to
 * {@link CBMockLocation} for more information.
 * 
 */
public class CBMockLocationActivity extends CBBaseAuthenticatedActivity
{
	/** The extra key used to return the selected {@link CBMockLocation} in the result <code>Intent</code>. */
	public static final String EXTRA_MOCK_LOCATION = "MOCK_LOCATION";

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Inflate the UI.
		setContentView(R.layout.activity_mock_location);
		
		// Set the title.
		setTitle(getString(R.string.KSimulateLocation));
		
		// Get a reference to the CBMockLocationFragment.
		final CBMockLocationFragment mockLocationFragment = (CBMockLocationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_mock_location);
		
		// Setup the listener.
		mockLocationFragment.setListener(new CBMockLocationFragment.Listener()
		{
			@Override
			public void onMockLocationChanged(CBMockLocation mockLocation)
			{
				CBMockLocationActivity.this.onMockLocationChanged(mockLocation);
			}
		});
		
		// The result stays RESULT_CANCELED if the user leaves without choosing.
		setResult(RESULT_CANCELED);
	}

	/**
	 * A null mock location still returns RESULT_OK, but with no data Intent. Callers must handle
	 * RESULT_OK with null data.
	 */
	private void onMockLocationChanged(CBMockLocation mockLocation)
	{
		final Intent resultIntent;
		if (mockLocation != null)
		{
			resultIntent = new Intent();
			
			// Save the mock location in the Intent.
			resultIntent.putExtra(EXTRA_MOCK_LOCATION, mockLocation);
		}
		else
		{
			resultIntent = null;
		}
		setResult(RESULT_OK, resultIntent);
		finish();
	}
}
