/*
 * Runs Sign in with Apple inside a WebView and returns the outcome to the caller as an activity
 * result. onCreate builds the authorize URL with a per-attempt state value and loads it, unless a
 * saved WebView can be restored. The anonymous WebViewClient routes navigations and page starts
 * and finishes into the private handlers at the bottom. When navigation reaches the redirect URI,
 * the handler unpacks the callback and checks its state against mSignInState. On success it stores
 * the code, ID token and user as RESULT_OK extras, and it finishes the activity in every case. The
 * state string is shared by onCreate, onSaveInstanceState and that check, so it survives
 * recreation.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calrebex.android.util.SafeComparator;

import java.util.UUID;

import net.obriro.android.R;
import net.obriro.android.util.StringUtil;

public final class CBAppleSignInActivity extends CBBaseActivity
{
    //************************************************************************************************
    // Public constants.
    //************************************************************************************************
    public static final String EXTRA_AUTHORIZATION_CODE = "AUTHORIZATION_CODE";
    /**
     * Together with the neighbouring keys, this names the extras a RESULT_OK intent carries; the
     * ID token and user extras hold null when the callback left those values out, because
     * getQueryParameter returns null for an absent name.
     */
    public static final String EXTRA_ID_TOKEN           = "ID_TOKEN";
    public static final String EXTRA_USER               = "USER";

    //************************************************************************************************
    // Private constants.
    //************************************************************************************************
    private static final String PARAM_CLIENT_ID                     = "client_id";
    private static final String PARAM_CODE                          = "code";
    private static final String PARAM_ERROR                         = "error";
    private static final String PARAM_ID_TOKEN                      = "id_token";
    private static final String PARAM_PARAM                         = "param";
    private static final String PARAM_REDIRECT_URI                  = "redirect_uri";
    private static final String PARAM_RESPONSE_MODE                 = "response_mode";
    private static final String PARAM_RESPONSE_TYPE                 = "response_type";
    private static final String PARAM_SCOPE                         = "scope";
    private static final String PARAM_STATE                         = "state";
    private static final String PARAM_USER                          = "user";
    private static final String PARAM_VALUE_CLIENT_ID               = "YOUR_APPLE_SERVICE_ID";
    private static final String PARAM_VALUE_ERROR_USER_CANCELLED_AUTHORIZE = "user_cancelled_authorize";
    /**
     * The redirect URI is sent in the authorize request and is also the prefix that
     * shouldOverrideUrlLoading matches to spot the callback, so changing it affects both.
     */
    private static final String PARAM_VALUE_REDIRECT_URI            = "https://app-api.example/apple/signin/callback";
    /**
     * With form_post the authorization server POSTs its result to the redirect URI; the handler
     * expects it to come back to the WebView as that URI with the whole result packed into one
     * param query value.
     */
    private static final String PARAM_VALUE_RESPONSE_MODE           = "form_post";
    private static final String PARAM_VALUE_RESPONSE_TYPE           = "code id_token";
    private static final String PARAM_VALUE_SCOPE                   = "name email";
    private static final String PARAM_VALUE_VERSION                 = "1.1.6";
    private static final String PARAM_VERSION                       = "v";

    //************************************************************************************************
    // Private attributes.
    //************************************************************************************************
    private WebView mWebView;
    /**
     * A fresh random value per sign-in, kept across recreation; only a callback echoing this exact
     * state is accepted, so responses from other sign-in attempts are ignored.
     */
    private String mSignInState = UUID.randomUUID().toString();

    //************************************************************************************************
    // Activity overrides.
    //************************************************************************************************
    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setTitleVisibility(View.GONE);
        this.setContentView(R.layout.activity_dialog_apple_sign_in);
        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Before API 24 WebView calls only this String overload, so it routes the URL;
                // from API 24 the WebResourceRequest overload does the routing and this one
                // declines.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
                    return CBAppleSignInActivity.this.shouldOverrideUrlLoading(url);
                }

                return false;
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // Returning true here stops the WebView from loading the URL, which is how the
                // redirect page is kept from showing.
                return CBAppleSignInActivity.this.shouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                CBAppleSignInActivity.this.onPageStarted(url);
            }

            @Override
            public final void onPageFinished(WebView view, String url)
            {
                CBAppleSignInActivity.this.onPageFinished(url);
            }
        });
        // On recreation the sign-in state and WebView are restored; the authorize page is requested
        // on a fresh start or when the WebView cannot be restored.
        if(savedInstanceState != null)
        {
            // The second argument keeps the freshly generated value when the bundle holds no saved
            // state.
            mSignInState = savedInstanceState.getString(PARAM_STATE, mSignInState);
        }
        if(savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null)
        {
            // appendQueryParameter percent-encodes each value, so the spaces in "code id_token"
            // and "name email" are sent encoded.
            final Uri loadUri = new Uri.Builder()
                    .scheme("https")
                    .authority("appleid.apple.com")
                    .path("/auth/authorize")
                    .appendQueryParameter(PARAM_RESPONSE_TYPE, PARAM_VALUE_RESPONSE_TYPE)
                    .appendQueryParameter(PARAM_RESPONSE_MODE, PARAM_VALUE_RESPONSE_MODE)
                    .appendQueryParameter(PARAM_VERSION, PARAM_VALUE_VERSION)
                    .appendQueryParameter(PARAM_CLIENT_ID, PARAM_VALUE_CLIENT_ID)
                    .appendQueryParameter(PARAM_STATE, mSignInState)
                    .appendQueryParameter(PARAM_SCOPE, PARAM_VALUE_SCOPE)
                    .appendQueryParameter(PARAM_REDIRECT_URI, PARAM_VALUE_REDIRECT_URI)
                    .build();

            mWebView.loadUrl(loadUri.toString());
        }

        // Cancelled is the default result. Only a callback with a matching state and a non-empty
        // code replaces it, so backing out, a state mismatch, an error or a missing code all reach
        // the caller as RESULT_CANCELED.
        this.setResult(RESULT_CANCELED);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the key onCreate reads back, in the same bundle that receives the WebView's
        // own saved state.
        outState.putString(PARAM_STATE, mSignInState);
        mWebView.saveState(outState);
    }

    @Override
    public final void onBackPressed()
    {
        // Back walks the WebView's history first; leaving from the first page keeps the default
        // cancelled result.
        if(mWebView.canGoBack())
        {
            mWebView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    //************************************************************************************************
    // Web client handlers.
    //************************************************************************************************
    private final boolean shouldOverrideUrlLoading(final String url)
    {
        // Any URL that does not begin with the redirect URI is left to the WebView. The test is a
        // prefix match, so any longer URL starting with it also counts as the callback.
        if(!url.startsWith(PARAM_VALUE_REDIRECT_URI))
        {
            return false;
        }
        final Uri uri = Uri.parse(url);
        // The entire sign-in result is expected in this one value, already decoded once by
        // getQueryParameter.
        final String param = uri.getQueryParameter(PARAM_PARAM);
        if(StringUtil.length(param) > 0)
        {
            final Uri paramUri = Uri.parse("apple://auth/callback?" + param);
            final String state = paramUri.getQueryParameter(PARAM_STATE);

            // disregard params from any apple sign in calls other than this one
            if(SafeComparator.STRING.compare(state, mSignInState) == 0)
            {
                // An error ends the attempt with the cancelled result still set; the toast shows
                // for any error value except the user-cancel one.
                final String error = paramUri.getQueryParameter(PARAM_ERROR);
                if(StringUtil.length(error) > 0)
                {
                    // something went wrong, which would typically be the user cancelling
                    if(SafeComparator.STRING.compare(error, PARAM_VALUE_ERROR_USER_CANCELLED_AUTHORIZE) != 0)
                    {
                        // only notify the user if the error was not a user cancelled sign in authorization
                        Toast.makeText(this, getString(R.string.KErrSignIn), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // Without an error a non-empty code is needed for success; the ID token and
                    // user are passed on as found.
                    final String code = paramUri.getQueryParameter(PARAM_CODE);
                    if(StringUtil.length(code) > 0)
                    {
                        final String idToken = paramUri.getQueryParameter(PARAM_ID_TOKEN);
                        final String user = paramUri.getQueryParameter(PARAM_USER);

                        final Intent intent = new Intent();
                        intent.putExtra(EXTRA_AUTHORIZATION_CODE, code);
                        intent.putExtra(EXTRA_ID_TOKEN, idToken);
                        intent.putExtra(EXTRA_USER, user);
                        CBAppleSignInActivity.this.setResult(RESULT_OK, intent);
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.KErrSignIn), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        // The activity closes on every redirect-URI navigation, whether or not param was present
        // or its state matched.
        CBAppleSignInActivity.this.finish();

        return true;
    }

    private final void onPageStarted(final String url)
    {
        // The activity's hashCode is the key for both showing and hiding, pairing each page start
        // with its finish.
        CBAppleSignInActivity.this.showIndeterminateProgress(CBAppleSignInActivity.this.hashCode());
    }

    private final void onPageFinished(String url)
    {
        CBAppleSignInActivity.this.hideIndeterminateProgress(CBAppleSignInActivity.this.hashCode());
    }
}
