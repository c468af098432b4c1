/*
 * Lets the user pick a market radius in miles from a fixed list of steps using a seek bar, with a
 * label that tracks the thumb. The seek bar progress indexes RADIUS_STEPS, and setRadius snaps any
 * value to the nearest step. Save puts the chosen radius in a bundle for
 * CBUpdateUserDetailsLoader, whose result returns through onLoadFinished. A 200 response goes to
 * the listener; anything else shows a toast with the server's first error message or a fallback
 * string. show and hide slide the whole view vertically.
 */
package net.obriro.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.content.Loader;

import java.net.HttpURLConnection;
import java.util.Locale;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBUpdateUserDetailsLoader;
import net.obriro.android.api.params.CBUpdateUserDetailsParams;
import net.obriro.android.widget.listener.OnSeekBarChangeAdapter;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserDetails;

import org.json.JSONObject;

public final class CBMarketRadiusFragment extends CBBaseFragment {

    // Constants
    private static final int[] RADIUS_STEPS = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 25, 50, 75, 100, 150, 200, 250 };

    private static final String EXTRA_UPDATE_USER_DETAILS_PARAMS = "UPDATE_USER_DETAILS_PARAMS";

    // Members
    private SeekBar mRadiusSeekBar;
    private TextView mRadiusTextView;
    private Button mSaveButton;
    private final OnSeekBarChangeAdapter mSeekBarChangeAdapter = new OnSeekBarChangeAdapter() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            onRadiusSeekBarProgressChanged(progress);
        }
    };
    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {

            final int viewId = v.getId();
            switch (viewId) {
            case R.id.button_save:
                onSaveButtonClicked();
                break;
            default:
                break;
            }
        }
    };
    private final CBApiManager mApiManager = CBApiManager.getInstance();
    private Listener mListener = null;
    /**
     * Read from the session's user details when the fragment is constructed, so a session must
     * already exist at that point.
     */
    private float mRadius = mApiManager.getUserSession().getUserDetails().getMarketRadius();

    // Lifecycle
    // =====================================================================================
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate and setup the view
        View view = inflater.inflate(R.layout.fragment_market_radius, container, false);
        mRadiusSeekBar = (SeekBar) view.findViewById(R.id.seek_radius);
        mRadiusTextView = (TextView) view.findViewById(R.id.text_radius);
        mSaveButton = (Button) view.findViewById(R.id.button_save);

        mRadiusSeekBar.setMax(RADIUS_STEPS.length - 1);
        mRadiusSeekBar.setOnSeekBarChangeListener(mSeekBarChangeAdapter);
        mSaveButton.setOnClickListener(mClickListener);

        // Widths are 0 before the first layout, so the label is positioned once, after the view
        // has been measured.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                view.removeOnLayoutChangeListener(this);
                onRadiusSeekBarProgressChanged(mRadiusSeekBar.getProgress());
            }
        });

        // Start at the current radius
        setRadius(mRadius);

        // Return the inflated view
        return view;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {

        if (id == CBUpdateUserDetailsLoader.LOADER_ID) {

            // The bundle comes from updateUserDetails.
            final CBUpdateUserDetailsParams params = args.getParcelable(EXTRA_UPDATE_USER_DETAILS_PARAMS);

            return new CBUpdateUserDetailsLoader(getActivity(), params);

        } else {

            return super.onCreateLoader(id, args);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onLoadFinished(Loader loader, Object data) {

        final int id = loader.getId();
        // The finished loader is destroyed so that the next initLoader with this id builds a new
        // loader with new params, instead of reusing this result.
        getLoaderManager().destroyLoader(id);

        if (id == CBUpdateUserDetailsLoader.LOADER_ID) {

            onUpdateUserDetailsFinished((CBApiLoadResult<UserDetails>) data);

        } else {

            super.onLoadFinished(loader, data);
        }
    }

    // Implementation
    // =====================================================================================
    private final void onRadiusSeekBarProgressChanged(int progress) {

        mRadius = RADIUS_STEPS[progress];

        float x;
        // The label is centred over the thumb within the padded track. For example, with width 400
        // and 20 padding on each side the space is 360, and progress 9 of 18 gives 0.5 × 360 + 20
        // = 200; half the label width is then subtracted for the left margin.
        int seekBarSpace = mRadiusSeekBar.getWidth() - (mRadiusSeekBar.getPaddingLeft() + mRadiusSeekBar.getPaddingRight());
        x = (float) progress;
        x /= (float) mRadiusSeekBar.getMax();
        x *= seekBarSpace;
        x += mRadiusSeekBar.getPaddingLeft();

        // Locale.US keeps the digits Western whatever the device locale.
        mRadiusTextView.setText(String.format(Locale.US, "%1$d mi", (int) mRadius));
        ConstraintLayout.LayoutParams radiusTextViewLayoutParams
                = (ConstraintLayout.LayoutParams) mRadiusTextView.getLayoutParams();
        radiusTextViewLayoutParams.leftMargin = (int) (x - (0.5f * mRadiusTextView.getWidth()));
        mRadiusTextView.setLayoutParams(radiusTextViewLayoutParams);
        mRadiusTextView.requestLayout();
    }

    private final void onSaveButtonClicked() {

        CBUpdateUserDetailsParams params = new CBUpdateUserDetailsParams();
        params.setDeviceRadius((int) mRadius);

        updateUserDetails(params);
    }

    public final boolean isShowing() {

        final View view = getView();
        // A view set INVISIBLE by hide counts as not showing.
        return (view != null && view.getVisibility() == View.VISIBLE);
    }

    public final void show(boolean animated) {

        final View view = getView();
        if (view != null && view.getVisibility() != View.VISIBLE) {

            view.setVisibility(View.VISIBLE);

            if (animated) {

                view.clearAnimation();
                // Starts one view height above its place and slides down to 0. The null listener
                // drops any end listener a previous hide left on the shared animator.
                view.setTranslationY(-view.getHeight());

                view.animate()
                        .translationY(0.0f)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(null);
            }
        }
    }

    public final void hide(boolean animated) {

        final View view = getView();
        if (view != null && view.getVisibility() == View.VISIBLE) {

            if (animated) {

                view.clearAnimation();
                view.setTranslationY(0);

                // Slides up by its own height. On end it resets the translation and calls
                // hide(false), which sets INVISIBLE because the view is still VISIBLE.
                view.animate()
                        .translationY(-view.getHeight())
                        .setInterpolator(new AccelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {

                            @Override
                            public final void onAnimationEnd(Animator animator) {

                                view.setTranslationY(0);
                                hide(false);
                            }
                        });

            } else {

                // INVISIBLE keeps the layout space, unlike GONE.
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    public final void setRadius(float radius) {

        // First finds the first step above radius, capped at the last index, then steps back when
        // radius is below the midpoint with the previous step. 12 gives i = 10 (15); the midpoint
        // is 12.5, so i = 9 (10). 13 gives 15, 0.5 gives 1, and 300 gives 250; an exact tie such
        // as 12.5 rounds up.
        int i = 0;
        for (i = 0; i < RADIUS_STEPS.length - 1; ++i) {

            if (radius < RADIUS_STEPS[i]) {

                break;
            }
        }
        if (i > 0) {
            float midpoint = 0.5f * (RADIUS_STEPS[i-1] + RADIUS_STEPS[i]);
            if (radius < midpoint) {
                --i;
            }
        }

        mRadius = RADIUS_STEPS[i];

        // Before onCreateView there is no seek bar; onCreateView applies the stored mRadius later.
        if (mRadiusSeekBar != null) {
            mRadiusSeekBar.setProgress(i);
        }
    }

    // User Details
    // -------------------------------------------------------------------------
    private final void updateUserDetails(CBUpdateUserDetailsParams params) {

        // Start progress
        showIndeterminateProgress(CBUpdateUserDetailsLoader.class.hashCode());

        // Prepare the loader bundle
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_UPDATE_USER_DETAILS_PARAMS, params);

        // Start the loader
        getLoaderManager().initLoader(CBUpdateUserDetailsLoader.LOADER_ID, bundle, this);
    }

    private final void onUpdateUserDetailsFinished(CBApiLoadResult<UserDetails> result) {

        // Stop progress
        hideIndeterminateProgress(CBUpdateUserDetailsLoader.class.hashCode());

        // Finish up the request
        HttpResponse<UserDetails> httpResponse = result.getResult();
        // Only HTTP 200 counts as success; a null response falls through to the error path.
        if (httpResponse != null && httpResponse.getCode() == HttpURLConnection.HTTP_OK) {

            onUserDetailsUpdated(httpResponse.getObject());

        } else {

            // Process the error
            byte[] errorResponseData = (httpResponse != null) ? httpResponse.getData() : null;
            String errorMessage;
            String errorResponseJson = (errorResponseData != null && errorResponseData.length > 0) ? new String(errorResponseData) : null;
            try {

                JSONObject errorJsonObject = (errorResponseJson != null) ? new JSONObject(errorResponseJson) : null;
                ResponseError responseError = (errorJsonObject != null) ? new ResponseError(errorJsonObject) : null;
                ResponseError.Error[] errors = (responseError != null) ? responseError.getErrors() : null;
                errorMessage = (errors != null && errors.length > 0) ? errors[0].getMessage() : null;

            } catch (Throwable t) {

                errorMessage = null;
                Log.e(LOG_TAG, t.getMessage(), t);
            }

            // Alert the user
            if (isAdded()) {

                Toast toast =
                        Toast.makeText(getActivity(), (errorMessage != null) ? errorMessage : getString(R.string.KErrUpdateRadius), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    private void onUserDetailsUpdated(UserDetails userDetails) {

        // With no listener set, a successful save has no further effect.
        if (mListener != null) {

            mListener.onSaved(this, userDetails);
        }
    }

    // Listener
    // =====================================================================================
    public final void setListener(Listener listener) {

        mListener = listener;
    }

    public interface Listener {
        void onSaved(CBMarketRadiusFragment fragment, UserDetails userDetails);
    }
}
