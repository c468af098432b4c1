/*
 * Starts the activity whose Intent arrives in EXTRA_FORWARD_ACTIVITY_INTENT for a result, and
 * hands that result code and data back as its own before finishing. An intent without that extra
 * finishes it at once. mForwardPending records that the forwarded activity was started and
 * survives recreation through the saved state.
 */
package net.obriro.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class CBRootActivity extends Activity
{
	/**
	 * Matched in onActivityResult so that only the forwarded activity's result is passed back.
	 */
	private static final int REQUEST_CODE_FORWARD_ACTIVITY = 1;

	public static final String EXTRA_FORWARD_ACTIVITY_INTENT = "EXTRA_FORWARD_ACTIVITY_INTENT";

	private static final String STATE_FORWARD_PENDING = "STATE_FORWARD_PENDING";

	private boolean mForwardPending;

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null)
		{
			boolean forwarded = handleIntent(getIntent());

			if (!forwarded)
			{
				finish();
			}
		}
		else
		{
			// On recreation it does not forward again, so the target is not started a second time;
			// it waits for the pending result, or finishes if none is pending.
			mForwardPending = savedInstanceState.getBoolean(STATE_FORWARD_PENDING);

			if (!mForwardPending)
			{
				finish();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_FORWARD_PENDING, mForwardPending);
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The forwarded result becomes this activity's result, so a caller of this activity sees
		// the target's result directly.
		if (requestCode == REQUEST_CODE_FORWARD_ACTIVITY)
		{
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * A new intent delivered to this instance is handled like the first; one without a forward
	 * intent finishes the activity.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		boolean forwarded = handleIntent(intent);

		if (!forwarded)
		{
			finish();
		}
	}

	private final boolean handleIntent(Intent intent)
	{
		Intent forwardIntent = intent.getParcelableExtra(EXTRA_FORWARD_ACTIVITY_INTENT);

		if (forwardIntent != null)
		{
			// Set before starting the target, so a save during the forwarded activity records the
			// pending result.
			mForwardPending = true;
			startActivityForResult(forwardIntent, REQUEST_CODE_FORWARD_ACTIVITY);
			return true;
		}

		return false;
	}
}
