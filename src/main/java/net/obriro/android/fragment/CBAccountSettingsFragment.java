/*
 * Shows the signed-in user's nickname and email as editable fields, plus an about line, a licenses
 * link and a logout button, and saves changed fields through the API manager. Text watchers
 * compare the fields against the cached user details and show the save button only while a field
 * differs, and losing focus marks an invalid field. Pressing save builds update params from the
 * changed, valid fields and asks for the password until one check passes. The password request
 * carries a location, an email change is confirmed in a dialog, and then the update runs on an
 * AsyncTask. A successful update replaces the cached details, hides the save button again and
 * notifies the listener; staff users can also open a staff screen with a two-finger touch on the
 * background.
 */
package net.obriro.android.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calrebex.android.text.TextWatcherAdapter;
import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Locale;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBColors;
import net.obriro.android.R;
import net.obriro.android.activity.CBOnboardingActivity;
import net.obriro.android.activity.CBRootActivity;
import net.obriro.android.activity.CBStaffAccountSettingsActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.fragment.dialog.InputDialogFragment;
import net.obriro.android.fragment.dialog.ProgressDialogFragment;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.widget.CBEditText;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.UpdateUserDetailsParams;
import net.obriro.sdk.requests.params.VerifyPasswordParams;

import org.json.JSONObject;

/**
 * onCreate must run before onCreateView, because building the view reads mUserDetails and the form
 * handlers use mApiManager.
 */
public final class CBAccountSettingsFragment extends CBBaseFragment {

    // -----------------------------------------------------------------------------------------------------------------
    // Public Types
    // -----------------------------------------------------------------------------------------------------------------

    public static interface Listener {

        /**
         * Called on the main thread after a successful update, once mUserDetails holds the
         * server's copy and the save button state has been recomputed.
         */
        void onUpdateFinished();

    }

    // -----------------------------------------------------------------------------------------------------------------
    // Private Constants
    // -----------------------------------------------------------------------------------------------------------------

    private static final int FORM_NICKNAME_MIN_LENGTH = 1;

    /**
     * Pointer count at the moment an extra finger goes down that opens the staff screen; with 2,
     * the second finger landing triggers it, while a third finger gives 3 and does not.
     */
    private static final int DEBUG_SCREEN_POINTER_COUNT = 2;

    // -----------------------------------------------------------------------------------------------------------------
    // Private Members
    // -----------------------------------------------------------------------------------------------------------------

    private Listener mListener;

    // MARK: - Forms

    private View mFragmentView;

    /**
     * Its text is compared and sent untrimmed, unlike the email field.
     */
    private CBEditText mNicknameEditText;

    /**
     * Its text is trimmed before every comparison, validation and send, so surrounding spaces
     * never count as a change.
     */
    private CBEditText mEmailEditText;

    /**
     * Starts hidden; onSettingEdited shows it only while a field differs from mUserDetails.
     */
    private Button mSaveButton;

    // MARK: - Models

    private CBApiManager mApiManager;

    /**
     * Baseline for change detection, seeded from the session in onCreate and replaced by the
     * server response after a successful update, which is what hides the save button again.
     */
    private UserDetails mUserDetails;

    // MARK: - Misc

    private boolean mAuthorized;

    // -----------------------------------------------------------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session must already hold user details here, because this snapshot is read for every
        // field value and comparison that follows.
        mApiManager = CBApiManager.getInstance();
        mUserDetails = mApiManager.getUserSession().getUserDetails();
        // Each new fragment instance starts unverified, so the first save in it always shows the
        // password dialog.
        mAuthorized = false;
    }

    /**
     * Fills both fields from mUserDetails, wires the shared click and focus handlers, and adds the
     * staff-only touch handler.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mFragmentView = inflater.inflate(R.layout.fragment_account_settings, container, false);

        // MARK: - Listeners

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // One handler serves every clickable view and dispatches on id; the two labels
                // move focus into their field and the rest run their actions.
                switch (view.getId()) {
                    case R.id.text_nickname:
                        requestFormFieldFocus(mNicknameEditText);
                        break;

                    case R.id.text_email:
                        requestFormFieldFocus(mEmailEditText);
                        break;

                    case R.id.button_save:
                        onSaveButtonPressed();
                        break;

                    case R.id.text_licenses:
                        onLicensesButtonPressed();
                        break;

                    case R.id.button_logout:
                        onLogoutButtonPressed();
                        break;

                }
            }
        };

        // Routes the root view's focus changes and both fields' focus changes to a single method
        // that decides by view id.
        final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(final View view, final boolean focused) {
                CBAccountSettingsFragment.this.onFocusChange(view, focused);
            }
        };

        // Lets the root layout gaining focus hide the keyboard in onFocusChange.
        mFragmentView.setOnFocusChangeListener(focusListener);

        // MARK: - Nickname Form Field

        mNicknameEditText = (CBEditText) mFragmentView.findViewById(R.id.edit_nickname);
        // The text is set before the watcher is attached, so filling the field does not run
        // onSettingEdited or clear anything.
        mNicknameEditText.setText(mUserDetails.getNickname());
        mNicknameEditText.setOnFocusChangeListener(focusListener);
        // Every edit clears any error mark and re-evaluates whether the save button should show.
        mNicknameEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                CBAccountSettingsFragment.this.onNicknameEditTextChanged();
            }
        });

        // MARK: - Email Form Field

        mEmailEditText = (CBEditText) mFragmentView.findViewById(R.id.edit_email);
        // Filled before its watcher is added, for the same reason as the nickname.
        mEmailEditText.setText(mUserDetails.getEmail());
        mEmailEditText.setOnFocusChangeListener(focusListener);
        mEmailEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                CBAccountSettingsFragment.this.onEmailEditTextChanged();
            }
        });

        // MARK: - Save Button

        mSaveButton = (Button) mFragmentView.findViewById(R.id.button_save);
        mSaveButton.setOnClickListener(clickListener);
        // Hidden at first because both fields were just filled with the stored values, so nothing
        // differs yet.
        mSaveButton.setVisibility(View.GONE);

        // MARK: - Link Text Fields

        final CBApplication application = (CBApplication) CBApplication.getInstance();

        // Staff see the version code appended in parentheses after the version name; Locale.US
        // keeps the digits in ASCII form.
        final String versionName = mUserDetails.isStaff() ? (String.format(Locale.US, "%1$s (%2$d)", application.versionName, Integer.valueOf(application.versionCode))) : application.versionName;
        final String copyright = String.format(getString(R.string.KCopyright), Integer.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        final String about = String.format(getString(R.string.KApplicationAbout), versionName, copyright);

        final TextView aboutTextView = (TextView) mFragmentView.findViewById(R.id.text_about);
        aboutTextView.setText(about);

        // The labels forward taps to their fields through requestFormFieldFocus.
        mFragmentView.findViewById(R.id.text_nickname).setOnClickListener(clickListener);
        mFragmentView.findViewById(R.id.text_email).setOnClickListener(clickListener);
        mFragmentView.findViewById(R.id.text_licenses).setOnClickListener(clickListener);
        mFragmentView.findViewById(R.id.button_logout).setOnClickListener(clickListener);

        // MARK: - Enter Debug Screen -- touch with two pointers

        if (mUserDetails.isStaff()) {
            mFragmentView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public final boolean onTouch(final View view, final MotionEvent event) {
                    // Returning true consumes every touch on the root, including the first
                    // finger's down, which keeps the later pointer-down events coming to this
                    // listener.
                    return onBackgroundTouch(event);
                }

            });
        }

        return mFragmentView;
    }

    /**
     * May be set at any time; with no listener set, a successful update simply skips the
     * notification.
     */
    public final void setListener(final Listener listener) {
        mListener = listener;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Private Methods

    // MARK: - Form

    private final void requestFormFieldFocus(final EditText editText) {
        // Focus moves into the field first, then the keyboard is requested for that same field.
        editText.requestFocus();
        showKeyboard(editText, 0);
    }

    /**
     * Validates a field only when it loses focus, so a half-typed value is not flagged; the error
     * mark set here is removed by the field's text watcher on the next edit.
     */
    private final void onFocusChange(View view, boolean hasFocus) {
        final int id = view.getId();
        if (hasFocus) {
            // Only the root layout gaining focus matters; a field gaining focus does nothing here.
            if (id == R.id.fragment_account_settings) {
                hideKeyboard(mFragmentView, 0);
            }
        } else {
            if (id == R.id.edit_nickname) {
                // Not trimmed, so a nickname of a single space passes the one-character minimum.
                final String nickname = mNicknameEditText.getText().toString();
                if (!validateNickname(nickname)) {
                    mNicknameEditText.setError(getString(R.string.KErrNicknameTooShort));
                    mNicknameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
                    mFragmentView.findViewById(R.id.divider_nickname).setBackgroundColor(CBColors.ERROR);
                }
            } else if (id == R.id.edit_email) {
                // Trimmed the same way validate trims it, so focus-loss checks and save-time
                // checks agree.
                final String email = mEmailEditText.getText().toString().trim();
                if (!validateEmail(email)) {
                    mEmailEditText.setError(getString(R.string.KErrInvalidEmail));
                    mEmailEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
                    mFragmentView.findViewById(R.id.divider_email).setBackgroundColor(CBColors.ERROR);
                }
            }
        }
    }

    /**
     * Any edit removes the error text, the error icon and the error divider color that validation
     * set, then re-checks for changes.
     */
    private final void onNicknameEditTextChanged() {
        if (mNicknameEditText.hasError()) {
            mNicknameEditText.setError(null);
            mNicknameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            mFragmentView.findViewById(R.id.divider_nickname).setBackgroundColor(CBColors.DIVIDER);
        }
        onSettingEdited();
    }

    /**
     * Same reset as the nickname, using the email field's own divider.
     */
    private final void onEmailEditTextChanged() {
        if (mEmailEditText.hasError()) {
            mEmailEditText.setError(null);
            mEmailEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            mFragmentView.findViewById(R.id.divider_email).setBackgroundColor(CBColors.DIVIDER);
        }
        onSettingEdited();
    }

    // MARK: - Controller Logic

    private final void onSettingEdited() {
        // Both values are read as validate reads them, nickname raw and email trimmed, so the
        // button only shows when validate would find a change.
        final String nickname = mNicknameEditText.getText().toString();
        final String email = mEmailEditText.getText().toString().trim();

        final boolean hasChange = (SafeComparator.STRING.compare(mUserDetails.getNickname(), nickname) != 0) ||
                (SafeComparator.STRING.compare(mUserDetails.getEmail(), email) != 0);

        // Looked up by id; this is the same button stored in mSaveButton.
        mFragmentView.findViewById(R.id.button_save).setVisibility(hasChange ? View.VISIBLE : View.GONE);
    }

    private final void onSaveButtonPressed() {
        // validate marks every invalid changed field and returns null, so nothing is sent until
        // all of them are fixed.
        final UpdateUserDetailsParams params = validate();
        if (params == null)
            return;

        // The password is asked for until one check has passed. The email confirmation is still
        // decided inside save().
        save(params, !mAuthorized);
    }

    /**
     * Opens the Play Services open-source licenses screen.
     */
    private final void onLicensesButtonPressed() {
        final Intent licensesActivity = new Intent(getActivity(), OssLicensesMenuActivity.class);
        startActivity(licensesActivity);
    }

    private final void onLogoutButtonPressed() {
        // The session is cleared before navigating, so the root activity starts logged out.
        mApiManager.logout();

        // CLEAR_TOP removes activities above an existing root activity, and the onboarding intent
        // is handed to it as an extra under EXTRA_FORWARD_ACTIVITY_INTENT.
        final Intent backwardActivityIntent = new Intent(getActivity(), CBOnboardingActivity.class);
        final Intent forwardActivityIntent = new Intent(getActivity(), CBRootActivity.class);
        forwardActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        forwardActivityIntent.putExtra("EXTRA_FORWARD_ACTIVITY_INTENT", backwardActivityIntent);

        startActivity(forwardActivityIntent);
    }

    // MARK: - Debug Only

    private final boolean onBackgroundTouch(final MotionEvent motionEvent) {
        // getActionMasked drops the pointer index bits, so ACTION_POINTER_DOWN matches whichever
        // finger index lands.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // The count includes the finger just added, so this fires when a second finger
                // lands while one is already down.
                if (motionEvent.getPointerCount() == DEBUG_SCREEN_POINTER_COUNT) {
                    final Intent staffActivity = new Intent(getActivity(), CBStaffAccountSettingsActivity.class);
                    startActivity(staffActivity);
                }
                break;
        }
        // Always true, including for the first finger's ACTION_DOWN, which keeps this listener
        // receiving the rest of the gesture.
        return true;
    }

    // MARK: - Update Account Settings

    /*
     * Returns null if any changed field fails validation.
     */
    private final UpdateUserDetailsParams validate() {
        final UpdateUserDetailsParams params = new UpdateUserDetailsParams();

        final String nickname = mNicknameEditText.getText().toString();
        final String email = mEmailEditText.getText().toString().trim();

        final boolean updateNickname = SafeComparator.STRING.compare(mUserDetails.getNickname(), nickname) != 0;
        final boolean updateEmail = SafeComparator.STRING.compare(mUserDetails.getEmail(), email) != 0;

        // Both fields are checked even after one fails, so each bad field gets its mark in a
        // single press.
        boolean validated = true;

        if (updateNickname) {
            if (!validateNickname(nickname)) {
                validated = false;
                mNicknameEditText.setError(getString(R.string.KErrNicknameTooShort));
                mNicknameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
                mFragmentView.findViewById(R.id.divider_nickname).setBackgroundColor(CBColors.ERROR);
            } else {
                // A changed field that now passes has any earlier error mark removed before its
                // value is copied.
                mNicknameEditText.setError(null);
                mNicknameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                mFragmentView.findViewById(R.id.divider_nickname).setBackgroundColor(CBColors.DIVIDER);
                params.setNickname(nickname);
            }
        }

        if (updateEmail) {
            if (!validateEmail(email)) {
                validated = false;
                mEmailEditText.setError(getString(R.string.KErrInvalidEmail));
                mEmailEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
                mFragmentView.findViewById(R.id.divider_email).setBackgroundColor(CBColors.ERROR);
            } else {
                mEmailEditText.setError(null);
                mEmailEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                mFragmentView.findViewById(R.id.divider_email).setBackgroundColor(CBColors.DIVIDER);
                params.setEmail(email);
            }
        }

        return validated ? params : null;
    }

    /**
     * With requireAuthorization, shows a password dialog and, once a check succeeds, calls itself
     * again with false. Otherwise it updates at once, with an email confirmation only when params
     * carry a non-empty email.
     */
    private final void save(final UpdateUserDetailsParams params, final boolean requireAuthorization) {
        if (requireAuthorization) {
            final InputDialogFragment inputDialogFragment = new InputDialogFragment();

            final View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public final void onClick(final View view) {
                    // Both dialog buttons share this handler; the negative button just closes the
                    // dialog and drops the save.
                    switch (view.getId()) {
                        case R.id.button_negative:
                            inputDialogFragment.dismiss();
                            break;

                        case R.id.button_positive:
                            final String password = inputDialogFragment.getInputText();
                            // An empty or missing password keeps the dialog open with an inline
                            // error, and no request is made.
                            if (password == null || password.length() == 0) {
                                inputDialogFragment.setInputError(getString(R.string.KPleaseEnterYourPassword));
                            } else {
                                // The input dialog closes before authorize shows its own progress
                                // dialog, so the two never stack.
                                inputDialogFragment.dismiss();
                                final VerifyPasswordParams verifyPasswordParams = new VerifyPasswordParams();
                                verifyPasswordParams.setPassword(password);
                                authorize(verifyPasswordParams, new Runnable() {

                                    @Override
                                    public final void run() {
                                        // The retry passes false, so the password dialog is not
                                        // shown a second time for this save.
                                        if (mAuthorized) {
                                            save(params, false);
                                        }
                                    }

                                });
                            }
                            break;
                    }
                }

            };

            inputDialogFragment.setTitle(getString(R.string.KPleaseEnterYourPassword));
            inputDialogFragment.setInputHint(getString(R.string.KPassword));
            // Masks the typed characters and turns off suggestions for the password field.
            inputDialogFragment.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            inputDialogFragment.setNegativeButton(getString(R.string.KCancel), clickListener);
            inputDialogFragment.setPositiveButton(getString(R.string.KVerify), clickListener);

            inputDialogFragment.show(getFragmentManager(), null);
        } else {
            final String email = params.getEmail();
            // A non-empty email in params means the email changed and passed validation, which
            // leads to the confirmation dialog; a change to the nickname alone goes straight to
            // the request.
            updateUserDetails(params, email != null && email.length() > 0);
        }
    }

    /**
     * Makes sure the verify request carries a latitude and longitude before it is sent; NaN in
     * either is treated as missing. A last known location is used when there is one; otherwise a
     * single fix is requested and this method re-enters from the callback with the coordinates
     * filled in.
     */
    private final void authorize(final VerifyPasswordParams params, final Runnable postAuthorize) {
        final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();

        if (Double.isNaN(params.getLatitude()) || Double.isNaN(params.getLongitude())) {
            final Location lastLocation = CBLocationManager.getInstance().getLastLocation();
            if (lastLocation == null) {
                // Zero interval, zero fastest interval, zero displacement and one update ask for a
                // single high-accuracy fix as soon as one is available.
                final LocationRequest locationRequest = new LocationRequest()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(0)
                        .setFastestInterval(0)
                        .setSmallestDisplacement(0)
                        .setNumUpdates(1);

                final LocationListener locationListener = new LocationListener() {
                    @Override
                    public final void onLocationChanged(Location location) {
                        // A null location is ignored. The progress dialog stays up and no retry
                        // happens. Once the user has cancelled the dialog, a fix is ignored too.
                        if (location != null && progressDialogFragment.isAdded()) {
                            // The coordinates go onto the same params object, so the re-entered
                            // authorize skips this location branch and goes straight to the
                            // request with a new progress dialog.
                            params.setLatitude(location.getLatitude());
                            params.setLongitude(location.getLongitude());
                            // Dismissed before re-entering, since the next call shows its own
                            // progress dialog.
                            progressDialogFragment.dismiss();
                            authorize(params, postAuthorize);
                        }
                    }
                };

                GeoUtils.tryUpdateLocation(
                        locationRequest,
                        locationListener,
                        Long.MAX_VALUE,
                        Float.POSITIVE_INFINITY,
                        true,
                        true,
                        getMainHandler());

                // Cancel only closes this dialog; nothing here stops the pending location request.
                progressDialogFragment.setCancelButton(getString(R.string.KCancel), new View.OnClickListener() {

                    @Override
                    public final void onClick(final View view) {
                        progressDialogFragment.dismiss();
                    }

                });

                // The return comes right after the dialog is shown, so the password check waits
                // for the location callback, or until the user cancels.
                progressDialogFragment.show(getFragmentManager(), null);

                return;
            } else {
                // A cached fix is used directly, so the request starts without waiting.
                params.setLatitude(lastLocation.getLatitude());
                params.setLongitude(lastLocation.getLongitude());
            }
        }

        // The request runs on a background thread, while onPreExecute and onPostExecute run on the
        // main thread, where the dialogs are shown and the result is handled.
        final AsyncTask<Void, Void, CBApiLoadResult<UserSession>> authorizeTask = new AsyncTask<Void, Void, CBApiLoadResult<UserSession>>() {

            @Override
            protected final void onPreExecute() {
                progressDialogFragment.show(getFragmentManager(), null);
            }

            @Override
            protected final CBApiLoadResult<UserSession> doInBackground(final Void... voids) {
                // Any exception is wrapped into the result instead of being thrown, so a task that
                // is not cancelled always reaches onPostExecute with either a response or an
                // error.
                try {
                    final HttpResponse<UserSession> loadResult = mApiManager.verifyPassword(params);
                    return new CBApiLoadResult<UserSession>(loadResult);
                } catch (final Throwable t) {
                    return new CBApiLoadResult<UserSession>(t);
                }
            }

            @Override
            protected final void onPostExecute(final CBApiLoadResult<UserSession> loadResult) {
                progressDialogFragment.dismiss();
                onAuthorizationFinished(loadResult, postAuthorize);
            }

        };

        final View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public final void onClick(final View view) {
                try {
                    // cancel(true) interrupts the background call; a cancelled AsyncTask skips
                    // onPostExecute, so no alert and no retry follow.
                    authorizeTask.cancel(true);
                } catch (final Throwable t) {
                    // no-op
                }
                progressDialogFragment.dismiss();
            }

        };

        progressDialogFragment.setTitle(getString(R.string.KVerifyingPassword));
        progressDialogFragment.setMessage(getString(R.string.KPleaseWait));
        progressDialogFragment.setCancelButton(getString(R.string.KCancel), clickListener);

        // execute calls onPreExecute right away on this thread, which is why the title, message
        // and cancel button were set before this call.
        authorizeTask.execute();
    }

    /**
     * Only HTTP 200 counts as verified; it sets mAuthorized for the rest of this fragment's life
     * and runs the retry. Any other code, or an exception with no response, shows an alert with
     * the server's first error message when the body parses, else a generic message.
     */
    private final void onAuthorizationFinished(final CBApiLoadResult<UserSession> loadResult, final Runnable postAuthorize) {
        final HttpResponse<UserSession> response = loadResult.getResult();
        if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
            mAuthorized = true;
            if (postAuthorize != null) {
                postAuthorize.run();
            }
        } else {
            final byte[] data = response != null ? response.getData() : null;
            // An empty body gives null here, so parsing is skipped and the generic message is
            // used; new String uses the platform default charset.
            final String dataString = data != null && data.length > 0 ? new String(data) : null;

            String errorMessage = null;
            try {
                // Each step yields null when the one before it did, and any parse exception is
                // logged and treated like a missing message.
                final JSONObject dataObject = dataString != null ? new JSONObject(dataString) : null;
                final ResponseError responseError = dataObject != null ? new ResponseError(dataObject) : null;
                final ResponseError.Error errors[] = responseError != null ? responseError.getErrors() : null;
                if (errors != null && errors.length > 0) {
                    // Only the first error in the response is shown, even if there are several.
                    errorMessage = errors[0].getMessage();
                }
            } catch (final Throwable t) {
                Log.e(LOG_TAG, t.getMessage(), t);
            }

            if (errorMessage == null) {
                errorMessage = getString(R.string.KErrPasswordVerificationFailed);
            }

            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

            final View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    alertDialogFragment.dismiss();
                }

            };

            alertDialogFragment.setTitle(null);
            alertDialogFragment.setMessage(errorMessage);
            alertDialogFragment.setPositiveButton(getString(R.string.KOk), clickListener);

            alertDialogFragment.show(getFragmentManager(), null);
        }
    }

    /**
     * With confirmEmailChange, asks the user to confirm the new address and re-enters with false
     * on the positive button; cancelling drops the save and leaves the fields as edited. Without
     * it, sends the update on an AsyncTask behind a cancellable progress dialog.
     */
    private final void updateUserDetails(final UpdateUserDetailsParams params, final boolean confirmEmailChange) {
        if (confirmEmailChange) {

            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

            final View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public final void onClick(final View view) {
                    alertDialogFragment.dismiss();
                    // Both buttons share this handler and dismiss first; only button_positive goes
                    // on to send.
                    if (view.getId() == R.id.button_positive) {
                        updateUserDetails(params, false);
                    }
                }

            };

            alertDialogFragment.setTitle(null);
            // The confirmation text is formatted with the new email and rendered as HTML.
            alertDialogFragment.setMessage(CompatUtils.Html.fromHtml(String.format(getString(R.string.KConfirmChangeEmail), params.getEmail())));
            alertDialogFragment.setNegativeButton(getString(R.string.KCancel), clickListener);
            alertDialogFragment.setPositiveButton(getString(R.string.KChangeEmail), clickListener);

            alertDialogFragment.show(getFragmentManager(), null);

        } else {

            final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();

            // Same task pattern as the password check: progress dialog on the main thread, request
            // in the background, and errors wrapped instead of thrown.
            final AsyncTask<Void, Void, CBApiLoadResult<UserDetails>> updateTask = new AsyncTask<Void, Void, CBApiLoadResult<UserDetails>>() {

                @Override
                protected final void onPreExecute() {
                    progressDialogFragment.show(getFragmentManager(), null);
                }

                @Override
                protected final CBApiLoadResult<UserDetails> doInBackground(final Void... voids) {
                    try {
                        final HttpResponse<UserDetails> loadResult = mApiManager.updateUserDetails(params);
                        return new CBApiLoadResult<UserDetails>(loadResult);
                    } catch (final Throwable t) {
                        return new CBApiLoadResult<UserDetails>(t);
                    }
                }

                @Override
                protected final void onPostExecute(final CBApiLoadResult<UserDetails> loadResult) {
                    progressDialogFragment.dismiss();
                    onUpdateUserDetailsFinished(loadResult);
                }

            };

            final View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public final void onClick(final View view) {
                    try {
                        // Cancelling interrupts the request and skips onPostExecute, so neither
                        // mUserDetails nor the listener is touched.
                        updateTask.cancel(true);
                    } catch (final Throwable t) {
                        // no-op
                    }
                    progressDialogFragment.dismiss();
                }

            };

            progressDialogFragment.setTitle(getString(R.string.KUpdatingAccountSettings));
            progressDialogFragment.setMessage(getString(R.string.KPleaseWait));
            progressDialogFragment.setCancelButton(getString(R.string.KCancel), clickListener);

            // Dialog title, message and cancel button are set before this call because
            // onPreExecute shows the dialog during execute.
            updateTask.execute();
        }
    }

    /**
     * On HTTP 200 the returned details become the new baseline, and onSettingEdited then compares
     * the fields with it, hiding the save button when they match. On any other outcome the
     * baseline stays, so the button stays visible for a retry.
     */
    private final void onUpdateUserDetailsFinished(final CBApiLoadResult<UserDetails> loadResult) {
        final HttpResponse<UserDetails> response = loadResult.getResult();
        if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
            mUserDetails = response.getObject();
            onSettingEdited();
            if (mListener != null) {
                mListener.onUpdateFinished();
            }
        } else {
            // Same error extraction as the password check, but with the update-specific fallback
            // message.
            final byte[] data = response != null ? response.getData() : null;
            final String dataString = data != null && data.length > 0 ? new String(data) : null;

            String errorMessage = null;
            try {
                final JSONObject dataObject = dataString != null ? new JSONObject(dataString) : null;
                final ResponseError responseError = dataObject != null ? new ResponseError(dataObject) : null;
                final ResponseError.Error errors[] = responseError != null ? responseError.getErrors() : null;
                if (errors != null && errors.length > 0) {
                    errorMessage = errors[0].getMessage();
                }
            } catch (final Throwable t) {
                Log.e(LOG_TAG, t.getMessage(), t);
            }

            if (errorMessage == null) {
                errorMessage = getString(R.string.KErrUpdateUserSettings);
            }

            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

            final View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    alertDialogFragment.dismiss();
                }

            };

            alertDialogFragment.setTitle(null);
            alertDialogFragment.setMessage(errorMessage);
            alertDialogFragment.setPositiveButton(getString(R.string.KOk), clickListener);

            alertDialogFragment.show(getFragmentManager(), null);
        }
    }

    // MARK: Utility

    private final static boolean validateNickname(final String nickname) {
        // Null or shorter than FORM_NICKNAME_MIN_LENGTH fails; with a minimum of 1, only the empty
        // string is rejected, so a whitespace-only nickname passes.
        return !(nickname == null || nickname.length() < FORM_NICKNAME_MIN_LENGTH);
    }

    private final static boolean validateEmail(final String email) {
        return !(email == null || !email.toUpperCase(Locale.US).matches("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b"));
    }

}
