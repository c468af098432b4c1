package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.fragment.CBLocationDetailsFragment;
import net.obriro.android.fragment.dialog.OfflineConfirmationDialogFragment;
import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.Punchcard;

/**
 * CBLocationDetailsActivity provides a user interface for displaying <code>CBLocation</code>s. See
 * the {@link CBLocation} model class for more information.
 * 
 */
public class CBLocationDetailsActivity extends CBBaseMenuActivity
{
	/** The extra key used to store an {@link Intent} that the activity should start immediately on creation. */
	public static final String EXTRA_FORWARD_ACTIVITY_INTENT = "FORWARD_ACTIVITY_INTENT";
	/** The extra key used to store the default tab ID to display in this activity. */
	public static final String EXTRA_DEFAULT_TAB_ID = "DEFAULT_TAB_ID";
	/** The extra key used to store an {@link CBLocationDetailsFragment.AnimationInfo} instance for the transition to this activity. */
	public static final String EXTRA_ANIMATION_INFO = "ANIMATION_INFO";
	/** The extra key used to store the {@link CBLocation} loaded for this activity. */
	public static final String EXTRA_LOCATION = "LOCATION";
	/** The extra key used to store a flag indicating whether the location in this activity needs to be reloaded. */
	public static final String EXTRA_RELOAD_REQUIRED = "RELOAD_REQUIRED";
	
	private CBLocationDetailsFragment.AnimationInfo mAnimationInfo;
	private CBLocation mLocation;
	private boolean mReloadRequired;
	/**
	 * Integer.MIN_VALUE is stored when no default tab was supplied, both from a missing extra and
	 * after recreation.
	 */
	private int mDefaultTabId;
	private CBLocationDetailsFragment mLocationDetailsFragment;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_location_details);
		
		// Clear the background color.
		setBackgroundColor(0);
		
		// Change the menu visibility depending upon current networking mode. 
		setMenuVisibility(getNetworkingMode() == CBApplication.NetworkingMode.ONLINE);
		
		// Init the CBLocationDetailsFragment with default values.
		mLocationDetailsFragment = (CBLocationDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_location_details);
		// The listener is attached before onPostCreate hands over the location, so a completed
		// load always reaches onLocationLoaded.
		mLocationDetailsFragment.setListener(new CBLocationDetailsFragment.Listener()
		{
			@Override
			public void onLocationLoaded(CBLocation location)
			{
				CBLocationDetailsActivity.this.onLocationLoaded(location);
				
			}
		});
	
		// Extras are only read on first creation. On recreation, only the location is restored and
		// a reload is always forced. The default tab and the entry animation are not replayed.
		if (savedInstanceState == null)
		{
			// Extract the Intent.
			final Intent intent = getIntent();
			
			// Extract the local extras.
			mLocation = intent.getParcelableExtra(EXTRA_LOCATION);
			mReloadRequired = intent.getBooleanExtra(EXTRA_RELOAD_REQUIRED, false);
			mDefaultTabId = intent.getIntExtra(EXTRA_DEFAULT_TAB_ID, Integer.MIN_VALUE);
			mAnimationInfo = intent.getParcelableExtra(EXTRA_ANIMATION_INFO);
			
			// Start the forward activity immediately, if one was supplied.
			final Intent forwardActivityIntent = intent.getParcelableExtra(EXTRA_FORWARD_ACTIVITY_INTENT);
			// The forwarded activity is started on top of this one, and this activity still
			// finishes its own setup underneath it.
			if (forwardActivityIntent != null)
			{
				startActivity(forwardActivityIntent);
			}
			else
			{
				mAnimationInfo = intent.getParcelableExtra(EXTRA_ANIMATION_INFO);
			}
		}
		else
		{
			mLocation = savedInstanceState.getParcelable(EXTRA_LOCATION);
			// The saved location had its redemption locations cleared in onSaveInstanceState, so
			// it is reloaded rather than shown as full details. The saved reload flag is not read
			// back.
			mReloadRequired = true;
			mDefaultTabId = Integer.MIN_VALUE;
			mAnimationInfo = null;
		}
	
		// Setup the activity.
		setup();
	}
	
	/**
	 * This runs after onCreate has filled in the fields, so the fragment receives whichever values
	 * that path chose.
	 */
	@Override
	protected final void onPostCreate(final Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		// Init the CBLocationDetailsFragment with the given parameters.
		mLocationDetailsFragment.setLocation(mLocation, mReloadRequired, mDefaultTabId, mAnimationInfo);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Remove nested redemption locations from the location's redeemables before the location is parceled.
		CBLocation savedLocation = mLocation;
		if (mLocation != null)
		{
			// The redemption locations are cleared on a separate parceled copy, so the held
			// location keeps its own coupons' and punchcards' redemption locations.
			savedLocation = copyLocation(mLocation);
			final Coupon[] coupons = savedLocation.getCoupons();
			if (ArrayUtil.length(coupons) > 0)
			{
				for (Coupon coupon : coupons)
				{
					coupon.setRedemptionLocations(null);
				}
			}
			
			final Punchcard[] punchcards = savedLocation.getPunchcards();
			if (ArrayUtil.length(punchcards) > 0)
			{
				for (Punchcard punchcard : punchcards)
				{
					punchcard.setRedemptionLocations(null);
				}
			}
		}
		
		// Save the location and reload required flag as instance state.
		outState.putParcelable(EXTRA_LOCATION, savedLocation);
		// Always true, whatever mReloadRequired holds; the recreation path sets the flag itself
		// rather than reading this key.
		outState.putBoolean(EXTRA_RELOAD_REQUIRED, true);
	}
	
	@Override
	protected final void requestOfflineMode(final OfflineConfirmationDialogFragment.Reason reason, final String requestId, final boolean restartRequest)
	{
		// Automatic offline prompts pass through only while the location still needs loading. Once
		// it has loaded, only an explicit user request switches mode.
		if (reason == OfflineConfirmationDialogFragment.Reason.USER_REQUEST || mReloadRequired)
		{
			super.requestOfflineMode(reason, requestId, restartRequest);
		}
	}
	
	/**
	 * Sets the CBLocation that should be displayed.
	 * 
	 * @param location The location to display.
	 * @param reloadRequired Whether the location needs to be reloaded.
	 * @param defaultTabId The ID of the tab to display by default.
	 */
	protected final void setLocation(final CBLocation location, final boolean reloadRequired, final int defaultTabId)
	{
		// Replacing the location never plays an entry animation, because null animation info is
		// passed to the fragment.
		mLocation = location;
		mReloadRequired = reloadRequired;
		mDefaultTabId = defaultTabId;
		
		// Setup the activity.
		setup();
		
		// Set the location details fragment details.
		mLocationDetailsFragment.setLocation(mLocation, mReloadRequired, mDefaultTabId, null);
	}
	
	/**
	 * Returns the CBLocation that is displayed by this activity.
	 * 
	 * @return The CBLocation that is displayed by this activity.
	 */
	protected final CBLocation getLocation()
	{
		return mLocation;
	}
	
	@Override
	public final void onBackPressed()
	{
		// The fragment gets first chance at the back press; the activity closes only if the
		// fragment does not consume it.
		if (!mLocationDetailsFragment.onBackPressed())
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * Returns a copy of the given CBLocation made by parceling it.
	 */
	private static CBLocation copyLocation(final CBLocation location)
	{
		final Parcel parcel = Parcel.obtain();
		try
		{
			parcel.writeParcelable(location, 0);
			parcel.setDataPosition(0);
			return parcel.readParcelable(CBLocation.class.getClassLoader());
		}
		finally
		{
			parcel.recycle();
		}
	}

	/**
	 * Updates the activity title from the current CBLocation.
	 */
	private void setup()
	{
		// Update the title.
		setTitle(mLocation != null ? mLocation.getName() : null);
	}

	/**
	 * Invoked upon successful load of CBLocation details.
	 * 
	 * @param fullLocation The full CBLocation details.
	 */
	public final void onLocationLoaded(CBLocation fullLocation)
	{
		// Clearing the flag means later automatic offline-mode requests are ignored by
		// requestOfflineMode.
		mLocation = fullLocation;
		mReloadRequired = false;
		
		// Update the CBLocation information for display.
		setup();
	}
}
