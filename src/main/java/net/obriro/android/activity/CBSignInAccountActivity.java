/*
 * Runs the sign-in screen, which offers email and password, Apple, Facebook and Google sign-in,
 * plus account creation and password reset. Each path ends up in an onSignIn* method. That method
 * records its params in a mPending* field, attaches the device position (a cached fix up to five
 * minutes old, or one fresh fix), and starts a loader. onLoadFinished then routes the result to
 * the matching *Finished handler. A success sets RESULT_OK and finishes; provider errors may lead
 * to an email request screen or a create-account prompt. The mPending* fields double as in-flight
 * markers and as saved state, which onResume replays. Password reset runs separately, on an
 * AsyncTask.
 */
package net.obriro.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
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
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBSignInAppleLoader;
import net.obriro.android.api.loader.CBSignInFacebookLoader;
import net.obriro.android.api.loader.CBSignInGoogleLoader;
import net.obriro.android.api.loader.CBSignInLoader;
import net.obriro.android.api.params.CBLoginAppleParams;
import net.obriro.android.api.params.CBLoginFacebookParams;
import net.obriro.android.api.params.CBLoginGoogleParams;
import net.obriro.android.api.params.CBLoginParams;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.fragment.dialog.InputDialogFragment;
import net.obriro.android.fragment.dialog.ProgressDialogFragment;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Message;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.ForgotPasswordParams;

import org.json.JSONObject;

public final class CBSignInAccountActivity extends CBBaseLocationAwareActivity {
    private static final String EXTRA_LOGIN_PARAMS              = "LOGIN_PARAMS";
    private static final String EXTRA_LOGIN_APPLE_PARAMS        = "LOGIN_APPLE_PARAMS";
    private static final String EXTRA_LOGIN_FACEBOOK_PARAMS     = "LOGIN_FACEBOOK_PARAMS";
    private static final String EXTRA_LOGIN_GOOGLE_PARAMS       = "LOGIN_GOOGLE_PARAMS";

    private static final int FORM_PASSWORD_MIN_LENGTH = 6;

    private static final String FACEBOOK_PERMISSION_EMAIL = "email";

    /**
     * Cached locations this old or older are refused: 5 * 60 * 1000 = 300000 ms. A fix 240000 ms
     * old (4 minutes) is used as is, while one 360000 ms old (6 minutes) triggers a fresh location
     * request.
     */
    private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 5 * 60 * 1000; // 5 minutes

    /**
     * Each code takes the next value of the shared counter, in declaration order during class
     * initialization, so the six codes differ from one another. onActivityResult tells the flows
     * apart by these values.
     */
    private static final int REQUEST_CODE_AUTHENTICATE           = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_AUTHENTICATE_APPLE     = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_EMAIL_REQUEST_APPLE    = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_EMAIL_REQUEST_FACEBOOK = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_AUTHENTICATE_GOOGLE    = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_EMAIL_REQUEST_GOOGLE   = ++REQUEST_CODE_GENERATOR;

    /**
     * The Facebook callback is registered on this manager in onCreate, and every activity result
     * is forwarded to mFacebookCallbackManager so the SDK can deliver its login outcome.
     */
    private final LoginManager mFacebookLoginManager = LoginManager.getInstance();
    private final CallbackManager mFacebookCallbackManager = CallbackManager.Factory.create();

    /**
     * Built in onCreate to request the email and a server auth code; the code is later sent to the
     * backend as the Google authorization code.
     */
    private GoogleSignInOptions mGoogleSignInOptions;
    /**
     * Connected in onStart and disconnected in onStop; the sign-in intent, silent sign-in and
     * sign-out all go through it.
     */
    private GoogleApiClient mGoogleApiClient;

    private final CBLocationManager mLocationManager = CBLocationManager.getInstance();
    /**
     * The only location listener whose callback is honored. A callback from any other listener
     * finds a mismatch and does nothing. Reads and writes happen while holding the
     * mLocationManager lock.
     */
    private LocationListener mPendingLocationListener;

    private ViewGroup mContentContainer;
    private TextInputLayout mEmailInputLayout;
    private EditText mEmailEditText;
    private TextInputLayout mPasswordInputLayout;
    private EditText mPasswordEditText;

    /**
     * Each non-null mPending* field marks a request of that kind as in flight, which blocks
     * repeated button presses. These fields are also saved across recreation, so onResume can
     * restart the request. Each *Finished handler sets its own field back to null.
     */
    private CBLoginParams mPendingLoginParams;
    private CBLoginFacebookParams mPendingLoginFacebookParams;
    private CBLoginGoogleParams mPendingLoginGoogleParams;
    private CBLoginAppleParams mPendingLoginAppleParams;

    private Button mCreateAccountButton;
    private TextView mForgotPasswordButton;

    private Button mSignInButton;
    private Button mAppleButton;
    private Button mFacebookButton;
    private Button mGoogleButton;

    /**
     * Wires views to the shared focus, text, editor and click listeners and registers the Facebook
     * callback. It also clears all pending state and defaults the result to canceled before any
     * user action.
     */
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        mGoogleSignInOptions = new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN )
            .requestEmail()
            .requestServerAuthCode( getString( R.string.KGoogleServerClientId ) )
            .build();

        mGoogleApiClient = new GoogleApiClient.Builder( this )
            .addApi( Auth.GOOGLE_SIGN_IN_API, mGoogleSignInOptions ).
            build();

        setTitleVisibility( View.GONE );
        setContentView( R.layout.activity_sign_in_account );

        mContentContainer = findViewById( R.id.container_content );

        mEmailInputLayout = mContentContainer.findViewById( R.id.layout_email );
        mEmailEditText = mEmailInputLayout.findViewById( R.id.edit_email );

        mPasswordInputLayout = mContentContainer.findViewById( R.id.layout_password );
        mPasswordEditText = findViewById( R.id.edit_password );

        mCreateAccountButton = findViewById( R.id.button_create_account );
        mForgotPasswordButton = findViewById( R.id.text_forgot_password );

        mSignInButton = findViewById( R.id.button_sign_in );
        mAppleButton = findViewById( R.id.button_apple );
        mFacebookButton = findViewById( R.id.button_facebook );
        mGoogleButton = findViewById( R.id.button_google );

        // One listener serves the container and both fields. onFocusChange tells them apart by
        // view id.
        final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            public final void onFocusChange( View view, boolean hasFocus ) {
                CBSignInAccountActivity.this.onFocusChange( view, hasFocus );
            }
        };

        mContentContainer.setOnFocusChangeListener( focusChangeListener );
        mEmailEditText.setOnFocusChangeListener( focusChangeListener );
        mPasswordEditText.setOnFocusChangeListener( focusChangeListener );

        // Typing clears any error shown on the email field. Validation runs again only on blur or
        // on submit.
        mEmailEditText.addTextChangedListener( new TextWatcherAdapter() {
            @Override
            public void afterTextChanged( final Editable editable ) {
                onEmailChanged();
            }
        } );

        // The keyboard Done action on the password field submits the form exactly like the sign-in
        // button. Returning true consumes the action; other actions fall through to default
        // handling.
        mPasswordEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if( actionId == EditorInfo.IME_ACTION_DONE ) {
                    onSignInButtonPressed();
                    return true;
                }

                return false;
            }
        } );

        mPasswordEditText.addTextChangedListener( new TextWatcherAdapter() {
            @Override
            public final void afterTextChanged( final Editable editable ) {
                onPasswordChanged();
            }
        } );

        // Dispatches by view id, so the six clickable views share one listener. Clicks from any
        // other id are ignored.
        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            public final void onClick( View v ) {
                final int id = v.getId();
                if( id == R.id.button_create_account ) {
                    onCreateAccountButtonPressed();
                } else if( id == R.id.text_forgot_password ) {
                    onTextForgotPasswordPressed();
                } else if( id == R.id.button_sign_in ) {
                    onSignInButtonPressed();
                } else if( id == R.id.button_apple ) {
                    onAppleSignInButtonPressed();
                } else if( id == R.id.button_facebook ) {
                    onFacebookSignInButtonPressed();
                } else if( id == R.id.button_google ) {
                    onGoogleSignInButtonPressed();
                }
            }
        };

        mCreateAccountButton.setOnClickListener( buttonClickListener );
        mForgotPasswordButton.setOnClickListener( buttonClickListener );
        mSignInButton.setOnClickListener( buttonClickListener );
        mAppleButton.setOnClickListener( buttonClickListener );
        mFacebookButton.setOnClickListener( buttonClickListener );
        mGoogleButton.setOnClickListener( buttonClickListener );

        // The Facebook SDK reports cancel, error and success here after mFacebookCallbackManager
        // receives the activity result in onActivityResult.
        mFacebookLoginManager.registerCallback( mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
            public final void onCancel() {
                CBSignInAccountActivity.this.onFacebookSignInCancel();
            }
            public final void onError( FacebookException e ) {
                CBSignInAccountActivity.this.onFacebookSignInError( e );
            }
            public final void onSuccess( LoginResult loginResult ) {
                CBSignInAccountActivity.this.onFacebookSignInSuccess( loginResult );
            }
        } );

        // Any pending state from a saved instance is restored later, in onRestoreInstanceState,
        // which runs after onStart and before onResume.
        mPendingLocationListener = null;
        mPendingLoginParams = null;
        mPendingLoginFacebookParams = null;
        mPendingLoginGoogleParams = null;
        mPendingLoginAppleParams = null;

        // This result stays in place unless onAuthenticateSuccessful replaces it, so leaving the
        // screen any other way reports a cancel to the caller.
        setResult( RESULT_CANCELED );
    }

    protected void onStart() {
        super.onStart();

        mGoogleApiClient.connect();
    }

    protected final void onResume() {
        super.onResume();

        // At most one pending request is resumed, checked in a fixed order: email, then Apple,
        // Facebook, Google. This replays a request that was interrupted by a pause, a hidden
        // window or recreation, using the same params object. That object may already hold
        // coordinates.
        if( mPendingLoginParams != null ) {
            onSignIn( mPendingLoginParams );
            return;
        }

        if( mPendingLoginAppleParams != null ) {
            onSignInWithApple( mPendingLoginAppleParams );
            return;
        }

        if( mPendingLoginFacebookParams != null ) {
            onSignInWithFacebook( mPendingLoginFacebookParams );
            return;
        }

        if( mPendingLoginGoogleParams != null ) {
            onSignInWithGoogle( mPendingLoginGoogleParams );
            return;
        }
    }

    protected void onPause() {
        super.onPause();

        // The location listener callback takes the same lock, so clearing the field here cannot
        // interleave with its identity check. A late callback therefore sees a mismatch and skips
        // the request. The pending params survive, so onResume starts the request again.
        synchronized( mLocationManager ) {
            if( mPendingLocationListener != null ) {
                mLocationManager.stopLocationUpdatesAsync( mPendingLocationListener );
                mPendingLocationListener = null;
            }
        }
    }

    protected final void onStop() {
        super.onStop();

        mGoogleApiClient.disconnect();
    }

    protected final void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // Null fields are stored as null and come back as null in onRestoreInstanceState, so only
        // the flows that were in flight get replayed.
        outState.putParcelable( EXTRA_LOGIN_PARAMS, mPendingLoginParams );
        outState.putParcelable( EXTRA_LOGIN_APPLE_PARAMS, mPendingLoginAppleParams );
        outState.putParcelable( EXTRA_LOGIN_FACEBOOK_PARAMS, mPendingLoginFacebookParams );
        outState.putParcelable( EXTRA_LOGIN_GOOGLE_PARAMS, mPendingLoginGoogleParams );
    }

    protected final void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );

        mPendingLoginParams = savedInstanceState.getParcelable( EXTRA_LOGIN_PARAMS );
        mPendingLoginAppleParams = savedInstanceState.getParcelable( EXTRA_LOGIN_APPLE_PARAMS );
        mPendingLoginFacebookParams = savedInstanceState.getParcelable( EXTRA_LOGIN_FACEBOOK_PARAMS );
        mPendingLoginGoogleParams = savedInstanceState.getParcelable( EXTRA_LOGIN_GOOGLE_PARAMS );
    }

    protected final void onActivityResult( int requestCode, int resultCode, Intent intent ) {
        super.onActivityResult( requestCode, resultCode, intent );

        // Forwarded before the request-code checks so the Facebook SDK can handle its own result.
        // The branches below match only this class's codes.
        mFacebookCallbackManager.onActivityResult( requestCode, resultCode, intent );

        // Used by the create-account screen; a successful account creation closes this screen as
        // signed in. Any other result code leaves the screen open.
        if( requestCode == REQUEST_CODE_AUTHENTICATE ) {
            if( resultCode == RESULT_OK ) {
                onAuthenticateSuccessful();
            }
        } else if( requestCode == REQUEST_CODE_EMAIL_REQUEST_APPLE ) {
            // Result of the email request screen shown after a missing_social_email error. A
            // missing, empty or canceled email counts as a failure, which re-enables the Apple
            // button.
            String email = null;

            if( resultCode == RESULT_OK && intent != null ) {
                email = intent.getStringExtra( "EMAIL" );
            }

            if( StringUtil.length( email ) == 0 ) {
                onSignInWithAppleFailed();
            } else {
                onAppleAuthEmailSubmitted( email );
            }
        } else if( requestCode == REQUEST_CODE_AUTHENTICATE_APPLE ) {
            if( resultCode == RESULT_OK ) {
                // The Apple screen returns the authorization code, identity token and user in
                // extras. These start a sign-in with no provided email and account creation off. A
                // non-OK result is ignored.
                String authorizationCode = intent.getStringExtra( "AUTHORIZATION_CODE" );
                String identityToken = intent.getStringExtra( "ID_TOKEN" );
                String user = intent.getStringExtra( "USER" );

                onAppleSignInResult( authorizationCode, identityToken, user, null, false );
            }
        } else if( requestCode == REQUEST_CODE_EMAIL_REQUEST_FACEBOOK ) {
            String email = null;

            if( resultCode == RESULT_OK && intent != null ) {
                email = intent.getStringExtra( "EMAIL" );
            }

            if( StringUtil.length( email ) == 0 ) {
                onSignInWithFacebookFailed();
            } else {
                onFacebookAuthEmailSubmitted( email );
            }
        } else if( requestCode == REQUEST_CODE_EMAIL_REQUEST_GOOGLE ) {
            String email = null;

            if( resultCode == RESULT_OK && intent != null ) {
                email = intent.getStringExtra( "EMAIL" );
            }

            if( StringUtil.length( email ) == 0 ) {
                onSignInWithGoogleFailed();
            } else {
                onGoogleAuthEmailSubmitted( email );
            }
        } else if( requestCode == REQUEST_CODE_AUTHENTICATE_GOOGLE ) {
            // The intent is handed to the Google API whatever the result code. A failed or
            // canceled attempt then shows up as an unsuccessful result in onGoogleSignInResult.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent( intent );
            onGoogleSignInResult( result, null, false );
        }
    }

    /**
     * Focus on the container means editing stopped, so the keyboard is hidden; focus on any other
     * view counts as editing. When a field loses focus it is validated only if it holds text, so
     * an untouched empty field shows no error.
     */
    private final void onFocusChange( View view, boolean focused ) {
        final int id = view.getId();

        if( focused ) {
            if( id == R.id.container_content ) {
                onEditModeSuspended();
            } else {
                onEditModeStarted();
            }
        } else {
            if( id == R.id.edit_email ) {
                if( mEmailEditText.length() > 0 ) {
                    if( !validateEmail( mEmailEditText.getText().toString().trim() ) ) {
                        mEmailInputLayout.setError( getString( R.string.KErrInvalidEmail ) );
                    }
                }
            } else if( id == R.id.edit_password ) {
                if( mPasswordEditText.length() > 0 ) {
                    if( !validatePassword( mPasswordEditText.getText().toString() ) ) {
                        mPasswordInputLayout.setError( getString( R.string.KErrPasswordTooShort ) );
                    }
                }
            }
        }
    }

    /**
     * Tapping the title bar ends editing and hides the keyboard, like focusing the container.
     */
    protected void onTitleBarClicked() {
        onEditModeSuspended();
    }

    // Called when editing is suspended; hides the keyboard.
    private final void onEditModeSuspended() {
        hideKeyboard( mContentContainer, 0 );
    }

    // Called when an input field gains focus.
    private final void onEditModeStarted() {
    }

    private final void onEmailChanged() {
        mEmailInputLayout.setError( null );
    }

    private final void onPasswordChanged() {
        mPasswordInputLayout.setError( null );
    }

    /**
     * Starts account creation for a result under REQUEST_CODE_AUTHENTICATE. CLEAR_TOP with
     * SINGLE_TOP reuses an existing instance of that screen in the task and drops the screens
     * above it.
     */
    private final void onCreateAccountButtonPressed() {
        hideKeyboard( mCreateAccountButton, 0 );

        Intent intent = new Intent( this, CBCreateAccountActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivityForResult( intent, REQUEST_CODE_AUTHENTICATE );
    }

    /**
     * Shared by the button and the keyboard Done action. The keyboard is hidden before validation,
     * so a field that validation focuses can be seen.
     */
    private final void onSignInButtonPressed() {
        if( mPendingLoginParams != null ) {
            // Block presses while a request is pending.
            return;
        }

        hideKeyboard( mSignInButton, 0 );

        CBLoginParams params = validate();
        if( params == null ) {
            return;
        }

        onSignIn( params );
    }

    /**
     * Builds params from the trimmed email and the untrimmed password, and checks both fields so
     * both errors show at once. Focus goes to the first invalid field. Example: email "foo" and
     * password "abc" (3 < 6) set both errors and focus the email field. Returns null on any
     * failure, otherwise params whose coordinates are still unset.
     */
    private final CBLoginParams validate() {
        CBLoginParams params = new CBLoginParams();
        params.setEmail( mEmailEditText.getText().toString().trim() );
        params.setPassword( mPasswordEditText.getText().toString() );

        boolean valid = true;
        boolean focusMoved = false;

        // Validate email
        if( !validateEmail( params.getEmail() ) ) {
            valid = false;
            mEmailInputLayout.setError( getString( R.string.KErrInvalidEmail ) );
            mEmailEditText.requestFocus();
            focusMoved = true;
        } else {
            mEmailInputLayout.setError( null );
        }

        // Validate password
        if( !validatePassword( params.getPassword() ) ) {
            valid = false;
            mPasswordInputLayout.setError( getString( R.string.KErrPasswordTooShort ) );
            // The email field was already focused if it failed, so the password field takes focus
            // only when it is the first error.
            if( !focusMoved ) {
                mPasswordEditText.requestFocus();
            }
        } else {
            mPasswordInputLayout.setError( null );
        }

        if( !valid ) {
            return null;
        }

        return params;
    }

    private static final boolean validateEmail( String email ) {
        if( email == null ) {
            return false;
        }

        return email.toUpperCase(Locale.US).matches( "\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b" );
    }

    /**
     * Only length is checked, with no trimming, so spaces count. Example: "12345" fails (5 < 6)
     * and "123456" passes.
     */
    private static final boolean validatePassword( String password ) {
        if( password == null ) {
            return false;
        }

        return password.length() >= FORM_PASSWORD_MIN_LENGTH;
    }

    /**
     * Blocked while an Apple request is pending. The Apple screen's result arrives under
     * REQUEST_CODE_AUTHENTICATE_APPLE.
     */
    private final void onAppleSignInButtonPressed() {
        if( mPendingLoginAppleParams != null ) {
            // Block presses while a request is pending.
            return;
        }

        hideKeyboard( mAppleButton, 0 );

        Intent intent = new Intent( this, CBAppleSignInActivity.class );
        startActivityForResult( intent, REQUEST_CODE_AUTHENTICATE_APPLE );
    }

    /**
     * Shared by the first Apple result, the email resubmission and the create-account
     * confirmation; only the email and allowCreateAccount differ between them. An empty
     * authorization code stops the flow with a dialog instead of a request.
     */
    private final void onAppleSignInResult( String authorizationCode, String identityToken, String user, String providedEmail, boolean allowCreateAccount ) {
        if( StringUtil.length( authorizationCode ) > 0 ) {
            CBLoginAppleParams params = new CBLoginAppleParams();
            params.setAuthorizationCode( authorizationCode );
            params.setIdentityToken( identityToken );
            params.setUser( user );
            params.setProvidedEmail( providedEmail );
            params.setAllowCreateAccount( allowCreateAccount );
            params.setSource( CBLoginAppleParams.SOURCE_LOGIN );

            onSignInWithApple( params );
        } else {
            // The localized string is preferred, and R.string.KErrSignIn is shown when it is
            // missing or empty.
            String message = CBLocalizationManager.getInstance().getString( "login_failed_message_apple" );

            final AlertDialogFragment dialogFragment = new AlertDialogFragment();
            View.OnClickListener clickListener = new View.OnClickListener() {
                public final void onClick( View view ) {
                    dialogFragment.dismiss();
                }
            };

            dialogFragment.setMessage( StringUtil.length( message ) > 0 ? message : getString( R.string.KErrSignIn ) );
            dialogFragment.setPositiveButton( getString( R.string.KOk ), clickListener );
            dialogFragment.setCancelable( true );
            dialogFragment.show( getSupportFragmentManager(), null );
        }
    }

    /**
     * The SDK is fully initialized before every login and asks only for the email permission. The
     * result comes back through onActivityResult to the callback registered in onCreate.
     */
    private final void onFacebookSignInButtonPressed() {
        FacebookSdk.fullyInitialize();
        mFacebookLoginManager.logIn( this, Collections.singletonList( FACEBOOK_PERMISSION_EMAIL ) );
    }

    private final void onFacebookSignInCancel() {

    }

    /**
     * Message priority: localized string first, then the exception's localized message, then
     * R.string.KErrSignIn.
     */
    private final void onFacebookSignInError( FacebookException e ) {

        String message = CBLocalizationManager.getInstance().getString( "login_failed_message_facebook" );

        final AlertDialogFragment dialogFragment = new AlertDialogFragment();
        View.OnClickListener clickListener = new View.OnClickListener() {
            public final void onClick( View view ) {
                dialogFragment.dismiss();
            }
        };

        if( StringUtil.length( message ) <= 0 ) {
            message = StringUtil.length( e.getLocalizedMessage() ) > 0 ? e.getLocalizedMessage() : getString( R.string.KErrSignIn );
        }

        dialogFragment.setMessage( message );
        dialogFragment.setPositiveButton( getString( R.string.KOk ), clickListener );
        dialogFragment.setCancelable( true );
        dialogFragment.show( getSupportFragmentManager(), null );
    }

    /**
     * The Facebook access token is sent with account creation off. The backend may then answer
     * prompt_create_account, which leads to a confirmation dialog.
     */
    private final void onFacebookSignInSuccess( LoginResult loginResult ) {
        AccessToken accessToken = loginResult.getAccessToken();

        CBLoginFacebookParams params = new CBLoginFacebookParams();
        params.setToken( accessToken.getToken() );
        params.setAllowCreateAccount( false );
        params.setSource( CBLoginFacebookParams.SOURCE_LOGIN );

        onSignInWithFacebook( params );
    }

    /**
     * Blocked while a Google request is pending. The Google sign-in UI returns through
     * onActivityResult under REQUEST_CODE_AUTHENTICATE_GOOGLE.
     */
    private final void onGoogleSignInButtonPressed() {
        if( mPendingLoginGoogleParams != null ) {
            // Block presses while a request is pending.
            return;
        }

        hideKeyboard( mGoogleButton, 0 );

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent( mGoogleApiClient );
        startActivityForResult( signInIntent, REQUEST_CODE_AUTHENTICATE_GOOGLE );
    }

    /**
     * On success, the server auth code from the account is sent as the authorization code,
     * together with the given email and creation flag. On failure, a dialog shows the localized
     * message, then the status message, then R.string.KErrSignIn. A null result does nothing.
     */
    private final void onGoogleSignInResult( GoogleSignInResult result, String providedEmail, boolean allowCreateAccount ) {

        if( result != null ) {
            if( result.isSuccess() ) {
                GoogleSignInAccount acct = result.getSignInAccount();

                String authorizationCode = acct.getServerAuthCode();

                CBLoginGoogleParams params = new CBLoginGoogleParams();
                params.setAuthorizationCode( authorizationCode );
                params.setProvidedEmail( providedEmail );
                params.setAllowCreateAccount( allowCreateAccount );
                params.setSource( CBLoginGoogleParams.SOURCE_LOGIN );

                onSignInWithGoogle( params );
            } else {
                String message = CBLocalizationManager.getInstance().getString( "login_failed_message_google" );

                final AlertDialogFragment dialogFragment = new AlertDialogFragment();
                View.OnClickListener clickListener = new View.OnClickListener() {
                    public final void onClick( View view ) {
                        dialogFragment.dismiss();
                    }
                };

                if( StringUtil.length( message ) <= 0 ) {
                    message = StringUtil.length( result.getStatus().getStatusMessage() ) > 0 ? result.getStatus().getStatusMessage() : getString( R.string.KErrSignIn );
                }

                dialogFragment.setMessage( message );
                dialogFragment.setPositiveButton( getString( R.string.KOk ), clickListener );
                dialogFragment.setCancelable( true );
                dialogFragment.show( getSupportFragmentManager(), null );
            }
        }
    }

    /**
     * Unlike the provider flows, there is no visibility check here. The button text switches to a
     * "signing in" label, and onSignInFinished restores it on failure.
     */
    private void onSignIn( final CBLoginParams params ) {

        showIndeterminateProgress( CBSignInLoader.class.hashCode() );

        // Set before the location wait, so the button stays blocked and onResume can restart this
        // request if a pause drops the listener.
        mPendingLoginParams = params;
        mSignInButton.setText( getString( R.string.KSigningIn ) );

        // Coordinates are filled once; later entries with the same params skip straight to the
        // loader. If either coordinate is NaN, the last known location is used when it is younger
        // than the limit, otherwise one fresh fix is requested.
        if( Double.isNaN( params.getLatitude() ) || Double.isNaN( params.getLongitude() ) ) {
            Location lastLocation = mLocationManager.getLastLocation();

            if( lastLocation == null || GeoUtils.getLocationAgeMs( lastLocation ) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS ) {
                synchronized( mLocationManager ) {
                    // One-shot listener. It stops its own updates, and acts only if it is still
                    // the current listener. It copies the fix into params and posts a new onSignIn
                    // on the main handler, where the filled coordinates lead directly to the
                    // loader.
                    mPendingLocationListener = new LocationListener() {
                        public final void onLocationChanged( Location location ) {
                            synchronized( mLocationManager ) {
                                mLocationManager.stopLocationUpdatesAsync( this );

                                if( CBSignInAccountActivity.this.mPendingLocationListener == this ) {
                                    CBSignInAccountActivity.this.mPendingLocationListener = null;

                                    params.setLatitude( location.getLatitude() );
                                    params.setLongitude( location.getLongitude() );

                                    getMainHandler().post( new Runnable() {
                                        public void run() {
                                            CBSignInAccountActivity.this.onSignIn( params );
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // High accuracy with zero interval and displacement and a single update, so
                    // the first fix delivered completes the wait.
                    LocationRequest request = new LocationRequest()
                            .setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY )
                            .setInterval( 0 )
                            .setFastestInterval( 0 )
                            .setSmallestDisplacement( 0 )
                            .setNumUpdates( 1 );

                    GeoUtils.tryUpdateLocation( request, mPendingLocationListener, 3000L, Float.POSITIVE_INFINITY, true, true );

                    // This pass ends here; sign-in continues only when the listener posts the next
                    // onSignIn.
                    return;
                }
            }

            params.setLatitude( lastLocation.getLatitude() );
            params.setLongitude( lastLocation.getLongitude() );
        }

        // initLoader reuses a loader that already has this id. onLoadFinished destroys each
        // finished loader, so every attempt gets a new loader built from these params in
        // onCreateLoader.
        Bundle args = new Bundle();
        args.putParcelable( EXTRA_LOGIN_PARAMS, params );
        getSupportLoaderManager().initLoader( CBSignInLoader.LOADER_ID, args, this );
    }

    /**
     * Called from onLoadFinished. It clears the pending marker so the button works again. Only
     * HTTP 200 counts as success here, while the provider handlers also accept 201.
     */
    private final void onSignInFinished( CBApiLoadResult<UserSession> loadResult ) {
        hideIndeterminateProgress( CBSignInLoader.class.hashCode() );
        mPendingLoginParams = null;

        HttpResponse<UserSession> responseWrapper = loadResult.getResult();
        if( responseWrapper != null && responseWrapper.getCode() == HttpURLConnection.HTTP_OK ) {
            onAuthenticateSuccessful();
            return;
        }

        mSignInButton.setText( getString( R.string.KSignIn ) );

        // The body is decoded with the platform default charset. The first error's message from a
        // JSON body is shown; a missing, empty or unparsable body falls back to
        // R.string.KErrSignIn, and parse failures are only logged.
        byte[] responseData = responseWrapper != null ? responseWrapper.getData() : null;
        String responseString = responseData != null && responseData.length > 0 ? new String( responseData ) : null;

        String errorMessage = null;

        try {
            JSONObject jsonObject = responseString != null ? new JSONObject( responseString ) : null;
            ResponseError responseError = jsonObject != null ? new ResponseError( jsonObject ) : null;
            ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
            if( errors != null && errors.length > 0 ) {
                errorMessage = errors[ 0 ].getMessage();
            }
        } catch( Throwable t ) {
            Log.e( LOG_TAG, t.getMessage(), t );
        }

        final AlertDialogFragment dialogFragment = new AlertDialogFragment();
        View.OnClickListener clickListener = new View.OnClickListener() {
            public final void onClick( View view ) {
                dialogFragment.dismiss();
            }
        };

        dialogFragment.setMessage( errorMessage != null ? errorMessage : getString( R.string.KErrSignIn ) );
        dialogFragment.setPositiveButton( getString( R.string.KOk ), clickListener );
        dialogFragment.setCancelable( true );
        dialogFragment.show( getSupportFragmentManager(), null );
    }

    /**
     * Records the params first so that, when isVisible() is false, the request waits until
     * onResume replays it. Otherwise the flow matches onSignIn: hide the keyboard, show progress,
     * disable the button, fill coordinates, start the loader.
     */
    private final void onSignInWithApple( final CBLoginAppleParams params ) {
        mPendingLoginAppleParams = params;

        if( !isVisible() ) {
            return;
        }

        hideKeyboard( mAppleButton, 0 );

        showIndeterminateProgress( CBSignInAppleLoader.class.hashCode() );
        // Stays disabled until onSignInWithAppleFailed runs or the screen finishes on success.
        mAppleButton.setEnabled( false );

        if( Double.isNaN( params.getLatitude() ) || Double.isNaN( params.getLongitude() ) ) {
            Location lastLocation = mLocationManager.getLastLocation();

            if( lastLocation == null || GeoUtils.getLocationAgeMs( lastLocation ) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS ) {
                // Same one-shot pattern as in onSignIn. A matching callback copies the fix and
                // posts onSignInWithApple with the filled params.
                synchronized( mLocationManager ) {
                    mPendingLocationListener = new LocationListener() {
                        public final void onLocationChanged( Location location ) {
                            synchronized( mLocationManager ) {
                                mLocationManager.stopLocationUpdatesAsync( this );

                                if( CBSignInAccountActivity.this.mPendingLocationListener == this ) {
                                    CBSignInAccountActivity.this.mPendingLocationListener = null;

                                    params.setLatitude( location.getLatitude() );
                                    params.setLongitude( location.getLongitude() );

                                    getMainHandler().post( new Runnable() {
                                        public void run() {
                                            CBSignInAccountActivity.this.onSignInWithApple( params );
                                        }
                                    });
                                }
                            }
                        }
                    };

                    LocationRequest request = new LocationRequest()
                            .setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY )
                            .setInterval( 0 )
                            .setFastestInterval( 0 )
                            .setSmallestDisplacement( 0 )
                            .setNumUpdates( 1 );

                    GeoUtils.tryUpdateLocation( request, mPendingLocationListener, 3000L, Float.POSITIVE_INFINITY, true, true );

                    return;
                }
            }

            params.setLatitude( lastLocation.getLatitude() );
            params.setLongitude( lastLocation.getLongitude() );
        }

        Bundle args = new Bundle();
        args.putParcelable( EXTRA_LOGIN_APPLE_PARAMS, params );
        getSupportLoaderManager().initLoader( CBSignInAppleLoader.LOADER_ID, args, this );
    }

    private final void onAppleAuthEmailSubmitted( String email ) {

        onAppleSignInResult(
            mPendingLoginAppleParams.getAuthorizationCode(),
            mPendingLoginAppleParams.getIdentityToken(),
            mPendingLoginAppleParams.getUser(),
            email,
            false
        );
    }

    /**
     * Shows the server's prompt message with OK and Cancel. OK repeats the Apple sign-in with the
     * same code, token, user and provided email, now allowing account creation. Cancel, or
     * dismissing the dialog, re-enables the Apple button.
     */
    private final void onConfirmCreateAccountWithApple( final CBLoginAppleParams params, String message ) {
        final AlertDialogFragment dialogFragment = new AlertDialogFragment();

        View.OnClickListener clickListener = new View.OnClickListener() {
            public final void onClick( View view ) {
                dialogFragment.dismiss();

                final int id = view.getId();

                if( id == R.id.button_positive ) {
                    onAppleSignInResult(
                        params.getAuthorizationCode(),
                        params.getIdentityToken(),
                        params.getUser(),
                        params.getProvidedEmail(),
                        true
                    );
                } else if( id == R.id.button_negative ) {
                    onSignInWithAppleFailed();
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel( DialogInterface dialog ) {
                onSignInWithAppleFailed();
            }
        };

        dialogFragment.setTitle( null );
        dialogFragment.setMessage( message );
        dialogFragment.setPositiveButton( getString( R.string.KOk ), clickListener );
        dialogFragment.setNegativeButton( getString( R.string.KCancel ), clickListener );
        dialogFragment.setCancelable( true );
        dialogFragment.setOnCancelListener( cancelListener );
        dialogFragment.show( getSupportFragmentManager(), null );
    }

    /**
     * Accepts 200 or 201 as success. Otherwise it reads the first error's message and type from
     * the JSON body, and the type decides the next step.
     */
    private final void onSignInWithAppleFinished( CBLoginAppleParams params, CBApiLoadResult<UserSession> loadResult ) {
        hideIndeterminateProgress( CBSignInAppleLoader.class.hashCode() );
        mPendingLoginAppleParams = null;

        HttpResponse<UserSession> responseWrapper = loadResult.getResult();
        if( responseWrapper != null && ( responseWrapper.getCode() == HttpURLConnection.HTTP_OK || responseWrapper.getCode() == HttpURLConnection.HTTP_CREATED ) ) {
            onAuthenticateSuccessful();
            return;
        }

        byte[] responseData = responseWrapper != null ? responseWrapper.getData() : null;
        String responseString = responseData != null && responseData.length > 0 ? new String( responseData ) : null;

        String errorMessage = null;
        String errorType = null;

        try {
            JSONObject jsonObject = responseString != null ? new JSONObject( responseString ) : null;
            ResponseError responseError = jsonObject != null ? new ResponseError( jsonObject ) : null;
            ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
            ResponseError.Error error = errors != null && errors.length > 0 ? errors[ 0 ] : null;
            if( error != null ) {
                errorMessage = error.getMessage();
                errorType = error.getErrorType();
            }
        } catch( Throwable t ) {
            Log.e( LOG_TAG, t.getMessage(), t );
        }

        boolean handled = false;

        // missing_social_email opens the email request screen, whose answer returns under
        // REQUEST_CODE_EMAIL_REQUEST_APPLE. prompt_create_account opens the confirmation dialog.
        // In both cases the button stays disabled and no error dialog is shown.
        if( StringUtil.length( errorType ) > 0 ) {
            if( SafeComparator.STRING.compare( errorType, "missing_social_email" ) == 0 ) {
                Intent intent = new Intent( this, CBRequestAuthEmailActivity.class );
                startActivityForResult( intent, REQUEST_CODE_EMAIL_REQUEST_APPLE );
                handled = true;
            } else if( SafeComparator.STRING.compare( errorType, "prompt_create_account" ) == 0 ) {
                onConfirmCreateAccountWithApple( params, errorMessage );
                handled = true;
            }
        }

        // Any other or missing type ends the flow. Message priority: server message, then the
        // localized Apple message, then R.string.KErrCreateAccount.
        if( !handled ) {
            onSignInWithAppleFailed();

            final AlertDialogFragment dialogFragment = new AlertDialogFragment();
            View.OnClickListener clickListener = new View.OnClickListener() {
                public final void onClick( View view ) {
                    dialogFragment.dismiss();
                }
            };

            if( StringUtil.length( errorMessage ) <= 0 ) {
                errorMessage = CBLocalizationManager.getInstance().getString( "login_failed_message_apple" );
                if( StringUtil.length( errorMessage ) <= 0 ) {
                    errorMessage = getString( R.string.KErrCreateAccount );
                }
            }

            dialogFragment.setMessage( errorMessage );
            dialogFragment.setPositiveButton( getString( R.string.KOk ), clickListener );
            dialogFragment.setCancelable( true );
            dialogFragment.show( getSupportFragmentManager(), null );
        }
    }

    /**
     * The Apple flow keeps no provider session here, so failure only re-enables the button.
     */
    private final void onSignInWithAppleFailed() {
        mAppleButton.setEnabled( true );
    }

    /**
     * Same deferral and location steps as onSignInWithApple, with the Facebook button, loader and
     * extra key.
     */
    private final void onSignInWithFacebook( final CBLoginFacebookParams params ) {
        mPendingLoginFacebookParams = params;

        if( !isVisible() ) {
            return;
        }

        hideKeyboard( mFacebookButton, 0 );

        showIndeterminateProgress( CBSignInFacebookLoader.class.hashCode() );
        mFacebookButton.setEnabled( false );

        if( Double.isNaN( params.getLatitude() ) || Double.isNaN( params.getLongitude() ) ) {
            Location lastLocation = mLocationManager.getLastLocation();

            if( lastLocation == null || GeoUtils.getLocationAgeMs( lastLocation ) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS ) {
                synchronized( mLocationManager ) {
                    mPendingLocationListener = new LocationListener() {
                        public final void onLocationChanged( Location location ) {
                            synchronized( mLocationManager ) {
                                mLocationManager.stopLocationUpdatesAsync( this );

                                if( CBSignInAccountActivity.this.mPendingLocationListener == this ) {
                                    CBSignInAccountActivity.this.mPendingLocationListener = null;

                                    params.setLatitude( location.getLatitude() );
                                    params.setLongitude( location.getLongitude() );

                                    getMainHandler().post( new Runnable() {
                                        public void run() {
                                            CBSignInAccountActivity.this.onSignInWithFacebook( params );
                                        }
                                    });
                                }
                            }
                        }
                    };

                    LocationRequest request = new LocationRequest()
                            .setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY )
                            .setInterval( 0 )
                            .setFastestInterval( 0 )
                            .setSmallestDisplacement( 0 )
                            .setNumUpdates( 1 );

                    GeoUtils.tryUpdateLocation( request, mPendingLocationListener, 3000L, Float.POSITIVE_INFINITY, true, true );

                    return;
                }
            }

            params.setLatitude( lastLocation.getLatitude() );
            params.setLongitude( lastLocation.getLongitude() );
        }

        Bundle args = new Bundle();
        args.putParcelable( EXTRA_LOGIN_FACEBOOK_PARAMS, params );
        getSupportLoaderManager().initLoader( CBSignInFacebookLoader.LOADER_ID, args, this );
    }

    /**
     * Rebuilds params from the SDK's current access token plus the submitted email, with creation
     * off. With no current token it returns without sending a request.
     */
    private final void onFacebookAuthEmailSubmitted( String email ) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        String token = accessToken != null ? accessToken.getToken() : null;

        if( StringUtil.length( token ) == 0 ) {
            return;
        }

        CBLoginFacebookParams params = new CBLoginFacebookParams();
        params.setToken( token );
        params.setProvidedEmail( email );
        params.setAllowCreateAccount( false );
        params.setSource( CBLoginFacebookParams.SOURCE_LOGIN );

        onSignInWithFacebook( params );
    }

    /**
     * Same dialog as the Apple confirmation, except that OK reuses the same params object with
     * creation allowed. Any coordinates already set on it are kept, so the location step is
     * skipped.
     */
    private final void onConfirmCreateAccountWithFacebook( final CBLoginFacebookParams params, String message ) {
        final AlertDialogFragment dialogFragment = new AlertDialogFragment();

        View.OnClickListener clickListener = new View.OnClickListener() {
            public final void onClick( View view ) {
                dialogFragment.dismiss();

                final int id = view.getId();

                if( id == R.id.button_positive ) {
                    params.setAllowCreateAccount( true );
                    onSignInWithFacebook( params );
                } else if( id == R.id.button_negative ) {
                    onSignInWithFacebookFailed();
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel( DialogInterface dialog ) {
                onSignInWithFacebookFailed();
            }
        };

        dialogFragment.setTitle( null );
        dialogFragment.setMessage( message );
        dialogFragment.setPositiveButton( getString( R.string.KOk ), clickListener );
        dialogFragment.setNegativeButton( getString( R.string.KCancel ), clickListener );
        dialogFragment.setCancelable( true );
        dialogFragment.setOnCancelListener( cancelListener );
        dialogFragment.show( getSupportFragmentManager(), null );
    }

    /**
     * Same status, error parsing and error-type routing as the Apple handler. A missing email
     * leads to REQUEST_CODE_EMAIL_REQUEST_FACEBOOK, and the fallback message is the localized
     * Facebook one.
     */
    private final void onSignInWithFacebookFinished( CBLoginFacebookParams params, CBApiLoadResult<UserSession> loadResult ) {
        hideIndeterminateProgress( CBSignInFacebookLoader.class.hashCode() );
        mPendingLoginFacebookParams = null;

        HttpResponse<UserSession> responseWrapper = loadResult.getResult();
        if( responseWrapper != null && ( responseWrapper.getCode() == HttpURLConnection.HTTP_OK || responseWrapper.getCode() == HttpURLConnection.HTTP_CREATED ) ) {
            onAuthenticateSuccessful();
            return;
        }

        byte[] responseData = responseWrapper != null ? responseWrapper.getData() : null;
        String responseString = responseData != null && responseData.length > 0 ? new String( responseData ) : null;

        String errorMessage = null;
        String errorType = null;

        try {
            JSONObject jsonObject = responseString != null ? new JSONObject( responseString ) : null;
            ResponseError responseError = jsonObject != null ? new ResponseError( jsonObject ) : null;
            ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
            ResponseError.Error error = errors != null && errors.length > 0 ? errors[ 0 ] : null;
            if( error != null ) {
                errorMessage = error.getMessage();
                errorType = error.getErrorType();
            }
        } catch( Throwable t ) {
            Log.e( LOG_TAG, t.getMessage(), t );
        }

        boolean handled = false;

        if( StringUtil.length( errorType ) > 0 ) {
            if( SafeComparator.STRING.compare( errorType, "missing_social_email" ) == 0 ) {
                Intent intent = new Intent( this, CBRequestAuthEmailActivity.class );
                startActivityForResult( intent, REQUEST_CODE_EMAIL_REQUEST_FACEBOOK );
                handled = true;
            } else if( SafeComparator.STRING.compare( errorType, "prompt_create_account" ) == 0 ) {
                onConfirmCreateAccountWithFacebook( params, errorMessage );
                handled = true;
            }
        }

        if( !handled ) {
            onSignInWithFacebookFailed();

            final AlertDialogFragment dialogFragment = new AlertDialogFragment();
            View.OnClickListener clickListener = new View.OnClickListener() {
                public final void onClick( View view ) {
                    dialogFragment.dismiss();
                }
            };

            if( StringUtil.length( errorMessage ) <= 0 ) {
                errorMessage = CBLocalizationManager.getInstance().getString( "login_failed_message_facebook" );
                if( StringUtil.length( errorMessage ) <= 0 ) {
                    errorMessage = getString( R.string.KErrCreateAccount );
                }
            }

            dialogFragment.setMessage( errorMessage );
            dialogFragment.setPositiveButton( getString( R.string.KOk ), clickListener );
            dialogFragment.setCancelable( true );
            dialogFragment.show( getSupportFragmentManager(), null );
        }
    }

    /**
     * Logging out of the Facebook SDK means the next button press starts a new login instead of
     * reusing the current session. Then the button is enabled again.
     */
    private final void onSignInWithFacebookFailed() {
        mFacebookLoginManager.logOut();

        mFacebookButton.setEnabled( true );
    }

    /**
     * Same deferral and location steps as onSignInWithApple, with the Google button, loader and
     * extra key.
     */
    private final void onSignInWithGoogle( final CBLoginGoogleParams params ) {
        mPendingLoginGoogleParams = params;

        if( !isVisible() ) {
            return;
        }

        hideKeyboard( mGoogleButton, 0 );

        showIndeterminateProgress( CBSignInGoogleLoader.class.hashCode() );
        mGoogleButton.setEnabled( false );

        if( Double.isNaN( params.getLatitude() ) || Double.isNaN( params.getLongitude() ) ) {
            Location lastLocation = mLocationManager.getLastLocation();

            if( lastLocation == null || GeoUtils.getLocationAgeMs( lastLocation ) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS ) {
                synchronized( mLocationManager ) {
                    mPendingLocationListener = new LocationListener() {
                        public final void onLocationChanged( Location location ) {
                            synchronized( mLocationManager ) {
                                mLocationManager.stopLocationUpdatesAsync( this );

                                if( CBSignInAccountActivity.this.mPendingLocationListener == this ) {
                                    CBSignInAccountActivity.this.mPendingLocationListener = null;

                                    params.setLatitude( location.getLatitude() );
                                    params.setLongitude( location.getLongitude() );

                                    getMainHandler().post( new Runnable() {
                                        public void run() {
                                            CBSignInAccountActivity.this.onSignInWithGoogle( params );
                                        }
                                    });
                                }
                            }
                        }
                    };

                    LocationRequest request = new LocationRequest()
                            .setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY )
                            .setInterval( 0 )
                            .setFastestInterval( 0 )
                            .setSmallestDisplacement( 0 )
                            .setNumUpdates( 1 );

                    GeoUtils.tryUpdateLocation( request, mPendingLocationListener, 3000L, Float.POSITIVE_INFINITY, true, true );

                    return;
                }
            }

            params.setLatitude( lastLocation.getLatitude() );
            params.setLongitude( lastLocation.getLongitude() );
        }

        Bundle args = new Bundle();
        args.putParcelable( EXTRA_LOGIN_GOOGLE_PARAMS, params );
        getSupportLoaderManager().initLoader( CBSignInGoogleLoader.LOADER_ID, args, this );
    }

    /**
     * The earlier server auth code is not reused. A new GoogleSignInResult is fetched through
     * silent sign-in, and the submitted email and creation flag are attached to it. The result is
     * handled at once when already available, otherwise in the callback.
     */
    private final void onGoogleAuthEmailSubmitted( final String email ) {
        OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn( mGoogleApiClient );

        if( pendingResult.isDone() ) {
            onGoogleSignInResult(
                pendingResult.get(),
                email,
                false
            );
        } else {
            pendingResult.setResultCallback( new ResultCallback<GoogleSignInResult>() {
                public void onResult( GoogleSignInResult googleSignInResult ) {
                    onGoogleSignInResult(
                        googleSignInResult,
                        email,
                        false
                    );
                }
            } );
        }
    }

    /**
     * OK fetches a new result by silent sign-in, as onGoogleAuthEmailSubmitted does, but keeps the
     * params' provided email and allows account creation. Cancel, or dismissing the dialog, runs
     * onSignInWithGoogleFailed.
     */
    private final void onConfirmCreateAccountWithGoogle( final CBLoginGoogleParams params, String message ) {
        final AlertDialogFragment dialogFragment = new AlertDialogFragment();

        View.OnClickListener clickListener = new View.OnClickListener() {
            public final void onClick( View view ) {
                dialogFragment.dismiss();

                final int id = view.getId();

                if( id == R.id.button_positive ) {
                    OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn( mGoogleApiClient );

                    if( pendingResult.isDone() ) {
                        onGoogleSignInResult(
                            pendingResult.get(),
                            params.getProvidedEmail(),
                            true
                        );
                    } else {
                        pendingResult.setResultCallback( new ResultCallback<GoogleSignInResult>() {
                            public void onResult( GoogleSignInResult googleSignInResult ) {
                                onGoogleSignInResult(
                                    googleSignInResult,
                                    params.getProvidedEmail(),
                                    true
                                );
                            }
                        } );
                    }
                } else if( id == R.id.button_negative ) {
                    onSignInWithGoogleFailed();
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel( DialogInterface dialog ) {
                onSignInWithGoogleFailed();
            }
        };

        dialogFragment.setTitle( null );
        dialogFragment.setMessage( message );
        dialogFragment.setPositiveButton( getString( R.string.KOk ), clickListener );
        dialogFragment.setNegativeButton( getString( R.string.KCancel ), clickListener );
        dialogFragment.setCancelable( true );
        dialogFragment.setOnCancelListener( cancelListener );
        dialogFragment.show( getSupportFragmentManager(), null );
    }

    /**
     * Same status, error parsing and error-type routing as the Apple handler. A missing email
     * leads to REQUEST_CODE_EMAIL_REQUEST_GOOGLE, and the fallback message is the localized Google
     * one.
     */
    private final void onSignInWithGoogleFinished( CBLoginGoogleParams params, CBApiLoadResult<UserSession> loadResult ) {
        hideIndeterminateProgress( CBSignInGoogleLoader.class.hashCode() );
        mPendingLoginGoogleParams = null;

        HttpResponse<UserSession> responseWrapper = loadResult.getResult();
        if( responseWrapper != null && ( responseWrapper.getCode() == HttpURLConnection.HTTP_OK || responseWrapper.getCode() == HttpURLConnection.HTTP_CREATED ) ) {
            onAuthenticateSuccessful();
            return;
        }

        byte[] responseData = responseWrapper != null ? responseWrapper.getData() : null;
        String responseString = responseData != null && responseData.length > 0 ? new String( responseData ) : null;

        String errorMessage = null;
        String errorType = null;

        try {
            JSONObject jsonObject = responseString != null ? new JSONObject( responseString ) : null;
            ResponseError responseError = jsonObject != null ? new ResponseError( jsonObject ) : null;
            ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
            ResponseError.Error error = errors != null && errors.length > 0 ? errors[ 0 ] : null;
            if( error != null ) {
                errorMessage = error.getMessage();
                errorType = error.getErrorType();
            }
        } catch( Throwable t ) {
            Log.e( LOG_TAG, t.getMessage(), t );
        }

        boolean handled = false;

        if( StringUtil.length( errorType ) > 0 ) {
            if( SafeComparator.STRING.compare( errorType, "missing_social_email" ) == 0 ) {
                Intent intent = new Intent( this, CBRequestAuthEmailActivity.class );
                startActivityForResult( intent, REQUEST_CODE_EMAIL_REQUEST_GOOGLE );
                handled = true;
            } else if( SafeComparator.STRING.compare( errorType, "prompt_create_account" ) == 0 ) {
                onConfirmCreateAccountWithGoogle( params, errorMessage );
                handled = true;
            }
        }

        if( !handled ) {
            onSignInWithGoogleFailed();

            final AlertDialogFragment dialogFragment = new AlertDialogFragment();
            View.OnClickListener clickListener = new View.OnClickListener() {
                public final void onClick( View view ) {
                    dialogFragment.dismiss();
                }
            };

            if( StringUtil.length( errorMessage ) <= 0 ) {
                errorMessage = CBLocalizationManager.getInstance().getString( "login_failed_message_google" );
                if( StringUtil.length( errorMessage ) <= 0 ) {
                    errorMessage = getString( R.string.KErrCreateAccount );
                }
            }

            dialogFragment.setMessage( errorMessage );
            dialogFragment.setPositiveButton( getString( R.string.KOk ), clickListener );
            dialogFragment.setCancelable( true );
            dialogFragment.show( getSupportFragmentManager(), null );
        }
    }

    private final void onSignInWithGoogleFailed() {
        // The Google button is re-enabled only once sign-out reports back, so a new press cannot
        // start while the old account is still signed in.
        Auth.GoogleSignInApi.signOut( mGoogleApiClient ).setResultCallback( new ResultCallback<Status>() {
            public void onResult( Status status ) {
                mGoogleButton.setEnabled( true );
            }
        } );
    }

    /**
     * RESULT_OK replaces the default set in onCreate. Used by every successful sign-in and by a
     * successful account creation.
     */
    private final void onAuthenticateSuccessful() {
        setResult( RESULT_OK );
        finish();
    }

    /**
     * Always starts from the email prompt; the sign-in form's email field is not used.
     */
    private final void onTextForgotPasswordPressed() {
        hideKeyboard( mForgotPasswordButton, 0 );
        initiateForgotPassword( null );
    }

    /**
     * Runs in two stages. With a null or empty email it shows an input dialog: an invalid entry
     * shows an error and keeps the dialog open, while a valid one closes it and calls this method
     * again with the trimmed address. With an email, it sends the reset request.
     */
    private final void initiateForgotPassword( final String email ) {
        if( email == null || email.length() == 0 ) {
            final InputDialogFragment inputDialog = new InputDialogFragment();

            View.OnClickListener clickListener = new View.OnClickListener() {
                public final void onClick( View view ) {
                    final int id = view.getId();

                    if( id == R.id.button_neutral ) {
                        inputDialog.dismiss();
                    } else if( id == R.id.button_positive ) {
                        String email = inputDialog.getInputText().trim();
                        if( !validateEmail( email ) ) {
                            inputDialog.setInputError( getString( R.string.KErrInvalidEmail ) );
                            return;
                        }

                        inputDialog.dismiss();

                        initiateForgotPassword( email );
                    }
                }
            };

            inputDialog.setTitle( getString( R.string.KPleaseEnterYourEmail ) );
            inputDialog.setInputHint( getString( R.string.KEmail ) );
            inputDialog.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
            inputDialog.setPositiveButton( getString( R.string.KOk ), clickListener );
            inputDialog.setNeutralButton( getString( R.string.KCancel ), clickListener );
            inputDialog.show( getSupportFragmentManager(), null );

            return;
        }

        // The progress dialog appears in onPreExecute and is dismissed in onPostExecute or by its
        // cancel button.
        final ProgressDialogFragment pleaseWaitDialog = new ProgressDialogFragment();

        final AsyncTask<Void, Void, CBApiLoadResult<Message>> task = new AsyncTask<Void, Void, CBApiLoadResult<Message>>() {
            protected final void onPreExecute() {
                pleaseWaitDialog.show( getSupportFragmentManager(), null );
            }

            // Runs off the main thread. A response or a thrown error is wrapped in
            // CBApiLoadResult, so onPostExecute always gets a result object.
            protected final CBApiLoadResult<Message> doInBackground( Void... params ) {
                ForgotPasswordParams requestParams = new ForgotPasswordParams();
                requestParams.setEmail( email );

                try {
                    HttpResponse<Message> responseWrapper = CBApiManager.getInstance().initiateForgotPassword( requestParams );
                    return new CBApiLoadResult<Message>( responseWrapper );
                } catch( Throwable t ) {
                    return new CBApiLoadResult<Message>( t );
                }
            }

            protected final void onPostExecute( CBApiLoadResult<Message> loadResult ) {
                pleaseWaitDialog.dismiss();

                onInitiateForgotPasswordFinished( loadResult );
            }
        };

        // Cancelling the task with cancel(true) means onPostExecute is not called, so no result
        // dialog appears after the user cancels.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public final void onClick( View view ) {
                pleaseWaitDialog.dismiss();
                task.cancel( true );
            }
        };

        pleaseWaitDialog.setTitle( getString( R.string.KPleaseWait ) );
        pleaseWaitDialog.setMessage( null );
        pleaseWaitDialog.setCancelButton( getString( R.string.KCancel ), clickListener );

        task.execute();
    }

    /**
     * On HTTP 200 the response object's message is shown. Any other outcome shows the first error
     * message from the JSON body, with R.string.KErrForgotPassword as the fallback when there is
     * none or parsing fails.
     */
    private final void onInitiateForgotPasswordFinished( CBApiLoadResult<Message> loadResult ) {
        String message = null;

        HttpResponse<Message> responseWrapper = loadResult.getResult();
        if( responseWrapper != null && responseWrapper.getCode() == HttpURLConnection.HTTP_OK ) {
            Message messageObj = responseWrapper.getObject();
            message = messageObj.getMessage();
        } else {
            byte[] responseData = responseWrapper != null ? responseWrapper.getData() : null;
            String responseString = responseData != null && responseData.length > 0 ? new String( responseData ) : null;

            try {
                JSONObject jsonObject = responseString != null ? new JSONObject( responseString ) : null;
                ResponseError responseError = jsonObject != null ? new ResponseError( jsonObject ) : null;
                ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
                if( errors != null && errors.length > 0 ) {
                    message = errors[ 0 ].getMessage();
                }
            } catch( Throwable t ) {
                Log.e( LOG_TAG, t.getMessage(), t );
            }

            if( message == null ) {
                message = getString( R.string.KErrForgotPassword );
            }
        }

        final AlertDialogFragment dialogFragment = new AlertDialogFragment();

        View.OnClickListener clickListener = new View.OnClickListener() {
            public final void onClick( View view ) {
                dialogFragment.dismiss();
            }
        };

        dialogFragment.setTitle( null );
        dialogFragment.setMessage( message );
        dialogFragment.setPositiveButton( getString( R.string.KOk ), clickListener );
        dialogFragment.show( getSupportFragmentManager(), null );
    }

    /**
     * Reads the params that the onSignIn* methods put in the Bundle under the matching extra key.
     * Ids it does not know go to the superclass.
     */
    public final Loader onCreateLoader( int id, Bundle args ) {
        if( id == CBSignInLoader.LOADER_ID ) {
            CBLoginParams params = args.getParcelable( EXTRA_LOGIN_PARAMS );
            return new CBSignInLoader( this, params );
        }

        if( id == CBSignInAppleLoader.LOADER_ID ) {
            CBLoginAppleParams params = args.getParcelable( EXTRA_LOGIN_APPLE_PARAMS );
            return new CBSignInAppleLoader( this, params );
        }

        if( id == CBSignInFacebookLoader.LOADER_ID ) {
            CBLoginFacebookParams params = args.getParcelable( EXTRA_LOGIN_FACEBOOK_PARAMS );
            return new CBSignInFacebookLoader( this, params );
        }

        if( id == CBSignInGoogleLoader.LOADER_ID ) {
            CBLoginGoogleParams params = args.getParcelable( EXTRA_LOGIN_GOOGLE_PARAMS );
            return new CBSignInGoogleLoader( this, params );
        }

        return super.onCreateLoader( id, args );
    }

    /**
     * Destroys the finished loader before dispatching, so a later initLoader with the same id
     * builds a new request. Email results are handled right away. Provider results go through the
     * main handler, reading the params back from the loader that ran.
     */
    public final void onLoadFinished( final Loader loader, final Object data ) {
        final int id = loader.getId();

        getSupportLoaderManager().destroyLoader( id );

        if( id == CBSignInLoader.LOADER_ID ) {
            onSignInFinished( ( CBApiLoadResult<UserSession> ) data );
            return;
        }

        if( id == CBSignInAppleLoader.LOADER_ID ) {
            // The params come from the loader, so the create-account confirmation can resend the
            // exact code, token and user that were used.
            getMainHandler().post( new Runnable() {
                public final void run() {
                    CBSignInAppleLoader appleLoader = ( CBSignInAppleLoader ) loader;
                    CBLoginAppleParams params = ( CBLoginAppleParams ) appleLoader.getParams();
                    onSignInWithAppleFinished( params, ( CBApiLoadResult<UserSession> ) data );
                }
            } );

            return;
        }

        if( id == CBSignInFacebookLoader.LOADER_ID ) {
            getMainHandler().post( new Runnable() {
                public final void run() {
                    CBSignInFacebookLoader facebookLoader = ( CBSignInFacebookLoader ) loader;
                    CBLoginFacebookParams params = ( CBLoginFacebookParams ) facebookLoader.getParams();
                    onSignInWithFacebookFinished( params, ( CBApiLoadResult<UserSession> ) data );
                }
            } );

            return;
        }

        if( id == CBSignInGoogleLoader.LOADER_ID ) {
            getMainHandler().post( new Runnable() {
                public final void run() {
                    CBSignInGoogleLoader googleLoader = ( CBSignInGoogleLoader ) loader;
                    CBLoginGoogleParams params = ( CBLoginGoogleParams ) googleLoader.getParams();
                    onSignInWithGoogleFinished( params, ( CBApiLoadResult<UserSession> ) data );
                }
            } );

            return;
        }

        super.onLoadFinished( loader, data );
    }
}
