package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.loader.content.Loader;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.cache.loader.CBCachingApiLoadResult;
import net.obriro.android.api.cache.loader.CBCachingCouponsLoader;
import net.obriro.android.api.model.CBCoupon;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.api.params.CBGetCouponsParams;
import net.obriro.android.fragment.CBCouponDetailsFragment;
import net.obriro.android.fragment.dialog.OfflineConfirmationDialogFragment;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Shows a single coupon through CBCouponDetailsFragment. The result stays RESULT_CANCELED unless
 * the fragment reports a redemption; in that case the activity finishes with RESULT_OK and the
 * redemption under EXTRA_REDEMPTION.
 */
public class CBCouponDetailsActivity extends CBBaseMenuActivity {

    //
    // Private constants
    //

    private final static String EXTRA_GET_COUPONS_PARAMS
            = "EXTRA_GET_COUPONS_PARAMS";

    //
    // Public constants
    //

    public final static String EXTRA_LOCATION
            = "EXTRA_LOCATION";

    /**
     * The coupon passed here must be non-null whenever EXTRA_RELOAD_REQUIRED is true, because
     * onPostCreate reads its ID to reload it.
     */
    public final static String EXTRA_COUPON
            = "EXTRA_COUPON";

    /**
     * This key is used only on the result intent, never on the starting intent.
     */
    public final static String EXTRA_REDEMPTION
            = "EXTRA_REDEMPTION";

    /**
     * When true and online, the coupon is reloaded by its ID after it is first displayed. When
     * offline, the flag is cleared and no load happens.
     */
    public final static String EXTRA_RELOAD_REQUIRED
            = "EXTRA_RELOAD_REQUIRED";

    /**
     * This value is passed unchanged to the fragment with every setup() call.
     */
    public final static String EXTRA_IS_PREVIEW
            = "EXTRA_IS_PREVIEW";

    //
    // Member data
    //

    private CBCouponDetailsFragment mCouponDetailsFragment;
    /**
     * This stays null unless the user has a non-empty full access trial sharing URL, so every use
     * must check for null.
     */
    private Button                  mTellAFriendButton;

    /**
     * This is null when there is no user session, and then no tell a friend button is created.
     */
    private UserDetails             mUserDetails;
    private CBLocation              mLocation;
    private CBCoupon                mCoupon;
    /**
     * While true, offline mode requests that the user did not make are still forwarded; see
     * requestOfflineMode.
     */
    private boolean                 mReloadRequired;
    private boolean                 mIsPreview;

    //
    // CBBaseActivity overrides
    //

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Allow super class to run
        super.onCreate(savedInstanceState);

        // Get title
        final String coupon = getString(R.string.KCoupon);
        // Setup title bar
        setTitle(coupon);
        // The title text is kept from being announced by accessibility services.
        setTitleImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Set layout
        setContentView(R.layout.activity_coupon_details);

        // Set menu visibility
        setMenuVisibility(getNetworkingMode() == CBApplication.NetworkingMode.ONLINE);

        // Get API manager
        final CBApiManager apiManager = CBApiManager.getInstance();
        // Get user details
        final UserSession userSession = apiManager.getUserSession();
        // Without a session the user details stay null, which skips the tell a friend button
        // below.
        mUserDetails = userSession != null ? userSession.getUserDetails() : null;

        // Check whether the activity is being recreated from a saved instance
        if (savedInstanceState == null) {
            // Get the intent being used to create this activity
            final Intent intent = getIntent();

            // Get location from activity extras
            mLocation = intent.getParcelableExtra(EXTRA_LOCATION);

            // Get coupon from activity extras
            mCoupon = intent.getParcelableExtra(EXTRA_COUPON);

            // Whether or not to load the coupon is indicated by a parameter
            // extra
            mReloadRequired = intent.getBooleanExtra(EXTRA_RELOAD_REQUIRED, false);

            // Get preview indication from activity extras
            mIsPreview = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false);
        }
        else {
            // Restore location from saved instance
            mLocation = savedInstanceState.getParcelable(EXTRA_LOCATION);

            // Restore coupon from saved instance
            mCoupon = savedInstanceState.getParcelable(EXTRA_COUPON);

            // Whether or not to reload the coupon is indicated by a parameter
            // extra
            mReloadRequired = savedInstanceState.getBoolean(EXTRA_RELOAD_REQUIRED);

            // Restore preview indication from saved instance
            mIsPreview = savedInstanceState.getBoolean(EXTRA_IS_PREVIEW);
        }

        // Create "tell a friend" click listener
        final View.OnClickListener tellTitleButtonOnClickListener = new View.OnClickListener() {

            // The listener checks the view ID because it is attached only to the button created
            // below.
            @Override
            public final void onClick(final View tellButton) {
                // Check if the button pressed is the tell a friend button
                if (tellButton.getId() == R.id.button_tell) {
                    // Handle tell a friend button pressed
                    onTellAFriendButtonPressed();
                }
            }
        };

        // Check if full access trial sharing is available
        final String url = mUserDetails != null ? mUserDetails.getSharingUrlFATrial() : null;
        // The button is added only for a non-empty sharing URL. It starts hidden and setup() shows
        // it only for FULL_ACCESS coupons, so a press always has a non-null mCoupon.
        if (StringUtil.length(url) > 0) {
            // Create tell a friend button
            mTellAFriendButton
                    = (Button)getLayoutInflater().inflate(R.layout.view_title_bar_text_button, null);
            mTellAFriendButton.setId(R.id.button_tell);
            mTellAFriendButton.setText(R.string.KTellAFriend);
            mTellAFriendButton.setOnClickListener(tellTitleButtonOnClickListener);
            mTellAFriendButton.setVisibility(View.GONE);
            addTitleViewRight(mTellAFriendButton);
        }

        // Get coupon details fragment
        mCouponDetailsFragment
                = (CBCouponDetailsFragment)getSupportFragmentManager()
                .findFragmentById(R.id.fragment_coupon_details);
        // Set fragment listener
        mCouponDetailsFragment.setFragmentListener(new CBCouponDetailsFragment.FragmentListener() {
            // A redemption ends this activity with RESULT_OK; see onCouponRedemption.
            @Override
            public void onCouponRedemption(final CBRedemption redemption) {
                // Handle local coupon redemption
                CBCouponDetailsActivity.this.onCouponRedemption(redemption);
            }
        });

        // Default activity result as canceled
        setResult(RESULT_CANCELED);
    }

    /**
     * The first setup() shows the coupon from extras or saved state right away. A reload, if one
     * is required, replaces it later through onCouponLoaded.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        // Allow super class to run
        super.onPostCreate(savedInstanceState);

        // Setup the activity with the data given
        setup(mLocation, mCoupon, mIsPreview);

        // Check if coupon need to be reloaded
        if (mReloadRequired) {
            // Clearing the flag while offline makes requestOfflineMode drop offline requests that
            // the user did not make.
            if (getNetworkingMode() == CBApplication.NetworkingMode.ONLINE) {
                // Load the coupon with the given ID
                loadCoupon(mCoupon.getId());
            }
            else {
                // We're not in online mode; skip the load
                mReloadRequired = false;
            }
        }
    }

    /**
     * The reload flag is always saved as true. A recreated activity therefore reloads the coupon
     * whenever it is online, even if it was already loaded. The saved location and coupon have had
     * their lists cleared by setup().
     */
    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        // Allow super class to run
        super.onSaveInstanceState(savedInstanceState);

        // Save location
        savedInstanceState.putParcelable(EXTRA_LOCATION, mLocation);
        // Save coupon
        savedInstanceState.putParcelable(EXTRA_COUPON, mCoupon);

        // Set reload-required extra
        savedInstanceState.putBoolean(EXTRA_RELOAD_REQUIRED, true);
        // Save preview indication
        savedInstanceState.putBoolean(EXTRA_IS_PREVIEW, mIsPreview);
    }

    /**
     * Once the coupon is loaded, or no reload was needed, offline requests for any reason other
     * than USER_REQUEST are ignored.
     */
    @Override
    protected final void requestOfflineMode(final OfflineConfirmationDialogFragment.Reason reason,
                                            final String messageOverride,
                                            final boolean forceFlag) {
        // Only pass on offline mode requests made by the user or made while the coupon
        // still needs to be reloaded
        if (reason == OfflineConfirmationDialogFragment.Reason.USER_REQUEST
                || mReloadRequired) {
            // Ask for offline mode
            super.requestOfflineMode(reason, messageOverride, forceFlag);
        }
    }

    /**
     * Coupon loads take their request params from the bundle that loadCoupon builds.
     */
    @Override
    public final Loader onCreateLoader(final int loaderId, final Bundle arguments) {
        // Declare loader
        final Loader result;

        if (loaderId == CBCachingCouponsLoader.LOADER_ID) {
            // Get coupons request params from arguments
            final CBGetCouponsParams requestParams
                    = arguments.getParcelable(EXTRA_GET_COUPONS_PARAMS);

            // Create loader
            result = new CBCachingCouponsLoader(this, requestParams);
        }
        else {
            // Allow super class to create loader (handles all other flows)
            result = super.onCreateLoader(loaderId, arguments);
        }

        // Return result
        return result;
    }

    /**
     * The loader is destroyed before its result is handled. Otherwise a later initLoader with the
     * same ID would reuse the finished loader and ignore the new arguments.
     */
    @Override
    public void onLoadFinished(final Loader loader, final Object loadedData) {
        // Get loader ID
        final int loaderId = loader.getId();
        // Destroy current loader
        getSupportLoaderManager().destroyLoader(loaderId);

        if (loaderId == CBCachingCouponsLoader.LOADER_ID) {
            // The cast relies on LOADER_ID only ever being used for CBCachingCouponsLoader here.
            onLoadCouponFinished((CBCachingApiLoadResult<Coupon[]>)loadedData);
        }
        else {
            // Allow super class to handle other flows
            super.onLoadFinished(loader, loadedData);
        }
    }

    /**
     * Reset loaders are destroyed too, so the next initLoader with that ID creates a fresh loader.
     */
    @Override
    public void onLoaderReset(final Loader loader) {
        // Get loader ID
        final int loaderId = loader.getId();
        // Destroy current loader
        getSupportLoaderManager().destroyLoader(loaderId);

        super.onLoaderReset(loader);
    }

    //
    // Event handling methods
    //

    /**
     * Event handling method for tell a friend button pressed
     */
    private void onTellAFriendButtonPressed() {
        // Create share data for the coupon
        final Bundle shareData = new Bundle();
        // mCoupon is non-null here because the button is visible only for a non-null FULL_ACCESS
        // coupon.
        shareData.putString("COUPON_ID", mCoupon.getId());

        // Create share activity intent
        final Intent intent = new Intent(this, CBShareActivity.class);
        intent.putExtra("SHARE_DATA", shareData);
        intent.putExtra("SHARE_TYPE", CBShareActivity.ShareType.FULL_ACCESS_TRIAL);

        // Start share activity
        startActivity(intent);
    }

    //
    // Loader API methods
    //

    /**
     * Initializes a loader of class {@link net.obriro.android.api.cache.loader.CBCachingCouponsLoader}
     * to load the coupon with the provided ID.
     * @param couponId A coupon ID
     */
    private void loadCoupon(final String couponId) {
        // Show indeterminate progress dialog
        showIndeterminateProgress(CBCachingCouponsLoader.class.hashCode());

        // Define coupons request params
        final CBGetCouponsParams requestParams = new CBGetCouponsParams();
        // Only one ID is requested, so at most the first returned coupon is used.
        requestParams.setCouponIds(new String[] {couponId});
        // Put request params into arguments bundle
        final Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_GET_COUPONS_PARAMS, requestParams);

        // Initialize loader
        getSupportLoaderManager().initLoader(CBCachingCouponsLoader.LOADER_ID, arguments, this);
    }

    /**
     * Processes result of {@link net.obriro.android.api.cache.loader.CBCachingCouponsLoader}
     * to load the current coupon.
     * @param result Coupons load result
     */
    private void onLoadCouponFinished(final CBCachingApiLoadResult<Coupon[]> result) {
        // Hide indeterminate progress dialog
        hideIndeterminateProgress(CBCachingCouponsLoader.class.hashCode());

        // Get loaded coupons from cached result
        Coupon[] coupons = result.getCachedResult();
        // Check if loaded coupon was found
        if (coupons == null) {
            // Get API result
            final HttpResponse apiResult = result.getResult();
            // Check if API loaded coupon
            if (apiResult == null || apiResult.getCode() != HttpURLConnection.HTTP_OK) {
                // Declare error message
                String errorMessage = null;
                // Any failure is caught, including a missing body, a non-JSON body, or a response
                // with no errors, and the generic message is shown instead. Only the first server
                // error message is displayed.
                try {
                    // Get raw error returned by the server
                    final byte[] data = apiResult != null ? apiResult.getData() : null;
                    // Convert raw error to string
                    final String dataString = data != null && data.length > 0 ? new String(data) : null;

                    // Create JSON object from response data
                    final JSONObject jsonObject
                            = dataString != null
                            ? new JSONObject(dataString)
                            : null;

                    // Create response error from JSON object
                    final ResponseError obriRoError
                            = jsonObject != null ? new ResponseError(jsonObject) : null;

                    // Get errors from response error
                    final ResponseError.Error[] errors
                            = obriRoError != null ? obriRoError.getErrors() : null;

                    /*
                     * ResponseError contains an array with multiple errors, but only the
                     * first one is used.
                     */
                    if (errors != null && errors.length > 0) {
                        // Get error message of first error
                        errorMessage = errors[0].getMessage();
                    }
                } catch (final Throwable error) {
                    // Error parsing API error
                    Log.e(LOG_TAG, error.getMessage(), error);
                }

                // Check if error was parsed successfully
                if (errorMessage == null) {
                    // Use generic "error loading coupon" message
                    errorMessage = getString(R.string.KErrLoadingCoupon);
                }

                /*
                 * Display error message.
                 */
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                // Break current flow
                return;
            }

            // Get coupons from API result
            coupons = (Coupon[])apiResult.getObject();
        }

        // A cached result takes precedence over the API result. A null or empty array leaves the
        // screen unchanged and keeps mReloadRequired true.
        if (coupons != null && coupons.length > 0) {
            // Get the first coupon from all coupons loaded
            final Coupon coupon = coupons[0];
            // Coupon was loaded successfully
            onCouponLoaded(coupon);
        }
    }

    //
    // Private helper methods
    //

    /**
     * Helper method for when the coupon is loaded from {@link net.obriro.android.api.cache.loader.CBCachingCouponsLoader}.
     */
    private void onCouponLoaded(final Coupon coupon) {
        // Unset reload required flag
        mReloadRequired = false;

        // Setup UI with loaded data
        setup(mLocation, new CBCoupon(coupon), mIsPreview);
    }

    /**
     * Helper method for processing redemption events generated by coupon details fragment.
     * @param redemption Coupon redemption
     */
    private void onCouponRedemption(final CBRedemption redemption) {
        // Prepare result intent
        final Intent resultIntent = new Intent();
        // The caller reads the redemption from this extra when the result is RESULT_OK.
        resultIntent.putExtra(EXTRA_REDEMPTION, redemption);

        // Set resulting extras and result code
        setResult(RESULT_OK, resultIntent);

        // Finish activity
        finish();
    }

    /**
     * Provides main setup functionality
     * @param location Location to display, copied before use
     * @param coupon Coupon to display, copied before use
     * @param isPreview Whether the coupon is shown as a preview
     */
    protected void setup(final CBLocation location, final CBCoupon coupon, final boolean isPreview) {
        // Save deep copy of location
        mLocation = location != null ? new CBLocation(location) : null;

        // Save deep copy of coupon
        mCoupon = coupon != null ? new CBCoupon(coupon) : null;

        // Save preview indication value
        mIsPreview = isPreview;

        // Check if we got a tell a friend button
        if (mTellAFriendButton != null) {
            // Show the button if the coupon is of full access type
            mTellAFriendButton.setVisibility(mCoupon != null
                    && mCoupon.getType() == Coupon.Type.FULL_ACCESS
                    ? View.VISIBLE
                    : View.GONE);
        }

        // Set data in the coupon details fragment
        mCouponDetailsFragment.setData(mLocation, mCoupon, mIsPreview);

        // Clean up unused extras
        if (mLocation != null) {
            // This runs after setData. Both the stored copies and the saved instance state
            // therefore lack these lists.
            mLocation.setCoupons(null);
            mLocation.setPunchcards(null);
        }
        // mCoupon is null only when no coupon extra was given and none was saved.
        if (mCoupon != null) {
            mCoupon.setRedemptionLocations(null);
        }
    }
}
