package com.calrebex.android.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calrebex.android.preferences.PreferencesManager;

public class Application extends android.app.Application
{
	public String versionName;
	public int versionCode;
	public String packageName;
	
	public static final String PREFERENCE_KEY_APPLICATION_VERSION_CODE = "KEY_APPLICATION_VERSION_CODE";
	
	/**
	 * Assigned at the start of onCreate; getInstance() returns null until the platform has run
	 * onCreate.
	 */
	private static Application INSTANCE;
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set singleton instance
		INSTANCE = this;
		
		// Store information about the app
		try
		{
			PackageInfo packageinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			versionName = packageinfo.versionName;
			versionCode = packageinfo.versionCode;
			packageName = packageinfo.packageName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException(e);	// should never happen
		}
		
		/*
		 * The following code runs when the app is launched so it's a good place to check
		 * if this is the first run of the app for this device
		 */
		
		PreferencesManager prefManager = PreferencesManager.getInstance();
		int prevVersionCode = prefManager.get(PREFERENCE_KEY_APPLICATION_VERSION_CODE, Integer.MIN_VALUE);
		
		// Integer.MIN_VALUE is the default for a key never written on this device. A downgrade or
		// the same version matches neither branch, so the stored code keeps the higher value and
		// neither hook runs.
		if (prevVersionCode == Integer.MIN_VALUE)
		{
			// This is the first run of the app on this device, persist the current version and execute
			// the first run event handler
			prefManager.set(PREFERENCE_KEY_APPLICATION_VERSION_CODE, versionCode);
			// The version is stored before the hook runs, so a hook that throws is not run again
			// on the next launch.
			onFirstRun();
		}
		else if (prevVersionCode < versionCode)
		{
			// The app was previously installed on this device but has been updated
			prefManager.set(PREFERENCE_KEY_APPLICATION_VERSION_CODE, versionCode);
			// Stored before onUpdate for the same reason as on first run.
			onUpdate();
		}
	}
	
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}
	
	
	/**
	 * Get the global app instance
	 */
	public static final Application getInstance()
	{
		return INSTANCE;
	}
	
	
	/**
	 * Method that is executed when the app is used the first time on this particular device
	 */
	protected void onFirstRun()
	{
		// Override this to add behavior
	}
	
	
	/**
	 * Method that is executed when the app is started for the first time after an update
	 * over the previously installed version of the app.
	 */
	protected void onUpdate()
	{
		// Override this to add behavior
	}
}
