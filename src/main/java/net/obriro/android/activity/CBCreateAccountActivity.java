/*
 * Runs the account-creation screen: a nickname, email and password form, plus Apple, Facebook and
 * Google buttons that sign in with account creation allowed. Each creation path ends in one of the
 * onCreateAccount* methods. That method stores the request in a pending field, fills in
 * coordinates from a cached fix younger than five minutes or from a one-shot fresh fix, and then
 * starts the matching loader with the params in a Bundle. onLoadFinished routes the loader result
 * by id to a *Finished handler. The handler either finishes with RESULT_OK, asks for an email
 * through CBRequestAuthEmailActivity and retries, or shows an error dialog. The pending fields are
 * saved with the instance state and replayed from onResume, so a request cut off by a pause or a
 * recreation starts again.
 */
package net.obriro.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.content.Loader;

import com.calrebex.android.text.TextWatcherAdapter;
import com.calrebex.android.util.SafeComparator;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.textfield.TextInputLayout;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Locale;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBCreateAccountLoader;
import net.obriro.android.api.loader.CBSignInAppleLoader;
import net.obriro.android.api.loader.CBSignInFacebookLoader;
import net.obriro.android.api.loader.CBSignInGoogleLoader;
import net.obriro.android.api.model.CBCelebration;
import net.obriro.android.api.params.CBLoginAppleParams;
import net.obriro.android.api.params.CBLoginFacebookParams;
import net.obriro.android.api.params.CBLoginGoogleParams;
import net.obriro.android.api.params.CBRegisterParams;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Celebration;
import net.obriro.sdk.model.RegisterResult;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserSession;

import org.json.JSONObject;

public final class CBCreateAccountActivity extends CBBaseLocationAwareActivity {

    /**
     * Bundle keys used for saved instance state and for loader args alike, so onCreateLoader reads
     * each params object back under the same key that the onCreate* methods and
     * onSaveInstanceState wrote it with.
     */
    private static final String EXTRA_REGISTER_PARAMS = "REGISTER_PARAMS";
    private static final String EXTRA_LOGIN_FACEBOOK_PARAMS = "LOGIN_FACEBOOK_PARAMS";
    private static final String EXTRA_LOGIN_GOOGLE_PARAMS = "LOGIN_GOOGLE_PARAMS";
    private static final String EXTRA_LOGIN_APPLE_PARAMS = "LOGIN_APPLE_PARAMS";

    /**
     * The only permission requested from Facebook at logIn. If the server still answers with a
     * missing_social_email error, onCreateAccountWithFacebookFinished asks the user for an address
     * instead.
     */
    private static final String FACEBOOK_PERMISSION_EMAIL = "email";

    /**
     * Each pre-increment of the shared REQUEST_CODE_GENERATOR counter runs once at class
     * initialization, in declaration order. The six request codes are therefore distinct, so
     * onActivityResult can tell the sign-in, Apple, Google and email-request results apart.
     */
    private static final int REQUEST_CODE_AUTHENTICATE = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_AUTHENTICATE_APPLE = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_EMAIL_REQUEST_APPLE = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_EMAIL_REQUEST_FACEBOOK = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_AUTHENTICATE_GOOGLE = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_EMAIL_REQUEST_GOOGLE = ++REQUEST_CODE_GENERATOR;

    /**
     * Minimum lengths checked by validateNickname and validatePassword. A one-character nickname
     * passes; a password needs six characters, so "12345" fails while "123456" passes.
     */
    private static final int FORM_NICKNAME_MIN_LENGTH = 1;
    private static final int FORM_PASSWORD_MIN_LENGTH = 6;

    /**
     * Oldest cached fix the onCreateAccount* methods reuse: 5 * 60 * 1000 = 300000 ms. A fix
     * 240000 ms old is taken as is, while one 360000 ms old triggers a fresh location request.
     */
    private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 5 * 60 * 1000;

    /**
     * The Facebook login singleton, plus the callback manager that onActivityResult forwards every
     * result to. The callback registered in onCreate turns those results into onFacebookSignIn*
     * calls.
     */
    private final LoginManager mFacebookLoginManager = LoginManager.getInstance();
    private final CallbackManager mFacebookCallbackManager = CallbackManager.Factory.create();
    /**
     * Its monitor guards mPendingLocationListener: onPause, the onCreateAccount* methods and every
     * location callback lock it before reading or replacing the listener.
     */
    private final CBLocationManager mLocationManager = CBLocationManager.getInstance();

    private ViewGroup mContentContainer;
    private Button mSignInButton;
    private TextInputLayout mNicknameInputLayout;
    private EditText mNicknameEditText;
    private TextInputLayout mEmailInputLayout;
    private EditText mEmailEditText;
    private TextInputLayout mPasswordInputLayout;
    private EditText mPasswordEditText;
    private Button mCreateAccountButton;
    private Button mAppleButton;
    private Button mFacebookButton;
    private Button mGoogleButton;
    private TextView mPrivacyPolicyTextView;

    /**
     * The one location listener currently waiting for a fresh fix, or null. A listener acts on its
     * fix only while it is still this field's value, so replacing or clearing the field cancels
     * the retry of any earlier request.
     */
    private LocationListener mPendingLocationListener;
    /**
     * Each is non-null while its request waits for a location, for its loader, or for the activity
     * to become visible. The button handlers use them as in-flight guards, onSaveInstanceState
     * persists them, and onResume replays whichever is set first. Each *Finished handler clears
     * its own field.
     */
    private CBRegisterParams mPendingRegisterParams;
    private CBLoginFacebookParams mPendingLoginFacebookParams;
    private CBLoginGoogleParams mPendingLoginGoogleParams;
    private CBLoginAppleParams mPendingLoginAppleParams;

    /**
     * Built in onCreate and used for three things: the interactive sign-in intent, silentSignIn
     * once a missing email has been supplied, and signOut after failures. The client is connected
     * in onStart and disconnected in onStop.
     */
    private GoogleSignInOptions mGoogleSignInOptions;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Builds the Google client, binds views and listeners, turns the privacy-policy phrase into a
     * link, and resets the pending state. It ends with RESULT_CANCELED, so the caller sees a
     * cancel unless onAuthenticateSuccessful later replaces the result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests the email and a server auth code for the configured server client id.
        // onGoogleSignInResult sends that auth code to the backend loader.
        mGoogleSignInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(getString(R.string.KGoogleServerClientId))
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, mGoogleSignInOptions)
                .build();

        setTitleVisibility(View.GONE);
        setContentView(R.layout.activity_create_account);

        // Most views are looked up inside the content container or inside their TextInputLayout;
        // the Google button is looked up on the whole activity.
        mContentContainer = findViewById(R.id.container_content);
        mSignInButton = mContentContainer.findViewById(R.id.button_sign_in);
        mNicknameInputLayout = mContentContainer.findViewById(R.id.layout_nickname);
        mNicknameEditText = mNicknameInputLayout.findViewById(R.id.edit_nickname);
        mEmailInputLayout = mContentContainer.findViewById(R.id.layout_email);
        mEmailEditText = mEmailInputLayout.findViewById(R.id.edit_email);
        mPasswordInputLayout = mContentContainer.findViewById(R.id.layout_password);
        mPasswordEditText = mPasswordInputLayout.findViewById(R.id.edit_password);
        mCreateAccountButton = mContentContainer.findViewById(R.id.button_create_account);
        mAppleButton = mContentContainer.findViewById(R.id.button_apple);
        mFacebookButton = mContentContainer.findViewById(R.id.button_facebook);
        mGoogleButton = findViewById(R.id.button_google);

        // One focus listener serves the container and all three fields. Focus on the container
        // hides the keyboard, and losing focus in a field triggers that field's validation.
        final View.OnFocusChangeListener onFocusChangeListener = (v, hasFocus) -> onFocusChange(v, hasFocus);
        mContentContainer.setOnFocusChangeListener(onFocusChangeListener);
        mNicknameEditText.setOnFocusChangeListener(onFocusChangeListener);
        // Each text watcher clears its layout's error as soon as the text changes. A message set
        // by validate or onFocusChange therefore stays only until the user edits that field.
        mNicknameEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override public void afterTextChanged(Editable editable) {
                onNicknameChanged();
            }
        });
        mEmailEditText.setOnFocusChangeListener(onFocusChangeListener);
        mEmailEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override public void afterTextChanged(Editable editable) {
                onEmailChanged();
            }
        });
        mPasswordEditText.setOnFocusChangeListener(onFocusChangeListener);
        // The keyboard's Done action on the password field submits the form the same way the
        // create-account button does. Other actions return false so their default handling runs.
        mPasswordEditText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onCreateAccountButtonPressed();
                return true;
            }
            return false;
        });
        mPasswordEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override public void afterTextChanged(Editable editable) {
                onPasswordChanged();
            }
        });

        // A single click listener dispatches on view id; a view whose id is not listed does
        // nothing.
        final View.OnClickListener onClickListener = (v -> {
            switch (v.getId()) {
                case R.id.button_sign_in:
                    onSignInButtonPressed();
                    break;
                case R.id.button_create_account:
                    onCreateAccountButtonPressed();
                    break;
                case R.id.button_apple:
                    onAppleSignInButtonPressed();
                    break;
                case R.id.button_facebook:
                    onFacebookSignInButtonPressed();
                    break;
                case R.id.button_google:
                    onGoogleSignInButtonPressed();
                    break;
            }
        });
        mSignInButton.setOnClickListener(onClickListener);
        mCreateAccountButton.setOnClickListener(onClickListener);
        mAppleButton.setOnClickListener(onClickListener);
        mFacebookButton.setOnClickListener(onClickListener);
        mGoogleButton.setOnClickListener(onClickListener);

        // Registered once per activity instance. LoginManager delivers results to it only after
        // onActivityResult passes them to mFacebookCallbackManager.
        mFacebookLoginManager.registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override public void onCancel() {
                onFacebookSignInCancel();
            }

            @Override public void onError(FacebookException error) {
                onFacebookSignInError(error);
            }

            @Override public void onSuccess(LoginResult loginResult) {
                onFacebookSignInSuccess(loginResult);
            }
        });

        mPrivacyPolicyTextView = mContentContainer.findViewById(R.id.text_privacy_policy);
        final String privacyPolicy = getString(R.string.KPrivacyPolicy);
        final String linkText = getString(R.string.KYourAccountIsCoveredByPrivacyPolicy);
        // Locates the translated privacy-policy phrase inside the full sentence so that only that
        // range is styled and clickable. For example, a 14-character phrase starting at index 30
        // gives spans over 30 to 44, end exclusive.
        final int linkStart = linkText.indexOf(privacyPolicy);
        final int linkEnd = linkStart + privacyPolicy.length();
        final SpannableString linkSpannable = new SpannableString(linkText);
        // The clickable span opens the policy screen and switches off its own default link
        // underline. The colour and underline for the range come from the two spans set after it.
        linkSpannable.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) {
                onPrivacyPolicyLinkPressed();
            }

            @Override public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkSpannable.setSpan(
                new ForegroundColorSpan(CompatUtils.Resources.getColor(getResources(),
                        R.color.KPeach)), linkStart, linkEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkSpannable.setSpan(new UnderlineSpan(), linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPrivacyPolicyTextView.setText(linkSpannable);
        // LinkMovementMethod routes touches on the text to the ClickableSpan; without it the
        // phrase would be styled but would not respond to taps.
        mPrivacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Starts with no pending work. On recreation, onRestoreInstanceState runs after onCreate
        // and before onResume, so restored params still reach onResume.
        mPendingLocationListener = null;
        mPendingRegisterParams = null;
        mPendingLoginFacebookParams = null;
        mPendingLoginGoogleParams = null;
        mPendingLoginAppleParams = null;
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with disconnect in onStop. The sign-in intent, silentSignIn and signOut calls in
        // this class all go through this client.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops any outstanding fresh-location request and clears the field under the location
        // manager's lock. A fix arriving later then fails the identity check and does not retry.
        // The pending params survive, so onResume starts the same request again and asks for a new
        // fix.
        synchronized (mLocationManager) {
            if (mPendingLocationListener != null) {
                mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
                mPendingLocationListener = null;
            }
        }
    }

    @Override
    protected final void onStop() {
        super.onStop();

        mGoogleApiClient.disconnect();
    }

    /**
     * Saves all four pending params, null values included, so a request still in progress when the
     * activity is destroyed can be replayed after recreation.
     */
    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_REGISTER_PARAMS, mPendingRegisterParams);
        outState.putParcelable(EXTRA_LOGIN_APPLE_PARAMS, mPendingLoginAppleParams);
        outState.putParcelable(EXTRA_LOGIN_FACEBOOK_PARAMS, mPendingLoginFacebookParams);
        outState.putParcelable(EXTRA_LOGIN_GOOGLE_PARAMS, mPendingLoginGoogleParams);
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mPendingRegisterParams = savedInstanceState.getParcelable(EXTRA_REGISTER_PARAMS);
        mPendingLoginAppleParams = savedInstanceState.getParcelable(EXTRA_LOGIN_APPLE_PARAMS);
        mPendingLoginFacebookParams = savedInstanceState.getParcelable(EXTRA_LOGIN_FACEBOOK_PARAMS);
        mPendingLoginGoogleParams = savedInstanceState.getParcelable(EXTRA_LOGIN_GOOGLE_PARAMS);
    }

    /**
     * Replays at most one pending request, checked in the order register, Apple, Facebook, Google.
     * Each onCreateAccount* call stores its params again and, if the location is still missing,
     * asks for a new fix.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mPendingRegisterParams != null) {
            onCreateAccount(mPendingRegisterParams);
        } else if (mPendingLoginAppleParams != null) {
            onCreateAccountWithApple(mPendingLoginAppleParams);
        } else if (mPendingLoginFacebookParams != null) {
            onCreateAccountWithFacebook(mPendingLoginFacebookParams);
        } else if (mPendingLoginGoogleParams != null) {
            onCreateAccountWithGoogle(mPendingLoginGoogleParams);
        }
    }

    /**
     * Every result goes to the Facebook callback manager first; then the request code picks the
     * branch. The sign-in screen's result matters only on RESULT_OK. The email-request branches
     * treat a cancel, missing data or an empty address as failure.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_AUTHENTICATE) {
            if (resultCode == RESULT_OK) {
                onAuthenticateSuccessful();
            }
        } else if (requestCode == REQUEST_CODE_EMAIL_REQUEST_APPLE) {
            // An email arrives only with RESULT_OK and a data intent. Otherwise email stays null,
            // StringUtil.length gives 0, and the Apple button is re-enabled.
            final String email = (resultCode == RESULT_OK && data != null)
                    ? data.getStringExtra("EMAIL")
                    : null;
            if (StringUtil.length(email) == 0) {
                onSignInWithAppleFailed();
            } else {
                onAppleAuthEmailSubmitted(email);
            }
        } else if (requestCode == REQUEST_CODE_AUTHENTICATE_APPLE) {
            if (resultCode == RESULT_OK) {
                // Reads the Apple sign-in activity's extras. If the authorization code is missing,
                // onAppleSignInResult shows the sign-in failure dialog instead of calling the
                // backend.
                final String authorizationCode = data.getStringExtra("AUTHORIZATION_CODE");
                final String identityToken = data.getStringExtra("ID_TOKEN");
                final String user = data.getStringExtra("USER");
                onAppleSignInResult(authorizationCode, identityToken, user, null, false);
            }
        } else if (requestCode == REQUEST_CODE_EMAIL_REQUEST_FACEBOOK) {
            // Same rule for Facebook: an empty or missing email goes to
            // onSignInWithFacebookFailed, which logs out and re-enables the button.
            final String email = (resultCode == RESULT_OK && data != null)
                    ? data.getStringExtra("EMAIL")
                    : null;
            if (StringUtil.length(email) == 0) {
                onSignInWithFacebookFailed();
            } else {
                onFacebookAuthEmailSubmitted(email);
            }
        } else if (requestCode == REQUEST_CODE_EMAIL_REQUEST_GOOGLE) {
            final String email = (resultCode == RESULT_OK && data != null)
                    ? data.getStringExtra("EMAIL")
                    : null;
            if (StringUtil.length(email) == 0) {
                // No email was supplied for Google, so this signs out of the Google client and
                // re-enables the button only once sign-out reports back.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override public void onResult(Status status) {
                        mGoogleButton.setEnabled(true);
                    }
                });
            } else {
                onGoogleAuthEmailSubmitted(email);
            }
        } else if (requestCode == REQUEST_CODE_AUTHENTICATE_GOOGLE) {
            // Decodes the Google sign-in intent's result with no provided email;
            // onGoogleSignInResult ignores a null result.
            onGoogleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data), null);
        }
    }

    @Override
    protected void onTitleBarClicked() {
        onEditModeSuspended();
    }

    /**
     * On gaining focus, the content container hides the keyboard and any field calls
     * onEditModeStarted. On losing focus, a field is validated only when it is non-empty, so
     * moving past an empty field shows no error until validate runs on submit.
     */
    private void onFocusChange(View v, boolean focused) {
        final int viewId = v.getId();
        if (focused) {
            if (viewId == R.id.container_content) {
                onEditModeSuspended();
            } else {
                onEditModeStarted();
            }
        } else {
            if (viewId == R.id.edit_nickname) {
                if (mNicknameEditText.length() > 0
                        && !validateNickname(mNicknameEditText.getText().toString())) {
                    mNicknameInputLayout.setError(getString(R.string.KErrNicknameTooShort));
                }
            } else if (viewId == R.id.edit_email) {
                if (mEmailEditText.length() > 0
                        && !validateEmail(mEmailEditText.getText().toString())) {
                    mEmailInputLayout.setError(getString(R.string.KErrInvalidEmail));
                }
            } else if (viewId == R.id.edit_password) {
                if (mPasswordEditText.length() > 0
                        && !validatePassword(mPasswordEditText.getText().toString())) {
                    mPasswordInputLayout.setError(getString(R.string.KErrPasswordTooShort));
                }
            }
        }
    }

    /**
     * Creates the loader for each id the onCreateAccount* methods start, reading its params out of
     * the args Bundle under the key they were stored with. Any other id goes to the superclass.
     */
    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        if (id == CBCreateAccountLoader.LOADER_ID) {
            final CBRegisterParams registerParams = args.getParcelable(EXTRA_REGISTER_PARAMS);
            return new CBCreateAccountLoader(this, registerParams);
        } else if (id == CBSignInAppleLoader.LOADER_ID) {
            final CBLoginAppleParams loginAppleParams = args.getParcelable(EXTRA_LOGIN_APPLE_PARAMS);
            return new CBSignInAppleLoader(this, loginAppleParams);
        } else if (id == CBSignInFacebookLoader.LOADER_ID) {
            final CBLoginFacebookParams loginFacebookParams = args.getParcelable(EXTRA_LOGIN_FACEBOOK_PARAMS);
            return new CBSignInFacebookLoader(this, loginFacebookParams);
        } else if (id == CBSignInGoogleLoader.LOADER_ID) {
            final CBLoginGoogleParams loginGoogleParams = args.getParcelable(EXTRA_LOGIN_GOOGLE_PARAMS);
            return new CBSignInGoogleLoader(this, loginGoogleParams);
        } else {
            return super.onCreateLoader(id, args);
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        final int id = loader.getId();
        // Destroys the finished loader before dispatching. The next initLoader with the same id
        // then builds a new loader with new params, instead of reusing this one and its already
        // delivered result.
        getSupportLoaderManager().destroyLoader(id);

        // The casts rely on each loader id being paired with its loader's result type:
        // registration yields RegisterResult, and the three social sign-ins yield UserSession.
        if (id == CBCreateAccountLoader.LOADER_ID) {
            onCreateAccountFinished((CBApiLoadResult<RegisterResult>) data);
        } else if (id == CBSignInAppleLoader.LOADER_ID) {
            onCreateAccountWithAppleFinished((CBApiLoadResult<UserSession>) data);
        } else if (id == CBSignInFacebookLoader.LOADER_ID) {
            onCreateAccountWithFacebookFinished((CBApiLoadResult<UserSession>) data);
        } else if (id == CBSignInGoogleLoader.LOADER_ID) {
            onCreateAccountWithGoogleFinished((CBApiLoadResult<UserSession>) data);
        } else {
            super.onLoadFinished(loader, data);
        }
    }

    private void onEditModeStarted() {
    }

    /**
     * Hides the keyboard when the user taps the content background or the title bar.
     */
    private void onEditModeSuspended() {
        hideKeyboard(mContentContainer, 0);
    }

    private void onNicknameChanged() {
        mNicknameInputLayout.setError(null);
    }

    private void onEmailChanged() {
        mEmailInputLayout.setError(null);
    }

    private void onPasswordChanged() {
        mPasswordInputLayout.setError(null);
    }

    /**
     * Opens the sign-in screen; if it returns RESULT_OK, onActivityResult finishes this screen as
     * authenticated too. CLEAR_TOP with SINGLE_TOP brings an existing sign-in instance in the task
     * forward rather than stacking a new one.
     */
    private void onSignInButtonPressed() {
        hideKeyboard(mSignInButton, 0);

        final Intent intent = new Intent(this, CBSignInAccountActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_AUTHENTICATE);
    }

    /**
     * Ignored while a registration is pending. Otherwise it validates the form and asks for
     * confirmation before any network call. Only the positive button proceeds, and both buttons
     * dismiss the dialog.
     */
    private void onCreateAccountButtonPressed() {
        if (mPendingRegisterParams != null) {
            return;
        }

        hideKeyboard(mCreateAccountButton, 0);

        final CBRegisterParams registerParams = validate();
        if (registerParams == null) {
            return;
        }

        final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        final View.OnClickListener alertDialogClickListener =
                (View v) -> {
                    alertDialogFragment.dismiss();
                    if (v.getId() == R.id.button_positive) {
                        onCreateAccount(registerParams);
                    }
                };
        // The confirmation text is a format string, rendered as HTML, with the field's email
        // inserted as typed; the params carry the trimmed copy made in validate.
        alertDialogFragment.setMessage(CompatUtils.Html.fromHtml(String.format(
                getString(R.string.KCreateAccountConfirmationMessage), mEmailEditText.getText().toString())));
        alertDialogFragment.setPositiveButton(getString(R.string.KYesExclamation), alertDialogClickListener);
        alertDialogFragment.setNegativeButton(getString(R.string.KCancel), alertDialogClickListener);
        alertDialogFragment.setCancelable(true);
        alertDialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Copies the fields into fresh CBRegisterParams, mapping empty strings to null so that the
     * validators reject them. It then checks nickname, email and password in that order. Every
     * invalid field gets its error, but focus moves only to the first one, and the method returns
     * null if any field fails.
     */
    private CBRegisterParams validate() {
        final CBRegisterParams params = new CBRegisterParams();
        final String nickname = mNicknameEditText.getText().toString();
        // Only the email is trimmed. The nickname and password keep leading and trailing spaces,
        // so a password of six spaces passes the length check.
        final String email = mEmailEditText.getText().toString().trim();
        final String password = mPasswordEditText.getText().toString();
        params.setNickname(nickname != null && nickname.length() > 0 ? nickname : null);
        params.setEmail(email != null && email.length() > 0 ? email : null);
        params.setPassword(password != null && password.length() > 0 ? password : null);

        // Example: nickname "Al", email "x" and password "12345". The nickname error is cleared,
        // the email and password errors are set, focus moves to the email field, and the method
        // returns null.
        boolean success = true;

        if (!validateNickname(params.getNickname())) {
            mNicknameInputLayout.setError(getString(R.string.KErrNicknameTooShort));
            mNicknameEditText.requestFocus();
            success = false;
        } else {
            mNicknameInputLayout.setError(null);
        }

        if (!validateEmail(params.getEmail())) {
            mEmailInputLayout.setError(getString(R.string.KErrInvalidEmail));
            if (success) {
                mEmailEditText.requestFocus();
                success = false;
            }
        } else {
            mEmailInputLayout.setError(null);
        }

        if (!validatePassword(params.getPassword())) {
            mPasswordInputLayout.setError(getString(R.string.KErrPasswordTooShort));
            if (success) {
                mPasswordEditText.requestFocus();
                success = false;
            }
        } else {
            mPasswordInputLayout.setError(null);
        }

        return success ? params : null;
    }

    private boolean validateNickname(final String nickname) {
        return nickname != null && nickname.length() >= FORM_NICKNAME_MIN_LENGTH;
    }

    private boolean validateEmail(final String email) {
        return email != null && email.toUpperCase(Locale.US).matches("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b");
    }

    private boolean validatePassword(final String password) {
        return password != null && password.length() >= FORM_PASSWORD_MIN_LENGTH;
    }

    /**
     * Ignored while an Apple request is pending. The sign-in screen's result comes back through
     * onActivityResult under REQUEST_CODE_AUTHENTICATE_APPLE.
     */
    private void onAppleSignInButtonPressed() {
        if (mPendingLoginAppleParams != null) {
            return;
        }

        hideKeyboard(mAppleButton, 0);

        final Intent intent = new Intent(this, CBAppleSignInActivity.class);
        startActivityForResult(intent, REQUEST_CODE_AUTHENTICATE_APPLE);
    }

    /**
     * When an authorization code is present, builds Apple login params with account creation
     * allowed and the register source; providedEmail is non-null only on the retry after the user
     * typed an address. With no code, shows a dialog with the localized Apple failure text, or the
     * generic sign-in error when that text is empty.
     */
    private void onAppleSignInResult(String authorizationCode, String idToken, String user, String providedEmail,
            boolean isSignIn) {
        if (StringUtil.length(authorizationCode) > 0) {
            final CBLoginAppleParams loginAppleParams = new CBLoginAppleParams();
            loginAppleParams.setAuthorizationCode(authorizationCode);
            loginAppleParams.setIdentityToken(idToken);
            loginAppleParams.setUser(user);
            loginAppleParams.setProvidedEmail(providedEmail);
            loginAppleParams.setAllowCreateAccount(true);
            loginAppleParams.setSource(CBLoginAppleParams.SOURCE_REGISTER);
            onCreateAccountWithApple(loginAppleParams);
        } else {
            String message = CBLocalizationManager.getInstance().getString("login_failed_message_apple");

            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            final View.OnClickListener alertDialogClickListener =
                    (View v) -> alertDialogFragment.dismiss();
            alertDialogFragment.setMessage(StringUtil.length(message) > 0
                    ? message : getString(R.string.KErrSignIn));
            alertDialogFragment.setPositiveButton(getString(R.string.KOk), alertDialogClickListener);
            alertDialogFragment.setCancelable(true);
            alertDialogFragment.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Starts Facebook login asking only for the email permission; the outcome arrives through the
     * callback registered in onCreate.
     */
    private void onFacebookSignInButtonPressed() {
        mFacebookLoginManager.logIn(this, Collections.singletonList(FACEBOOK_PERMISSION_EMAIL));
    }

    private void onFacebookSignInCancel() {
    }

    /**
     * The dialog text falls back in order: the localized Facebook failure text, then the
     * exception's localized message, then the generic sign-in error. Each is used only when
     * non-empty.
     */
    private void onFacebookSignInError(FacebookException ex) {
        String message = CBLocalizationManager.getInstance().getString("login_failed_message_facebook");

        final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        final View.OnClickListener alertDialogClickListener =
                (View v) -> alertDialogFragment.dismiss();
        alertDialogFragment.setMessage(StringUtil.length(message) > 0
                ? message
                : (StringUtil.length(ex.getLocalizedMessage()) > 0
                        ? ex.getLocalizedMessage()
                        : getString(R.string.KErrSignIn)));
        alertDialogFragment.setPositiveButton(getString(R.string.KOk), alertDialogClickListener);
        alertDialogFragment.setCancelable(true);
        alertDialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Sends the Facebook access token to the backend with account creation allowed; no email is
     * provided on this first attempt.
     */
    private void onFacebookSignInSuccess(LoginResult loginResult) {
        final CBLoginFacebookParams loginFacebookParams = new CBLoginFacebookParams();
        loginFacebookParams.setToken(loginResult.getAccessToken().getToken());
        loginFacebookParams.setAllowCreateAccount(true);
        loginFacebookParams.setSource(CBLoginFacebookParams.SOURCE_REGISTER);
        onCreateAccountWithFacebook(loginFacebookParams);
    }

    /**
     * Ignored while a Google request is pending; otherwise launches the Google sign-in intent for
     * the client built in onCreate.
     */
    private void onGoogleSignInButtonPressed() {
        if (mPendingLoginGoogleParams != null) {
            return;
        }

        hideKeyboard(mGoogleButton, 0);

        final Intent intent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(intent, REQUEST_CODE_AUTHENTICATE_GOOGLE);
    }

    /**
     * A null result is ignored. On success, the server auth code requested in onCreate goes to the
     * backend together with any email the user typed. On failure, the dialog prefers the localized
     * Google failure text, then the status message, then the generic sign-in error.
     */
    private void onGoogleSignInResult(GoogleSignInResult result, String providedEmail) {
        if (result != null) {
            if (result.isSuccess()) {
                final String authorizationCode = result.getSignInAccount().getServerAuthCode();
                final CBLoginGoogleParams loginGoogleParams = new CBLoginGoogleParams();
                loginGoogleParams.setAuthorizationCode(authorizationCode);
                loginGoogleParams.setProvidedEmail(providedEmail);
                loginGoogleParams.setAllowCreateAccount(true);
                loginGoogleParams.setSource(CBLoginGoogleParams.SOURCE_REGISTER);
                onCreateAccountWithGoogle(loginGoogleParams);
            } else {
                String message = CBLocalizationManager.getInstance().getString("login_failed_message_google");

                final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                final View.OnClickListener alertDialogClickListener =
                        (View v) -> alertDialogFragment.dismiss();
                alertDialogFragment.setMessage(StringUtil.length(message) > 0 ? message
                        : (StringUtil.length(result.getStatus().getStatusMessage()) > 0
                                ? result.getStatus().getStatusMessage()
                                : getString(R.string.KErrSignIn)));
                alertDialogFragment.setPositiveButton(getString(R.string.KOk), alertDialogClickListener);
                alertDialogFragment.setCancelable(true);
                alertDialogFragment.show(getSupportFragmentManager(), null);
            }
        }
    }

    /**
     * Sets SKIP_AUTHENTICATION_CHECK to true for the policy screen. CLEAR_TOP brings an existing
     * instance of it forward and closes the activities above it.
     */
    private void onPrivacyPolicyLinkPressed() {
        hideKeyboard(mPrivacyPolicyTextView, 0);

        final Intent intent = new Intent(this, CBPrivacyPolicyActivity.class);
        intent.putExtra("SKIP_AUTHENTICATION_CHECK", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Runs in up to two passes. The first pass stores the params as pending. If they lack
     * coordinates and no cached fix is recent enough, it requests one fix and returns. The fix
     * callback fills in the coordinates and posts a second call, which finds them set and starts
     * the registration loader.
     */
    private void onCreateAccount(final CBRegisterParams registerParams) {
        // The loader class's hashCode is the same key hideIndeterminateProgress uses in
        // onCreateAccountFinished, which keeps this progress indicator separate from those of the
        // social flows.
        showIndeterminateProgress(CBCreateAccountLoader.class.hashCode());

        // Set before any early return, so onSaveInstanceState and onResume can replay the request
        // and the button handler blocks a second submission.
        mPendingRegisterParams = registerParams;

        mCreateAccountButton.setText(getString(R.string.KCreatingAccount));

        // NaN in either coordinate counts as no location; params that already carry coordinates
        // skip straight to the loader.
        boolean haveLocation = !Double.isNaN(registerParams.getLatitude())
                && !Double.isNaN(registerParams.getLongitude());
        if (!haveLocation) {
            final Location lastKnownLocation = mLocationManager.getLastLocation();
            // A null cached fix is rejected, and so is one at least
            // MAX_ACCEPTED_LAST_LOCATION_AGE_MS old.
            haveLocation = lastKnownLocation != null
                    && (GeoUtils.getLocationAgeMs(lastKnownLocation) < MAX_ACCEPTED_LAST_LOCATION_AGE_MS);
            if (haveLocation) {
                registerParams.setLatitude(lastKnownLocation.getLatitude());
                registerParams.setLongitude(lastKnownLocation.getLongitude());
            } else {
                // No recent location: request a fresh fix and retry once it arrives
                synchronized (mLocationManager) {
                    // Replaces any earlier listener, so only the newest request can trigger a
                    // retry.
                    mPendingLocationListener = new LocationListener() {
                        @Override public void onLocationChanged(final Location location) {
                            synchronized (mLocationManager) {
                                // Stops updates for this listener even if it has been superseded,
                                // then acts only if it is still the current one.
                                mLocationManager.stopLocationUpdatesAsync(this);
                                if (mPendingLocationListener == this) {
                                    mPendingLocationListener = null;

                                    registerParams.setLatitude(location.getLatitude());
                                    registerParams.setLongitude(location.getLongitude());

                                    // Posted to the main handler so that the retry, which updates
                                    // views and starts a loader, runs on the main thread whatever
                                    // thread delivered the fix.
                                    getMainHandler().post(new Runnable() {
                                        @Override public void run() {
                                            onCreateAccount(registerParams);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // Asks for one high-accuracy update with zero interval and zero displacement,
                    // so the first available fix is delivered and the request then ends.
                    final LocationRequest locationRequest = new LocationRequest()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(1000 * 0)
                            .setFastestInterval(1000 * 0)
                            .setSmallestDisplacement(0)
                            .setNumUpdates(1);

                    GeoUtils.tryUpdateLocation(
                            locationRequest,
                            mPendingLocationListener,
                            3000L,
                            Float.POSITIVE_INFINITY,
                            true,
                            true);
                    // Returns without starting the loader. The posted retry continues once a fix
                    // arrives, and onPause cancels the wait.
                    return;
                }
            }
        }

        // The params travel in the args Bundle under EXTRA_REGISTER_PARAMS, which onCreateLoader
        // reads back.
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_REGISTER_PARAMS, registerParams);
        getSupportLoaderManager().initLoader(CBCreateAccountLoader.LOADER_ID, args, this);
    }

    /**
     * Clears the pending request, then treats HTTP 200 or 201 as success. Any other code, or a
     * missing response, restores the button label. It then shows the first server error message
     * from the JSON body, or the generic create-account error when none can be read.
     */
    private void onCreateAccountFinished(
            final CBApiLoadResult<RegisterResult> loadResult) {
        hideIndeterminateProgress(CBCreateAccountLoader.class.hashCode());

        mPendingRegisterParams = null;

        final HttpResponse<RegisterResult> response = loadResult.getResult();
        if (response != null && (response.getCode() == HttpURLConnection.HTTP_OK
                || response.getCode() == HttpURLConnection.HTTP_CREATED)) {
            final RegisterResult registerResult = response.getObject();
            final Celebration celebration = ((registerResult != null)
                    ? registerResult.getCelebration()
                    : null);
            // A celebration in the register result is turned into a parcelable and handed to a
            // lifecycle callback on the application. This activity finishes right away, so the
            // celebration is opened from the next CBFeedActivity that is created.
            final CBCelebration cbCelebration =
                    ((celebration != null) ? CBCelebration.ParcelableBuilder.build(celebration) : null);
            if (cbCelebration != null) {
                CBApplication.getInstance().registerActivityLifecycleCallbacks(new CelebrationTrigger(cbCelebration));
            }
            onAuthenticateSuccessful();
            return;
        }

        mCreateAccountButton.setText(getString(R.string.KCreateAccount));

        // The body bytes become a string only when they are present and non-empty; new String
        // decodes them with the platform default charset.
        final String jsonContent = ((response != null)
                       ? ((response.getData() != null && response.getData().length > 0)
                       ? new String(response.getData())
                       : null)
                       : null);

        String errorMessage = null;

        // Any parsing failure is logged and leaves errorMessage null, which selects the generic
        // message.
        try {
            final JSONObject json = (jsonContent != null ? new JSONObject(jsonContent) : null);

            final ResponseError error = (json != null ? new ResponseError(json) : null);
            final ResponseError.Error[] errors = (error != null ? error.getErrors() : null);
            errorMessage = (errors != null && errors.length > 0)
                    ? errors[0].getMessage()
                    : null;
        } catch (final Throwable t) {
            Log.e(LOG_TAG, t.getMessage(), t);
        }

        final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        final View.OnClickListener alertDialogClickListener =
            (View v) -> alertDialogFragment.dismiss();
        alertDialogFragment.setMessage(errorMessage != null ? errorMessage
                : getString(R.string.KErrCreateAccount));
        alertDialogFragment.setPositiveButton(getString(R.string.KOk), alertDialogClickListener);
        alertDialogFragment.setCancelable(true);
        alertDialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Takes the code, token and user stored in mPendingLoginAppleParams and sends them again
     * through onAppleSignInResult, this time with the email the user entered.
     */
    private void onAppleAuthEmailSubmitted(final String email) {
        onAppleSignInResult(mPendingLoginAppleParams.getAuthorizationCode(), mPendingLoginAppleParams.getIdentityToken(),
                mPendingLoginAppleParams.getUser(), email, false);
    }

    /**
     * Stores the params as pending before the visibility check; when isVisible() is false it stops
     * there, and onResume replays them later. Otherwise it disables the Apple button, attaches a
     * location the same way onCreateAccount does, and starts the Apple loader.
     */
    private void onCreateAccountWithApple(final CBLoginAppleParams loginAppleParams) {
        mPendingLoginAppleParams = loginAppleParams;

        if (!isVisible()) {
            return;
        }

        hideKeyboard(mAppleButton, 0);

        showIndeterminateProgress(CBSignInAppleLoader.class.hashCode());

        // Stays disabled until onSignInWithAppleFailed runs or the activity finishes.
        mAppleButton.setEnabled(false);

        boolean haveLocation = !Double.isNaN(loginAppleParams.getLatitude())
                && !Double.isNaN(loginAppleParams.getLongitude());
        if (!haveLocation) {
            final Location lastKnownLocation = mLocationManager.getLastLocation();
            haveLocation = lastKnownLocation != null
                    && (GeoUtils.getLocationAgeMs(lastKnownLocation) < MAX_ACCEPTED_LAST_LOCATION_AGE_MS);
            if (haveLocation) {
                loginAppleParams.setLatitude(lastKnownLocation.getLatitude());
                loginAppleParams.setLongitude(lastKnownLocation.getLongitude());
            } else {
                synchronized (mLocationManager) {
                    mPendingLocationListener = new LocationListener() {
                        @Override public void onLocationChanged(final Location location) {
                            synchronized (mLocationManager) {
                                mLocationManager.stopLocationUpdatesAsync(this);
                                if (mPendingLocationListener == this) {
                                    mPendingLocationListener = null;

                                    loginAppleParams.setLatitude(location.getLatitude());
                                    loginAppleParams.setLongitude(location.getLongitude());

                                    getMainHandler().post(new Runnable() {
                                        @Override public void run() {
                                            onCreateAccountWithApple(loginAppleParams);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    final LocationRequest locationRequest = new LocationRequest()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(1000 * 0)
                            .setFastestInterval(1000 * 0)
                            .setSmallestDisplacement(0)
                            .setNumUpdates(1);

                    GeoUtils.tryUpdateLocation(
                            locationRequest,
                            mPendingLocationListener,
                            3000L,
                            Float.POSITIVE_INFINITY,
                            true,
                            true);
                    return;
                }
            }
        }

        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_LOGIN_APPLE_PARAMS, loginAppleParams);
        getSupportLoaderManager().initLoader(CBSignInAppleLoader.LOADER_ID, args, this);
    }

    /**
     * On 200 or 201 the user is authenticated. Otherwise the first server error decides what
     * happens. An error type of missing_social_email opens CBRequestAuthEmailActivity, and the
     * flow resumes in onActivityResult. Any other error re-enables the button and shows the first
     * non-empty of: the server message, the localized Apple failure text, the generic
     * create-account error.
     */
    private void onCreateAccountWithAppleFinished(
            final CBApiLoadResult<UserSession> loadResult) {
        hideIndeterminateProgress(CBSignInAppleLoader.class.hashCode());

        mPendingLoginAppleParams = null;

        final HttpResponse<UserSession> response = loadResult.getResult();
        if (response != null && (response.getCode() == HttpURLConnection.HTTP_OK
                || response.getCode() == HttpURLConnection.HTTP_CREATED)) {
            onAuthenticateSuccessful();
            return;
        }

        final String jsonContent = ((response != null)
                ? ((response.getData() != null && response.getData().length > 0)
                        ? new String(response.getData())
                        : null)
                : null);

        String errorMessage = null;
        ResponseError.Error error = null;

        try {
            final JSONObject json = (jsonContent != null ? new JSONObject(jsonContent) : null);

            final ResponseError responseError = (json != null ? new ResponseError(json) : null);
            final ResponseError.Error[] errors = (responseError != null ? responseError.getErrors() : null);
            error = (errors != null && errors.length > 0)
                    ? errors[0]
                    : null;
            if (error != null) {
                errorMessage = error.getMessage();
            }
        } catch (final Throwable t) {
            Log.e(LOG_TAG, t.getMessage(), t);
        }

        // Only this error type leads to the email prompt; SafeComparator.STRING compares it with
        // the literal.
        if (error != null && (SafeComparator.STRING.compare(error.getErrorType(),
                "missing_social_email") == 0)) {
            startActivityForResult(new Intent(this,
                    CBRequestAuthEmailActivity.class),
                        REQUEST_CODE_EMAIL_REQUEST_APPLE);
        } else {
            onSignInWithAppleFailed();

            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            final View.OnClickListener alertDialogClickListener =
                (View v) -> alertDialogFragment.dismiss();
            if (StringUtil.length(errorMessage) <= 0) {
                errorMessage = CBLocalizationManager.getInstance().getString("login_failed_message_apple");
            }
            if (StringUtil.length(errorMessage) <= 0) {
                errorMessage = getString(R.string.KErrCreateAccount);
            }
            alertDialogFragment.setMessage(errorMessage);
            alertDialogFragment.setPositiveButton(getString(R.string.KOk), alertDialogClickListener);
            alertDialogFragment.setCancelable(true);
            alertDialogFragment.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Only re-enables the Apple button, whereas the Facebook and Google failure paths also sign
     * out.
     */
    private void onSignInWithAppleFailed() {
        mAppleButton.setEnabled(true);
    }

    /**
     * Rebuilds Facebook params from the current access token plus the typed email; without a token
     * it returns and sends nothing.
     */
    private void onFacebookAuthEmailSubmitted(final String email) {
        final AccessToken tokenObj = AccessToken.getCurrentAccessToken();
        final String token = (tokenObj != null ? tokenObj.getToken() : null);

        if (StringUtil.length(token) == 0) {
            return;
        }

        final CBLoginFacebookParams loginFacebookParams = new CBLoginFacebookParams();
        loginFacebookParams.setToken(token);
        loginFacebookParams.setProvidedEmail(email);
        loginFacebookParams.setAllowCreateAccount(true);
        loginFacebookParams.setSource(CBLoginFacebookParams.SOURCE_REGISTER);
        onCreateAccountWithFacebook(loginFacebookParams);
    }

    /**
     * Follows the same pattern as onCreateAccountWithApple: store as pending, defer while not
     * visible, disable the button, and fill in a location, possibly through a one-shot fix and a
     * posted retry. It then starts the Facebook loader.
     */
    private void onCreateAccountWithFacebook(final CBLoginFacebookParams loginFacebookParams) {
        mPendingLoginFacebookParams = loginFacebookParams;

        if (!isVisible()) {
            return;
        }

        hideKeyboard(mFacebookButton, 0);

        showIndeterminateProgress(CBSignInFacebookLoader.class.hashCode());

        mFacebookButton.setEnabled(false);

        boolean haveLocation = !Double.isNaN(loginFacebookParams.getLatitude())
                && !Double.isNaN(loginFacebookParams.getLongitude());
        if (!haveLocation) {
            final Location lastKnownLocation = mLocationManager.getLastLocation();
            haveLocation = lastKnownLocation != null
                    && (GeoUtils.getLocationAgeMs(lastKnownLocation) < MAX_ACCEPTED_LAST_LOCATION_AGE_MS);
            if (haveLocation) {
                loginFacebookParams.setLatitude(lastKnownLocation.getLatitude());
                loginFacebookParams.setLongitude(lastKnownLocation.getLongitude());
            } else {
                synchronized (mLocationManager) {
                    mPendingLocationListener = new LocationListener() {
                        @Override public void onLocationChanged(final Location location) {
                            synchronized (mLocationManager) {
                                mLocationManager.stopLocationUpdatesAsync(this);

                                if (mPendingLocationListener == this) {
                                    mPendingLocationListener = null;

                                    loginFacebookParams.setLatitude(location.getLatitude());
                                    loginFacebookParams.setLongitude(location.getLongitude());

                                    getMainHandler().post(new Runnable() {
                                        @Override public void run() {
                                            onCreateAccountWithFacebook(loginFacebookParams);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    final LocationRequest locationRequest = new LocationRequest()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(1000 * 0)
                            .setFastestInterval(1000 * 0)
                            .setSmallestDisplacement(0)
                            .setNumUpdates(1);

                    GeoUtils.tryUpdateLocation(
                            locationRequest,
                            mPendingLocationListener,
                            3000L,
                            Float.POSITIVE_INFINITY,
                            true,
                            true);
                    return;
                }
            }
        }

        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_LOGIN_FACEBOOK_PARAMS, loginFacebookParams);
        getSupportLoaderManager().initLoader(CBSignInFacebookLoader.LOADER_ID, args, this);
    }

    /**
     * Mirrors the Apple handler: success authenticates, and missing_social_email asks for an
     * address under REQUEST_CODE_EMAIL_REQUEST_FACEBOOK. Other failures log out of Facebook,
     * re-enable the button, and show the first non-empty of: the server message, the localized
     * Facebook text, the generic error.
     */
    private void onCreateAccountWithFacebookFinished(
            final CBApiLoadResult<UserSession> loadResult) {
        hideIndeterminateProgress(CBSignInFacebookLoader.class.hashCode());

        mPendingLoginFacebookParams = null;

        final HttpResponse<UserSession> response = loadResult.getResult();
        if (response != null && (response.getCode() == HttpURLConnection.HTTP_OK
                || response.getCode() == HttpURLConnection.HTTP_CREATED)) {
            onAuthenticateSuccessful();
            return;
        }

        final String jsonContent = ((response != null)
                ? ((response.getData() != null && response.getData().length > 0)
                ? new String(response.getData())
                : null)
                : null);

        String errorMessage = null;
        ResponseError.Error error = null;

        try {
            final JSONObject json = (jsonContent != null ? new JSONObject(jsonContent) : null);

            final ResponseError responseError = (json != null ? new ResponseError(json) : null);
            final ResponseError.Error[] errors = (responseError != null ? responseError.getErrors() : null);
            error = (errors != null && errors.length > 0)
                    ? errors[0]
                    : null;
            if (error != null) {
                errorMessage = error.getMessage();
            }
        } catch (final Throwable t) {
            Log.e(LOG_TAG, t.getMessage(), t);
        }

        if (error != null && (SafeComparator.STRING.compare(error.getErrorType(),
                "missing_social_email") == 0)) {
            startActivityForResult(new Intent(this,
                            CBRequestAuthEmailActivity.class),
                        REQUEST_CODE_EMAIL_REQUEST_FACEBOOK);
        } else {
            onSignInWithFacebookFailed();

            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            final View.OnClickListener alertDialogClickListener =
                (View v) -> alertDialogFragment.dismiss();
            if (StringUtil.length(errorMessage) <= 0) {
                errorMessage = CBLocalizationManager.getInstance().getString("login_failed_message_facebook");
            }
            if (StringUtil.length(errorMessage) <= 0) {
                errorMessage = getString(R.string.KErrCreateAccount);
            }
            alertDialogFragment.setMessage(errorMessage);
            alertDialogFragment.setPositiveButton(getString(R.string.KOk), alertDialogClickListener);
            alertDialogFragment.setCancelable(true);
            alertDialogFragment.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Logs out of Facebook before the button is offered again, so the next press starts a new
     * login.
     */
    private void onSignInWithFacebookFailed() {
        mFacebookLoginManager.logOut();
        mFacebookButton.setEnabled(true);
    }

    /**
     * Signs in silently again to get a new result for the same Google client, then retries with
     * the typed email. If the result is already available it is handled at once; otherwise it
     * arrives through the callback.
     */
    private void onGoogleAuthEmailSubmitted(final String email) {
        final OptionalPendingResult<GoogleSignInResult> pendingResult =
                Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (pendingResult.isDone()) {
            onGoogleSignInResult(pendingResult.get(), email);
        } else {
            pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override public void onResult(final GoogleSignInResult result) {
                    onGoogleSignInResult(result, email);
                }
            });
        }
    }

    /**
     * Follows the same pattern as the other social flows, keyed on mPendingLoginGoogleParams and
     * the Google loader.
     */
    private void onCreateAccountWithGoogle(final CBLoginGoogleParams inLoginGoogleParams) {
        mPendingLoginGoogleParams = inLoginGoogleParams;

        if (!isVisible()) {
            return;
        }

        hideKeyboard(mGoogleButton, 0);

        showIndeterminateProgress(CBSignInGoogleLoader.class.hashCode());

        mGoogleButton.setEnabled(false);

        boolean haveLocation = !Double.isNaN(inLoginGoogleParams.getLatitude())
                && !Double.isNaN(inLoginGoogleParams.getLongitude());
        if (!haveLocation) {
            final Location lastKnownLocation = mLocationManager.getLastLocation();
            haveLocation = lastKnownLocation != null
                    && (GeoUtils.getLocationAgeMs(lastKnownLocation) < MAX_ACCEPTED_LAST_LOCATION_AGE_MS);
            if (haveLocation) {
                inLoginGoogleParams.setLatitude(lastKnownLocation.getLatitude());
                inLoginGoogleParams.setLongitude(lastKnownLocation.getLongitude());
            } else {
                synchronized (mLocationManager) {
                    mPendingLocationListener = new LocationListener() {
                        @Override public void onLocationChanged(final Location location) {
                            synchronized (mLocationManager) {
                                mLocationManager.stopLocationUpdatesAsync(this);
                                if (mPendingLocationListener == this) {
                                    mPendingLocationListener = null;

                                    inLoginGoogleParams.setLatitude(location.getLatitude());
                                    inLoginGoogleParams.setLongitude(location.getLongitude());

                                    getMainHandler().post(new Runnable() {
                                        @Override public void run() {
                                            onCreateAccountWithGoogle(inLoginGoogleParams);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    final LocationRequest locationRequest = new LocationRequest()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(1000 * 0)
                            .setFastestInterval(1000 * 0)
                            .setSmallestDisplacement(0)
                            .setNumUpdates(1);

                    GeoUtils.tryUpdateLocation(
                            locationRequest,
                            mPendingLocationListener,
                            3000L,
                            Float.POSITIVE_INFINITY,
                            true,
                            true);
                    return;
                }
            }
        }

        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_LOGIN_GOOGLE_PARAMS, inLoginGoogleParams);
        getSupportLoaderManager().initLoader(CBSignInGoogleLoader.LOADER_ID, args, this);
    }

    /**
     * Works like the Apple and Facebook handlers, but a failure other than missing_social_email
     * signs out of the Google client. The button is re-enabled only when sign-out completes, while
     * the dialog is shown at once.
     */
    private void onCreateAccountWithGoogleFinished(
            final CBApiLoadResult<UserSession> loadResult) {
        hideIndeterminateProgress(CBSignInGoogleLoader.class.hashCode());

        mPendingLoginGoogleParams = null;

        final HttpResponse<UserSession> response = loadResult.getResult();
        if (response != null && (response.getCode() == HttpURLConnection.HTTP_OK
                || response.getCode() == HttpURLConnection.HTTP_CREATED)) {
            onAuthenticateSuccessful();
            return;
        }

        final String jsonContent = ((response != null)
                ? ((response.getData() != null && response.getData().length > 0)
                ? new String(response.getData())
                : null)
                : null);

        String errorMessage = null;
        ResponseError.Error error = null;

        try {
            final JSONObject json = (jsonContent != null ? new JSONObject(jsonContent) : null);

            final ResponseError responseError = (json != null ? new ResponseError(json) : null);
            final ResponseError.Error[] errors = (responseError != null ? responseError.getErrors() : null);
            error = (errors != null && errors.length > 0)
                    ? errors[0]
                    : null;
            if (error != null) {
                errorMessage = error.getMessage();
            }
        } catch (final Throwable t) {
            Log.e(LOG_TAG, t.getMessage(), t);
        }

        if (error != null && (SafeComparator.STRING.compare(error.getErrorType(),
                "missing_social_email") == 0)) {
            startActivityForResult(new Intent(this,
                            CBRequestAuthEmailActivity.class),
                        REQUEST_CODE_EMAIL_REQUEST_GOOGLE);
        } else {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override public void onResult(final Status status) {
                    mGoogleButton.setEnabled(true);
                }
            });
            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            final View.OnClickListener alertDialogClickListener =
                    (View v) -> alertDialogFragment.dismiss();
            if (StringUtil.length(errorMessage) <= 0) {
                errorMessage = CBLocalizationManager.getInstance().getString("login_failed_message_google");
            }
            if (StringUtil.length(errorMessage) <= 0) {
                errorMessage = getString(R.string.KErrCreateAccount);
            }
            alertDialogFragment.setMessage(errorMessage);
            alertDialogFragment.setPositiveButton(getString(R.string.KOk), alertDialogClickListener);
            alertDialogFragment.setCancelable(true);
            alertDialogFragment.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * On Android O and later, commits the autofill session when autofill is supported and enabled,
     * so the framework can offer to save what was typed. It then replaces the default
     * RESULT_CANCELED with RESULT_OK and closes the screen.
     */
    private void onAuthenticateSuccessful() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final AutofillManager autofillManager = getSystemService(AutofillManager.class);
            if (autofillManager != null
                    && autofillManager.isAutofillSupported()
                    && autofillManager.isEnabled()) {
                autofillManager.commit();
            }
        }
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * An application-wide lifecycle callback that waits for the next CBFeedActivity to be created
     * and opens the celebration screen from it, passing the celebration as the CELEBRATION extra.
     */
    private static final class CelebrationTrigger extends ActivityLifecycleCallbacksAdapter {
        private final CBCelebration mCelebration;

        public CelebrationTrigger(final CBCelebration celebration) {
            mCelebration = celebration;
        }

        @Override public final void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
            if (activity instanceof CBFeedActivity) {
                // Unregisters before starting the intent, so the callback fires for one feed
                // activity only and a later one does not show the celebration again.
                CBApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
                final Intent intent = new Intent(activity, CBCelebrationActivity.class);
                intent.putExtra("CELEBRATION", mCelebration);
                activity.startActivity(intent);
            }
        }
    }
}
