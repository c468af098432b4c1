/*
 * Shows the splash layout until startup finishes, then launches CBRootActivity with the intent for
 * the first real screen and finishes. onCreate records the creation time and registers a startup
 * listener. onStartupComplete waits out any rest of MIN_DISPLAY_TIME, and onSplashComplete picks
 * the target. That is the feed for a valid session online, the offline dashboard for a valid
 * session offline, and onboarding otherwise.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import net.obriro.android.CBApplication;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.startup.CBStartupManager;
import net.obriro.android.util.CompatUtils;
import net.obriro.sdk.model.UserSession;

public final class CBSplashActivity extends CBBaseActivity
{
	/**
	 * Minimum splash time in milliseconds, measured from onCreate; at 0 the splash never waits.
	 * With 1500, a startup taking 400 ms would delay the launch by 1100 ms.
	 */
	private static final long MIN_DISPLAY_TIME = 0L;
	
	private long mCreateTimestamp;
	
	private final CBPreferencesManager mPreferencesManager = CBPreferencesManager.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		setTitleVisibility(View.GONE);
		
		mCreateTimestamp = System.currentTimeMillis();
		
		CBStartupManager startupManager = CBStartupManager.getInstance();
		startupManager.addStartupListener(new CBStartupManager.OnStartupListener() {

			@Override
			public void onStartupComplete()
			{
				CBSplashActivity.this.onStartupComplete();
			}
		});
	}
	
	@Override
	protected final int getStatusBarColor()
	{
		return CompatUtils.Resources.getColor(getResources(), R.color.KActivityBackground);
	}

	private final void onStartupComplete()
	{
		long displayTime = System.currentTimeMillis() - mCreateTimestamp;
		long remainingTime = MIN_DISPLAY_TIME - displayTime;
		
		if (remainingTime <= 0)
		{
			onSplashComplete();
		}
		else
		{
			// Runs onSplashComplete after the remaining time has passed.
			runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					onSplashComplete();
				}
			}, remainingTime);
		}
	}

	private final void onSplashComplete()
	{
		// No screen is launched once the activity is already finishing.
		if (!isFinishing())
		{
			Intent intent = new Intent(this, CBRootActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			CBApiManager apiManager = CBApiManager.getInstance();
			UserSession userSession = apiManager.getUserSession();
			
			if (userSession != null && userSession.isValid())
			{
				CBApplication instance = (CBApplication)CBApplication.getInstance();
				CBApplication.NetworkingMode networkingMode = instance.getNetworkingMode();
				
				if (networkingMode == CBApplication.NetworkingMode.ONLINE)
				{
					Intent feedActivityIntent = new Intent(this, CBFeedActivity.class);
					// CBRootActivity forwards to the feed; the feed may carry a further intent
					// under "FORWARD_ACTIVITY_INTENT".
					intent.putExtra(CBRootActivity.EXTRA_FORWARD_ACTIVITY_INTENT, feedActivityIntent);
					
					Uri persistentActivityUri = mPreferencesManager.getPersistentActivityUri();
					
					// The saved activity uri is used only for the default session source, and it
					// is cleared right after so it opens once.
					if (persistentActivityUri != null && instance.getSessionSource() == CBApplication.SessionSource.DEFAULT)
					{
						Intent startupActivityIntent = new Intent(this, CBApplicationSchemaActivity.class);
						startupActivityIntent.setData(persistentActivityUri);
						feedActivityIntent.putExtra("FORWARD_ACTIVITY_INTENT", startupActivityIntent);
						
						mPreferencesManager.setPersistentActivityUri(null);
					}
				}
				else
				{
					intent.putExtra(CBRootActivity.EXTRA_FORWARD_ACTIVITY_INTENT, new Intent(this, CBOfflineDashboardActivity.class));
				}
			}
			else
			{
				intent.putExtra(CBRootActivity.EXTRA_FORWARD_ACTIVITY_INTENT, new Intent(this, CBOnboardingActivity.class));
			}

			startActivity(intent);
			finish();
		}
	}
}
