package net.obriro.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Trampoline activity: it starts the intent passed in EXTRA_FORWARD_ACTIVITY_INTENT for a result,
 * hands that result code and data back to its own caller, and finishes. Without the extra it
 * finishes at once.
 */
public final class CBRootActivity extends Activity
{
	private static final int REQUEST_CODE_FORWARD_ACTIVITY = 1;

	public static final String EXTRA_FORWARD_ACTIVITY_INTENT = "EXTRA_FORWARD_ACTIVITY_INTENT";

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
			// On recreation it finishes instead of forwarding again, so the target is not started
			// a second time.
			finish();
		}
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_FORWARD_ACTIVITY)
		{
			setResult(resultCode, data);
			finish();
		}
	}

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
			startActivityForResult(forwardIntent, REQUEST_CODE_FORWARD_ACTIVITY);
			return true;
		}

		return false;
	}
}
