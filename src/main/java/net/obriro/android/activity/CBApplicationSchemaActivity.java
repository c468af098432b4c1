package net.obriro.android.activity;

import android.net.Uri;

import net.obriro.android.deeplink.CBDeepLinkManager;

/**
 * No-UI entry point for links in the application's own scheme (the manifest's VIEW filter, app
 * shortcuts, pushes and the resumed persistent screen). It hands the link to the deep link manager
 * on resume and always finishes; the manager starts whatever screen the link needs.
 */
public final class CBApplicationSchemaActivity extends CBBaseActivity {

	@Override
	protected final void onResume() {
		super.onResume();

		final Uri uri = getIntent().getData();

		if (uri != null) {
			CBDeepLinkManager.getInstance().handle(this, uri);
		}

		finish();
	}
}
