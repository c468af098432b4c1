/*
 * Hosts the email-request fragment declared in the layout and returns the email it submits. The
 * result stays RESULT_CANCELED until the fragment reports an email. Then RESULT_OK carries it
 * under EXTRA_EMAIL, and the activity finishes.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.obriro.android.R;
import net.obriro.android.fragment.CBRequestAuthEmailFragment;

public final class CBRequestAuthEmailActivity extends CBBaseActivity
{
	public static final String EXTRA_EMAIL = "EMAIL";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitleVisibility(View.GONE);
		setContentView(R.layout.activity_request_auth_email);

		// The fragment comes from the layout, so it can only be found after setContentView; the
		// listener is set on every onCreate so it reaches this instance.
		CBRequestAuthEmailFragment mRequestAuthEmailFragment = (CBRequestAuthEmailFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_request_auth_email);
		mRequestAuthEmailFragment.setListener(new CBRequestAuthEmailFragment.Listener() {

			@Override
			public final void onEmailSubmitted(String email)
			{
				CBRequestAuthEmailActivity.this.onEmailSubmitted(email);
			}
		});

		setResult(RESULT_CANCELED);
	}

	private final void onEmailSubmitted(String email)
	{
		Intent data = new Intent();
		data.putExtra(EXTRA_EMAIL, email);

		setResult(RESULT_OK, data);
		finish();
	}
}
