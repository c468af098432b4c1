/*
 * Shows a full-screen prompt that asks the user to turn on location services, grant location
 * permission or grant background location permission, chosen by the integer EXTRA_MODE, and closes
 * itself once that setting is in place. onCreate reads the mode and wires the views to one shared
 * click listener, and setup fills in texts and button visibility for the mode. onResume checks
 * isResolved and either finishes through onResolved or registers a provider-change listener that
 * onPause removes. onResolved broadcasts a location-available event and calls super.finish
 * directly, while the overridden finish sends the user to CBRootActivity whenever the setting is
 * still missing.
 */
package net.obriro.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calrebex.android.play.services.LocationServiceClient;

import net.obriro.android.CBApplication;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.event.CBLocationServicesAvailableEvent;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.util.GeoUtils;

/**
 * The <code>CBLocationServicesActivity</code> activity displays messages to the user according to the current
 * status of location services and with the intent of helping the user enable location services or grant
 * location permissions.  The <code>CBLocationServicesActivity</code> uses the <code>CBLocationManager</code> to
 * listen for location provider change events.
 * 
 */
public final class CBLocationServicesActivity extends Activity
{
    /**
     * The mode flag indicating how this Activity should present its presentation and details.  The "mode" value must
     * be one of the following values:
     * 
     * <li><code>MODE_LOCATION_SERVICES_DISABLED</code></li>
     * <li><code>MODE_LOCATION_SERVICES_DENIED</code></li>
     * <li><code>MODE_BACKGROUND_LOCATION_SERVICES_DISABLED</code></li>
     * 
     */
    public static final String EXTRA_MODE = "MODE";
    
    /**
     * Indicates that location services are disabled.
     */
    public static final int MODE_LOCATION_SERVICES_DISABLED = 1;
    
    /**
     * Indicates that location permission has not been granted to the app.
     */
    public static final int MODE_LOCATION_SERVICES_DENIED = 2;

    /**
     * Indicates that background location permission has not been granted to the app.
     */
    public static final int MODE_BACKGROUND_LOCATION_SERVICES_DISABLED = 3;

    /**
     * One of the MODE_ constants, read once in onCreate; any other value makes setup blank the
     * screen and isResolved return false.
     */
    private int mMode;
    private TextView mTitleTextView;
    private TextView mDescriptionTextView;
    private TextView mSubtitleTextView;
    private Button mCancelButton;
    private Button mPositiveButton;
    private Button mNegativeButton;
    
    /**
     * Fetched in the constructor; setup looks up every title, description and button label through
     * it by key, while the privacy policy text comes from Android string resources instead.
     */
    private final CBLocalizationManager mLocalizationManager;
    
    public CBLocationServicesActivity()
    {
        mLocalizationManager = CBLocalizationManager.getInstance();
    }
    
    @Override
    protected final void onCreate(final Bundle icicle)
    {
        super.onCreate(icicle);
        
        // Hide the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Must come after requestWindowFeature, which Android only accepts before content is set.
        setContentView(R.layout.activity_location_services);
        
        // Extract extras.
        final Intent intent = getIntent();
        // Integer.MIN_VALUE is the marker for a missing extra, since all real modes are small
        // positive numbers.
        mMode = intent.getIntExtra(EXTRA_MODE, Integer.MIN_VALUE);
        if (mMode == Integer.MIN_VALUE)
        {
            Log.w(CBApplication.LOG_TAG, String.format("Missing extra %1$s", EXTRA_MODE));
            // This goes through the overridden finish, and because isResolved is false for an
            // unknown mode, it also starts CBRootActivity; the return skips all view setup.
            finish();
            return;
        }
        
        // Extract references to views.
        mTitleTextView = (TextView) findViewById(R.id.text_title);
        mDescriptionTextView = (TextView) findViewById(R.id.text_description);
        mSubtitleTextView = (TextView) findViewById(R.id.text_subtitle);
        
        // Setup the cancel button.
        mCancelButton = (Button) findViewById(R.id.button_cancel);
        // All three buttons share mClickListener, which dispatches on the view id, so what each
        // button does depends on both the id and mMode.
        mCancelButton.setOnClickListener(mClickListener);
        
        // Setup the positive button.
        mPositiveButton = (Button) findViewById(R.id.button_positive);
        mPositiveButton.setOnClickListener(mClickListener);
        
        // Setup the negative button.
        mNegativeButton = (Button) findViewById(R.id.button_negative);
        mNegativeButton.setOnClickListener(mClickListener);
        
        // Setup the Privacy Policy link.
        final String privacyPolicyLinkText = getString(R.string.KLocationServicesRequiredPrivacyPolicyLinkText);
        final String privacyPolicyText = getString(R.string.KLocationServicesRequiredPrivacyPolicy);
        // The clickable range is where the link text sits inside the full sentence; for a sentence
        // "Read our Privacy Policy." with link text "Privacy Policy", start is 9 and end is 9 + 14
        // = 23.
        final int privacyPolicyLinkTextStart = privacyPolicyText.indexOf(privacyPolicyLinkText);
        final int privacyPolicyLinkTextEnd = privacyPolicyLinkTextStart + privacyPolicyLinkText.length();
        final SpannableString privacyPolicySp = new SpannableString(privacyPolicyText);
        final ClickableSpan privacyPolicyCs = new ClickableSpan()
        {
            @Override
            public void onClick(final View widget)
            {
                onPrivacyPolicyLinkPressed();
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
                // Drops the underline that ClickableSpan would draw by default; the link range is
                // underlined by a separate UnderlineSpan set below.
                ds.setUnderlineText(false);
            }
        };
        final TextView privacyTextView = (TextView) findViewById(R.id.text_privacy);
        privacyPolicySp.setSpan(privacyPolicyCs, privacyPolicyLinkTextStart, privacyPolicyLinkTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The link range gets the view's current text color, bold style and an underline, all over
        // the same start and end indices as the click span.
        privacyPolicySp.setSpan(new ForegroundColorSpan(privacyTextView.getCurrentTextColor()), privacyPolicyLinkTextStart, privacyPolicyLinkTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyPolicySp.setSpan(new StyleSpan(Typeface.BOLD), privacyPolicyLinkTextStart, privacyPolicyLinkTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyPolicySp.setSpan(new UnderlineSpan(), privacyPolicyLinkTextStart, privacyPolicyLinkTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyTextView.setText(privacyPolicySp);
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpan, so the
        // link would not respond.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Setup the Activity.
        setup();
    }
    
    /**
     * Runs after every return to this screen, including back from the settings panels opened by
     * the positive button, so a change made there is picked up here even if no provider event
     * arrives.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Determine if the required location setting is already in place. If so, finish immediately rather than
        // waiting for a location service event.
        if (isResolved())
        {
            onResolved();
        }
        else
        {
            // Listen for location change events.
            final CBLocationManager locationManager = CBLocationManager.getInstance();
            // Added on each resume and removed in onPause, so registrations stay paired while the
            // activity is in the foreground.
            locationManager.addLocationServiceListener(mLocationServiceListener);
        
            // Setup the Activity.
            setup();
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Stop listening for location change events.
        final CBLocationManager locationManager = CBLocationManager.getInstance();
        locationManager.removeLocationServiceListener(mLocationServiceListener);
    }
    
    /**
     * The disabled and denied modes share the same texts and show only the positive button;
     * background mode hides the subtitle and shows all three buttons; unknown modes clear every
     * text and hide all buttons.
     */
    private void setup()
    {
        switch (mMode)
        {
            case MODE_LOCATION_SERVICES_DISABLED:
            case MODE_LOCATION_SERVICES_DENIED:
            {
                mTitleTextView.setText(mLocalizationManager.getString("location_service_off_title"));
                mDescriptionTextView.setText(mLocalizationManager.getString("location_service_off_description"));
                mSubtitleTextView.setText(mLocalizationManager.getString("v6_location_service_off_subtitle"));
                
                mPositiveButton.setVisibility(View.VISIBLE);
                mPositiveButton.setText(mLocalizationManager.getString("v6_location_service_off_button_label"));
                mCancelButton.setVisibility(View.GONE);
                mNegativeButton.setVisibility(View.GONE);
                
                break;
            }
            
            case MODE_BACKGROUND_LOCATION_SERVICES_DISABLED:
            {
                mTitleTextView.setText(mLocalizationManager.getString("v6_location_service_foreground_title"));
                mDescriptionTextView.setText(mLocalizationManager.getString("v6_location_service_foreground_description"));
                mSubtitleTextView.setText(null);
                // Only this branch hides the subtitle; nothing makes it visible again, which holds
                // because mMode does not change after onCreate.
                mSubtitleTextView.setVisibility(View.GONE);
                
                mCancelButton.setVisibility(View.VISIBLE);
                mCancelButton.setText(mLocalizationManager.getString("location_service_foreground_action_acknowledge"));
                mPositiveButton.setVisibility(View.VISIBLE);
                mPositiveButton.setText(mLocalizationManager.getString("location_service_foreground_action_settings"));
                mNegativeButton.setVisibility(View.VISIBLE);
                mNegativeButton.setText(mLocalizationManager.getString("location_service_foreground_action_dont_remind"));
                
                break;
            }
            
            default:
            {
                mTitleTextView.setText(null);
                mDescriptionTextView.setText(null);
                mSubtitleTextView.setText(null);
                mPositiveButton.setVisibility(View.GONE);
                mCancelButton.setVisibility(View.GONE);
                mNegativeButton.setVisibility(View.GONE);
                
                break;
            }
        }
    }
    
    /**
     * Any finish call made while the required setting is still missing first returns the user to
     * CBRootActivity with CLEAR_TOP. onResolved and the cancel and negative buttons call
     * super.finish to skip this.
     */
    @Override
    public void finish()
    {
        if (!isResolved())
        {
            Intent intent = new Intent(this, CBRootActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        
        super.finish();
    }
    
    /**
     * Ids other than the three buttons fall through the switch and do nothing.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.button_cancel:
                {
                    onCancelButtonClicked();
                    break;
                }

                case R.id.button_positive:
                {
                    onPositiveButtonClicked();
                    break;
                }

                case R.id.button_negative:
                {
                    onNegativeButtonClicked();
                    break;
                }
            }
        }
    };
    
    /**
     * Forwards provider-change broadcasts to onProvidersChanged; it is registered only while the
     * activity is resumed and unresolved.
     */
    private final LocationServiceClient.LocationServiceListener mLocationServiceListener = new LocationServiceClient.LocationServiceListener()
    {
        @Override
        public void onProvidersChanged(Intent intent)
        {
            CBLocationServicesActivity.this.onProvidersChanged(intent);
        }
    };
    
    /**
     * Invoked when the location providers change.
     * 
     * @param intent The provider change intent.
     */
    public void onProvidersChanged(Intent intent)
    {
        // Finish once the required location setting is in place.
        if (isResolved())
        {
            onResolved();
        }
    }

    /**
     * Acts only in background mode, the only mode where this button is shown; it closes without
     * the root redirect and leaves the permission as it is.
     */
    private void onCancelButtonClicked()
    {
        if (mMode == MODE_BACKGROUND_LOCATION_SERVICES_DISABLED)
        {
            // Complete this activity
            super.finish();
        }
    }
    
    /**
     * In disabled mode this opens the system location settings; in denied and background modes it
     * opens the app details settings, but only while the matching permission is still missing. The
     * result is checked again in onResume.
     */
    private void onPositiveButtonClicked()
    {
        if (mMode == MODE_LOCATION_SERVICES_DISABLED)
        {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        else if (mMode == MODE_LOCATION_SERVICES_DENIED)
        {
            if (!GeoUtils.hasLocationPermission())
            {
                // Open the system settings panel that allows the user to update permissions for the app.
                Intent permissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The app details settings screen identifies which app to show through a
                // "package:" URI built from this app's package name.
                permissionIntent.setData(Uri.parse(String.format("package:%1$s", getPackageName())));
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(permissionIntent);
            }
        }
        else if (mMode == MODE_BACKGROUND_LOCATION_SERVICES_DISABLED)
        {
            if (!GeoUtils.hasBackgroundLocationPermission())
            {
                // Open the system settings panel that allows the user to update permissions for the app.
                Intent permissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                permissionIntent.setData(Uri.parse(String.format("package:%1$s", getPackageName())));
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(permissionIntent);
            }
        }
    }
    
    /**
     * Acts only in background mode: it stores false through setAskBackgroundLocationPermission and
     * closes without the root redirect.
     */
    private void onNegativeButtonClicked()
    {
        if (mMode == MODE_BACKGROUND_LOCATION_SERVICES_DISABLED)
        {
            // Set the preference to the do not remind state.
            CBPreferencesManager.getInstance().setAskBackgroundLocationPermission(false);
            
            // Complete this activity
            super.finish();
        }
    }
    
    /**
     * CLEAR_TOP reuses an existing CBPrivacyPolicyActivity in the task, clearing any activities
     * above it, instead of stacking a new one.
     */
    private void onPrivacyPolicyLinkPressed()
    {
        final Intent privacyIntent = new Intent(this, CBPrivacyPolicyActivity.class);
        privacyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(privacyIntent);
    }
    
    /**
     * Maps the mode to the check that decides whether this screen still has a reason to be open;
     * unknown modes never count as resolved.
     */
    private boolean isResolved()
    {
        if (mMode == MODE_LOCATION_SERVICES_DISABLED)
        {
            return GeoUtils.isLocationServiceAvailable(this);
        }
        else if (mMode == MODE_LOCATION_SERVICES_DENIED)
        {
            return GeoUtils.hasLocationPermission();
        }
        else if (mMode == MODE_BACKGROUND_LOCATION_SERVICES_DISABLED)
        {
            return GeoUtils.hasBackgroundLocationPermission();
        }
        else
        {
            return false;
        }
    }
    
    /**
     * The event is posted to the application's worker handler, so listeners receive it off this
     * call stack. super.finish is used because the redirect in finish is not wanted once the
     * setting is in place.
     */
    private void onResolved()
    {
        // Broadcast an app-wide notification that location services are available.
        final CBApplication applicationInstance = (CBApplication) CBApplication.getInstance();
        applicationInstance.getWorkerHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                CBEventManager.getInstance().broadcastEvent(new CBLocationServicesAvailableEvent());
            }
        });
        
        // Complete this activity
        super.finish();
    }
}
