/*
 * Turns a typed activation code into activated offers. A text watcher forces the input into the
 * shape of ACTIVATION_CODE_PATTERN, and the Activate button or the keyboard Done action submits
 * it. Codes starting with "99" are first checked by the validation loader, and the user may be
 * asked to confirm. Every code is then consumed by a second loader, but only after a single
 * location fix arrives. On success a celebration screen or a toast follows, and then the feed
 * opens. mPendingLocationListener is shared by the UI thread and the location callback, and both
 * lock on mLocationManager. mCodeActivationResult is kept across recreation so the final step can
 * still read its redirect deep link.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.calrebex.android.text.TextWatcherAdapter;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBColors;
import net.obriro.android.R;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBConsumeActivationCodeLoader;
import net.obriro.android.api.loader.CBValidateActivationCodeLoader;
import net.obriro.android.api.model.CBCelebration;
import net.obriro.android.api.model.CBCodeActivationResult;
import net.obriro.android.api.params.CBConsumeActivationCodeParams;
import net.obriro.android.api.params.CBValidateActivationCodeParams;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBEditText;
import net.obriro.sdk.model.Celebration;
import net.obriro.sdk.model.CodeActivationResult;
import net.obriro.sdk.model.CodeValidationResult;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

/**
 * {@link CBBaseActivity} for showing the activation code details page
 */
public final class CBActivationCodeActivity extends CBBaseSearchActivity
{
    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    private static final String EXTRA_ACTIVATION_CODE_PARAMS = "EXTRA_ACTIVATION_CODE_PARAMS";

    /**
     * Bundle key under which mCodeActivationResult is saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private static final String EXTRA_CODE_ACTIVATION_RESULT = "EXTRA_CODE_ACTIVATION_RESULT";

    /**
     * Bundle key that carries the validation params from validateCode to onCreateLoader.
     */
    private static final String EXTRA_VALIDATION_CODE_PARAMS = "EXTRA_VALIDATION_CODE_PARAMS";

    /**
     * Mask read once, when the class loads. A '#' means one digit and a '-' means a literal dash.
     * Its full length, dashes included, also caps what the field accepts.
     */
    private static final String ACTIVATION_CODE_PATTERN = CBApplication.getInstance().getString(R.string.KActivationCodePattern);

    /**
     * Takes the next value of the inherited counter, so this request code differs from the others
     * drawn from that counter. onActivityResult uses it to spot the return from the celebration
     * screen.
     */
    private static final int REQUEST_CODE_CELEBRATION = ++REQUEST_CODE_GENERATOR;

    /**
     * Handed to GeoUtils.tryUpdateLocation as the longest wait for a fix, which is 2 * 1000 = 2000
     * ms.
     */
    private static final long ACTIVATION_CODE_LOCATION_MAX_WAIT = 2 * 1000L; //ms
    /**
     * Positive infinity puts no upper bound on the accuracy figure passed along with the location
     * request.
     */
    private static final float ACTIVATION_CODE_LOCATION_MAX_ACCEPTED_ACCURACY = Float.POSITIVE_INFINITY;

    ///////////////////////////////////////////////////////////////////////////
    // Instance Variables
    ///////////////////////////////////////////////////////////////////////////

    private Button mActivateCodeButton;

    /**
     * Custom edit text whose hasError() lets the watcher clear an error shown earlier as soon as
     * the user edits again.
     */
    private CBEditText mActivationCodeEditText;

    /**
     * Shared singleton. It is also the lock object for every read or write of
     * mPendingLocationListener.
     */
    private final CBLocationManager mLocationManager = CBLocationManager.getInstance();

    /**
     * Non-null only while activateCode waits for a location fix. Clearing it, in onPause or in the
     * callback, stops that fix from starting a consume request.
     */
    private LocationListener mPendingLocationListener;

    /**
     * Set only when activation succeeds. onFinished reads it for the redirect deep link, and it
     * survives recreation through the saved instance state.
     */
    private CBCodeActivationResult mCodeActivationResult;

    ///////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle Callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        // Let the superclass do it's thing first...
        super.onCreate(savedInstanceState);

        // Two events are logged on every creation, including recreation after a configuration
        // change.
        final CBLogger logger = CBLogger.getInstance();
        logger.log(new CBEvent(EventType.CODE_UNLOCK_INITIATED));
        logger.log(new CBEvent(EventType.VIEW_ACTIVATION_CODE));

        this.setTitle(this.getString(R.string.KEnterActivationCode));
        this.setContentView(R.layout.activity_activation_code);

        // Starts with no location request outstanding, so onPause has nothing to stop until
        // activateCode runs.
        this.mPendingLocationListener = null;
        this.mActivationCodeEditText = (CBEditText)findViewById(R.id.edit_activation_code);
        this.mActivateCodeButton = (Button)findViewById(R.id.button_activate);

        final InputFilter[] filters = new InputFilter[1];
        // Limits typed input to the full pattern length. The watcher lifts this filter while it
        // inserts dashes.
        filters[0] = new InputFilter.LengthFilter(ACTIVATION_CODE_PATTERN.length());
        this.mActivationCodeEditText.setFilters(filters);
        this.mActivationCodeEditText.requestFocus();
        // The watcher rewrites the text it observes, so it must not be notified about its own
        // edits.
        this.mActivationCodeEditText.addTextChangedListener(new TextWatcherAdapter()
        {
            @Override
            public final void afterTextChanged(final Editable editable)
            {
                // Detaching first keeps the deletes and inserts made below from calling
                // afterTextChanged again and recursing. The watcher is attached again once
                // formatting is done.
                mActivationCodeEditText.removeTextChangedListener(this);
                CBActivationCodeActivity.this.onActivationCodeEditTextChanged(editable);
                mActivationCodeEditText.addTextChangedListener(this);
            }
        });

        // The keyboard Done action submits the code just like the Activate button.
        this.mActivationCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public final boolean onEditorAction(TextView view, final int actionId, final KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    CBActivationCodeActivity.this.onActivateButtonPressed();
                    return true;
                }
                else
                {
                    // Returning false for any other action leaves the default editor handling in
                    // place.
                    return false;
                }
            }
        });

        final View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public final void onClick(final View view)
            {
                // Only the Activate button is wired to this listener. Other ids are ignored.
                switch(view.getId())
                {
                    case(R.id.button_activate):
                    {
                        CBActivationCodeActivity.this.onActivateButtonPressed();
                        break;
                    }
                }
            }
        };

        this.mActivateCodeButton.setOnClickListener(onClickListener);

        if(null != savedInstanceState)
        {
            // Brings back a result from before recreation, so returning from the celebration can
            // still use its deep link.
            mCodeActivationResult = savedInstanceState.getParcelable(EXTRA_CODE_ACTIVATION_RESULT);
        }

        // Default result. The caller sees RESULT_CANCELED unless onCodeActivated switches it to
        // RESULT_OK.
        this.setResult(RESULT_CANCELED);
    }


    @Override
    protected final void onPause()
    {
        // Let the superclass do it's thing first...
        super.onPause();

        // Locks the same object as the location callback, so a fix that arrives during pause
        // cannot start activation after the listener is dropped here.
        synchronized(this.mLocationManager)
        {
            if(null != this.mPendingLocationListener)
            {
                this.mLocationManager.stopLocationUpdatesAsync(this.mPendingLocationListener);
                this.mPendingLocationListener = null;
            }
        }
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the celebration screen ends this flow, whatever its result code.
        if(requestCode == REQUEST_CODE_CELEBRATION)
        {
            this.onCelebrationFinished();
        }
    }

    @Override
    protected final void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A null result is saved as well. onCreate then restores null.
        outState.putParcelable(EXTRA_CODE_ACTIVATION_RESULT, mCodeActivationResult);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Loader Callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final Loader onCreateLoader(final int id, final Bundle args)
    {
        // Each loader gets its params from the bundle that validateCode or activateCode passed to
        // initLoader.
        final Loader loader;
        if(id == CBValidateActivationCodeLoader.LOADER_ID)
        {
            final CBValidateActivationCodeParams params = args.getParcelable(EXTRA_VALIDATION_CODE_PARAMS);
            loader = new CBValidateActivationCodeLoader(this, params);
        }
        else if(id == CBConsumeActivationCodeLoader.LOADER_ID)
        {
            final CBConsumeActivationCodeParams params = args.getParcelable(EXTRA_ACTIVATION_CODE_PARAMS);
            loader = new CBConsumeActivationCodeLoader(this, params);
        }
        else
        {
            // Other loader ids are left to the base search activity.
            loader = super.onCreateLoader(id, args);
        }

        return loader;
    }

    @Override
    public final void onLoadFinished(final Loader loader, final Object result)
    {
        final int loaderId = loader.getId();
        // initLoader hands back an existing loader with the same id and its cached result.
        // Destroying the loader here makes the next attempt build a fresh one with the new params.
        this.getSupportLoaderManager().destroyLoader(loaderId);

        if(loaderId == CBValidateActivationCodeLoader.LOADER_ID)
        {
            // The loader's own params are passed on, so the confirmation step can resubmit the
            // same code.
            final CBValidateActivationCodeLoader validationLoader = (CBValidateActivationCodeLoader)loader;
            final CBValidateActivationCodeParams params = validationLoader.getParams();
            this.onValidateCodeFinished(params, (CBApiLoadResult<CodeValidationResult>)result);
        }
        else if(loaderId == CBConsumeActivationCodeLoader.LOADER_ID)
        {
            // Only the load result is needed here. The code itself is not reused after a consume
            // attempt.
            this.onActivateCodeFinished((CBApiLoadResult<CodeActivationResult>)result);
        }
        else
        {
            super.onLoadFinished(loader, result);
        }
    }

    @Override
    public final void onLoaderReset(final Loader loader)
    {
        // A reset loader is discarded as well, so a later initLoader with that id starts over.
        final int loaderId = loader.getId();
        this.getSupportLoaderManager().destroyLoader(loaderId);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Helper Methods
    ///////////////////////////////////////////////////////////////////////////

    private final void onActivationCodeEditTextChanged(final Editable editable)
    {
        // The first edit after a failed attempt clears the error text, the error icon and the red
        // divider.
        if(this.mActivationCodeEditText.hasError())
        {
            this.mActivationCodeEditText.setError(null);
            this.mActivationCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            this.findViewById(R.id.divider).setBackgroundColor(CBColors.DIVIDER);
        }

        // If the activation code field has stuff in it then do special handling
        final InputFilter[] filters = editable.getFilters();

        // Filters are cleared so the LengthFilter cannot block the dash insertions. The saved
        // array is put back at the end.
        editable.setFilters(new InputFilter[0]);

        // Checks each position against the mask. With a pattern of "##-##", typing "123" goes like
        // this: positions 0 and 1 are digits and stay. Position 2 expects '-' but holds '3', so a
        // dash is inserted, giving "12-3". Position 3 expects '#' and '3' passes.
        for(int x = 0; x < editable.length(); x++)
        {
            // The index is within the pattern because input is capped at the pattern's length.
            final char patternCharacter = ACTIVATION_CODE_PATTERN.charAt(x);

            if(patternCharacter == '#')
            {
                final char c = editable.charAt(x);
                if(!Character.isDigit(c))
                {
                    // Remove the invalid character and re-check the same position
                    editable.delete(x, x + 1);
                    // Stepping back re-checks this index, which now holds the character that
                    // followed the deleted one.
                    x--;
                }
            }
            else if(patternCharacter == '-')
            {
                if(editable.charAt(x) != '-')
                {
                    // Shifts the typed character right by one. The loop's next step checks that
                    // character against the next mask position.
                    editable.insert(x, "-");
                }
            }
        }

        // Remove "clear text" drawable
        final Drawable[] drawables = this.mActivationCodeEditText.getCompoundDrawablesRelative();
        // Removes an end drawable, such as an earlier checkmark or error icon, before validity is
        // worked out again below.
        if(ArrayUtil.length(drawables) > 0 && drawables[2] != null)
        {
            this.mActivationCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Check if the length is correct
        final int length = editable.length();
        // length is read before the trailing-dash removal. The pattern-length comparison below
        // therefore uses the length before that removal.
        if(length > 0)
        {
            // Remove trailing '-'
            final int idx = length - 1;
            // Removes a dash the user typed at the end. With the "##-##" pattern, typing "12-"
            // leaves "12", so the user never has to delete a lone dash.
            if(editable.charAt(idx) == '-')
            {
                editable.delete(idx, length);
            }

            // Ok, since the code is valid, change the "clear" drawable icon to green check
            if(length == ACTIVATION_CODE_PATTERN.length())
            {
                // The code is compared with dashes removed, matching how validate() and the server
                // calls use it.
                if(validateActivationCode(editable.toString().replaceAll("-", "")))
                {
                    this.mActivationCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_checkmark, 0);
                }
            }
        }

        // Puts back the LengthFilter set in onCreate, so later typing is capped again.
        editable.setFilters(filters);
    }

    private final void onActivateButtonPressed()
    {
        // Hides the keyboard before any request or error is shown.
        this.hideKeyboard(this.mActivateCodeButton, 0);

        // validate() returns null and shows the error itself when the length is wrong, so nothing
        // more happens then.
        final String activationCode = this.validate();
        if(null != activationCode)
        {
            this.onActivate(activationCode, false);
        }
    }

    private final void onActivate(final String activationCode, final boolean forceActivation)
    {
        // Codes starting with "99" go to the server for validation first. forceActivation skips
        // that step once validation has passed or the user has confirmed.
        if(forceActivation || !activationCode.startsWith("99"))
        {
            // Let's activate this code on the server...
            this.activateCode(activationCode, null);
        }
        else
        {
            // Validate the code
            this.validateCode(activationCode);
        }
    }

    private final void validateCode(final String activationCode)
    {
        // The loader class hash code is the key for the progress indicator, which
        // onValidateCodeFinished hides with the same key.
        this.showIndeterminateProgress(CBValidateActivationCodeLoader.class.hashCode());
        this.mActivateCodeButton.setText(R.string.KValidating);

        final CBValidateActivationCodeParams validateParams = new CBValidateActivationCodeParams();
        validateParams.setCode(activationCode);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_VALIDATION_CODE_PARAMS, validateParams);

        // No existing loader can match this id, because onLoadFinished destroys it, so this always
        // starts a new validation request.
        this.getSupportLoaderManager().initLoader(CBValidateActivationCodeLoader.LOADER_ID, bundle, CBActivationCodeActivity.this);
    }

    private final void onValidateCodeFinished(final CBValidateActivationCodeParams params, final CBApiLoadResult<CodeValidationResult> result)
    {
        // Hidden on success and on failure alike, including when the response is null.
        this.hideIndeterminateProgress(CBValidateActivationCodeLoader.class.hashCode());

        final HttpResponse<CodeValidationResult> response = result.getResult();
        // Only HTTP 200 counts as validated. Any other status, or no response at all, goes to the
        // error branch.
        if(null != response && response.getCode() == 200)
        {
            // The code has been validated...
            this.onCodeValidated(params, response.getObject());
        }
        else
        {
            // Puts back the button label that validateCode replaced.
            this.mActivateCodeButton.setText(R.string.KLoadMyOffers);

            String message = null;

            // The error body is optional. A null or empty body leaves message null, so the generic
            // validation error is shown.
            final byte[] data = response != null ? response.getData() : null;
            final String dataAsString = (data != null && data.length > 0) ? new String(data) : null;

            // Any failure while parsing the body, such as malformed JSON, is logged and falls back
            // to the generic message.
            try
            {
                final JSONObject dataAsJSON = (null != dataAsString) ? new JSONObject(dataAsString) : null;
                final ResponseError responseError = (null != dataAsJSON) ? new ResponseError(dataAsJSON) : null;
                final ResponseError.Error[] errors = (null != responseError) ? responseError.getErrors() : null;

                if(null != errors && errors.length > 0)
                {
                    // Only the first server error message is shown.
                    message = errors[0].getMessage();
                }
            }
            catch(final Throwable t)
            {
                Log.e(LOG_TAG, t.getMessage(), t);
            }

            // Well, the code didn't validate either...
            Toast.makeText(this, message != null ? message : this.getString(R.string.KErrCodeValidation), Toast.LENGTH_LONG).show();
        }

    }

    private final void onCodeValidated(final CBValidateActivationCodeParams params, final CodeValidationResult result)
    {
        // Without a confirmation requirement, the code goes straight to activation with validation
        // skipped.
        if(result.isConfirmationRequired())
        {
            // Ask the user to confirm the activation
            final String message = result.getConfirmationMessage();
            // The dialog only appears when the server supplies a non-empty confirmation message.
            if(StringUtil.length(message) > 0)
            {
                // Posted to the main handler, so the dialog's fragment transaction runs after the
                // loader callback has returned.
                this.getMainHandler().post(new Runnable()
                {
                    public void run()
                    {
                        final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

                        final View.OnClickListener onClickListener = new View.OnClickListener()
                        {
                            @Override
                            public final void onClick(final View view)
                            {
                                // Both buttons close the dialog before their action runs.
                                alertDialogFragment.dismiss();

                                switch(view.getId())
                                {
                                    case(R.id.button_positive):
                                    {
                                        // Yes activates the validated code with forceActivation
                                        // set, so it is not validated again.
                                        CBActivationCodeActivity.this.onActivate(params.getCode(), true);
                                        break;
                                    }
                                    case(R.id.button_negative):
                                    {
                                        // No cancels. It only puts back the button label, so the
                                        // user can edit the code or submit it again.
                                        CBActivationCodeActivity.this.mActivateCodeButton.setText(R.string.KLoadMyOffers);
                                        break;
                                    }
                                }
                            }
                        };

                        alertDialogFragment.setTitle(null);
                        alertDialogFragment.setMessage(message);
                        alertDialogFragment.setNegativeButton(CBActivationCodeActivity.this.getString(R.string.KNo), onClickListener);
                        alertDialogFragment.setPositiveButton(CBActivationCodeActivity.this.getString(R.string.KYes), onClickListener);

                        alertDialogFragment.show(CBActivationCodeActivity.this.getSupportFragmentManager(), null);
                    }
                });
            }
        }
        else
        {
            // There was no confirmation required... we're done here
            this.onActivate(params.getCode(), true);
        }
    }

    /**
     * Runs in two passes. With a null location, it requests one fix and returns. The listener then
     * calls this method again with that fix, which builds the consume request.
     */
    private final void activateCode(final String activationCode, final Location location)
    {
        // Shown on both passes with the same key, so the single hide in onActivateCodeFinished
        // clears it.
        this.showIndeterminateProgress(CBConsumeActivationCodeLoader.class.hashCode());
        this.mActivateCodeButton.setText(R.string.KLoadingOffers);

        if(null == location)
        {
            synchronized(this.mLocationManager)
            {
                // Stops any earlier wait, such as from a quick second press, so only the newest
                // listener can trigger activation.
                if(null != this.mPendingLocationListener)
                {
                    this.mLocationManager.stopLocationUpdatesAsync(this.mPendingLocationListener);
                    this.mPendingLocationListener = null;
                }

                this.mPendingLocationListener = new LocationListener()
                {
                    @Override
                    public final void onLocationChanged(final Location location)
                    {
                        synchronized(mLocationManager)
                        {
                            // A null fix is ignored, and the listener keeps waiting.
                            if(null != location)
                            {
                                mLocationManager.stopLocationUpdatesAsync(this);

                                // Clearing the field before the recursive call means a second
                                // delivered fix finds null and does not activate again. A fix
                                // arriving after onPause also finds null and does nothing.
                                if(null != mPendingLocationListener)
                                {
                                    mPendingLocationListener = null;
                                    activateCode(activationCode, location);
                                }
                            }
                        }
                    }
                };

                // Asks for a single high-accuracy update with no interval or displacement
                // throttling.
                final LocationRequest request = new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(0).setFastestInterval(0).setSmallestDisplacement(0.f).setNumUpdates(1);

                GeoUtils.tryUpdateLocation(request, mPendingLocationListener, ACTIVATION_CODE_LOCATION_MAX_WAIT, ACTIVATION_CODE_LOCATION_MAX_ACCEPTED_ACCURACY, true, true);
            }
        }
        else
        {
            final CBConsumeActivationCodeParams activateParams = new CBConsumeActivationCodeParams();
            activateParams.setCode(activationCode);
            // The consume request always carries the coordinates of the fix that was received.
            activateParams.setLatitude(location.getLatitude());
            activateParams.setLongitude(location.getLongitude());

            final Bundle bundle = new Bundle();
            bundle.putParcelable(EXTRA_ACTIVATION_CODE_PARAMS, activateParams);

            this.getSupportLoaderManager().initLoader(CBConsumeActivationCodeLoader.LOADER_ID, bundle, this);
        }
    }

    private final void onActivateCodeFinished(final CBApiLoadResult<CodeActivationResult> result)
    {
        this.hideIndeterminateProgress(CBConsumeActivationCodeLoader.class.hashCode());

        final HttpResponse<CodeActivationResult> response = result.getResult();

        // Only HTTP 201 counts as activated. Any other status, or no response, shows an inline
        // error.
        if(null != response && response.getCode() == 201)
        {
            // The code has been activated...
            this.onCodeActivated(response.getObject());
        }
        else
        {
            this.mActivateCodeButton.setText(R.string.KLoadMyOffers);

            String message = null;

            // The error body is parsed the same way as in onValidateCodeFinished, with the same
            // fallback to a generic message.
            final byte[] data = response != null ? response.getData() : null;
            final String dataAsString = (data != null && data.length > 0) ? new String(data) : null;

            try
            {
                final JSONObject dataAsJSON = (null != dataAsString) ? new JSONObject(dataAsString) : null;
                final ResponseError responseError = (null != dataAsJSON) ? new ResponseError(dataAsJSON) : null;
                final ResponseError.Error[] errors = (null != responseError) ? responseError.getErrors() : null;

                if(null != errors && errors.length > 0)
                {
                    message = errors[0].getMessage();
                }
            }
            catch(final Throwable t)
            {
                Log.e(LOG_TAG, t.getMessage(), t);
            }

            // Well, the code didn't activate either...show an error and allow user to try again
            this.mActivationCodeEditText.setError(message != null ? message : this.getString(R.string.KErrCodeActivation));
            // The error state is the message, the error icon and the red divider. The next edit
            // clears all three in onActivationCodeEditTextChanged.
            this.mActivationCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
            this.findViewById(R.id.divider).setBackgroundColor(CBColors.ERROR);
        }
    }

    private final void onCodeActivated(final CodeActivationResult result)
    {
        // Hides the button so the code cannot be submitted a second time after success.
        this.mActivateCodeButton.setVisibility(View.GONE);

        // Replaces the RESULT_CANCELED default set in onCreate.
        this.setResult(RESULT_OK);

        // Wrapped in the parcelable type so onSaveInstanceState can store it.
        this.mCodeActivationResult = (null != result) ? new CBCodeActivationResult(result) : null;
        final Celebration celebration = (null != this.mCodeActivationResult) ? this.mCodeActivationResult.getCelebration() : null;
        final CBCelebration cbCelebration = (null != celebration) ? CBCelebration.ParcelableBuilder.build(celebration) : null;
        // A celebration, if present, is shown first, and onFinished runs when it returns.
        // Otherwise a toast is shown and the flow ends at once.
        if(null != cbCelebration)
        {
            // Launch the celebration
            this.onShowCelebration(cbCelebration);
        }
        else
        {
            Toast.makeText(this, this.getString(R.string.KActivationSuccessful), Toast.LENGTH_LONG).show();
            this.onFinished();
        }
    }

    private final void onShowCelebration(final CBCelebration celebration)
    {
        // ... launch
        final Intent intent = new Intent(this, CBCelebrationActivity.class);
        intent.putExtra("CELEBRATION", celebration);
        // Started for a result, so onActivityResult can match REQUEST_CODE_CELEBRATION and call
        // onCelebrationFinished.
        this.startActivityForResult(intent, REQUEST_CODE_CELEBRATION);
    }

    private final void onCelebrationFinished()
    {
        // Completion after the celebration is the same as completion without one.
        this.onFinished();
    }

    private final void onFinished()
    {
        // Clear the activity stack and start a new one
        final Intent intent = new Intent(this, CBFeedActivity.class);
        // CLEAR_TOP closes any activities above an existing feed instance in the task, so going
        // back does not return to the code entry screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Did we get a deep link?
        final String redirectDeepLink = (null != this.mCodeActivationResult) ? this.mCodeActivationResult.getRedirectDeepLink() : null;
        // The deep link is attached only when it is non-empty. A missing activation result gives
        // null here, and the link is skipped.
        if(StringUtil.length(redirectDeepLink) > 0)
        {
            intent.putExtra("EXECUTABLE_DEEP_LINK", Uri.parse(redirectDeepLink));
        }

        this.startActivity(intent);
        // Finishes this screen whether or not the feed intent needed to clear anything.
        this.finish();
    }

    private final String validate()
    {
        // Dashes come only from the mask, so they are removed before the length check and before
        // the code is sent.
        final String activationCode = this.mActivationCodeEditText.getText().toString().replaceAll("-", "");

        if(!this.validateActivationCode(activationCode))
        {
            this.mActivationCodeEditText.setError(this.getString(R.string.KErrInvalidActivationCode));
            this.mActivationCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
            this.findViewById(R.id.divider).setBackgroundColor(CBColors.ERROR);
            // Returning null tells onActivateButtonPressed to stop. The error is already shown.
            return null;
        }
        else
        {
            return activationCode;
        }
    }

    /**
     * Only the length is checked here, against the pattern with its dashes removed. Digit-only
     * input is enforced by the text watcher.
     */
    private final boolean validateActivationCode(final String activationCode)
    {
        boolean isValid = false;

        // A null or empty code is always invalid, even if the stripped pattern were empty.
        if(activationCode != null && activationCode.length() != 0)
        {
            final String pattern = ACTIVATION_CODE_PATTERN.replaceAll("-", "");
            isValid = activationCode.length() == pattern.length();
        }

        return isValid;
    }
}
