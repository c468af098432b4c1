/*
 * Shows a create-account button and a sign-in button and reports to its caller whether either flow
 * succeeded. Each button starts its activity for a result under one shared request code. A
 * RESULT_OK from either sets this activity's result to RESULT_OK, starts the optional forward
 * intent from the launch extras, and finishes. The forward intent is read from the launching
 * intent only on a fresh start; after recreation it comes back through the saved instance state.
 * Until a success arrives, the result stays RESULT_CANCELED.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.obriro.android.R;

public final class CBAuthenticationChoiceActivity extends CBBaseLocationAwareActivity
{
    //************************************************************************************************
    // Public constants.
    //************************************************************************************************
    public static final String EXTRA_FORWARD_ACTIVITY_INTENT    = "FORWARD_ACTIVITY_INTENT";

    //************************************************************************************************
    // Private constants.
    //************************************************************************************************
    private static final int REQUEST_CODE_AUTHENTICATE = ++REQUEST_CODE_GENERATOR;

    //************************************************************************************************
    // Private attributes.
    //************************************************************************************************
    private Intent mExtraForwardActivityIntent;
    /**
     * One listener serves both buttons and dispatches on view id; any other id does nothing.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(final View view)
        {
            switch(view.getId())
            {
                case R.id.button_create_account:
                    CBAuthenticationChoiceActivity.this.onCreateAccountPressed();
                    break;
                case R.id.button_sign_in:
                    CBAuthenticationChoiceActivity.this.onSignInPressed();
                    break;
                default:
                    break;
            }
        }
    };

    //************************************************************************************************
    // Activity overrides.
    //************************************************************************************************
    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null)
        {
            // Read only on a fresh start; after recreation the field is filled by
            // onRestoreInstanceState, which runs after onCreate.
            Intent extraForwardActivityIntent = (Intent)getIntent().getParcelableExtra(EXTRA_FORWARD_ACTIVITY_INTENT);
            if(extraForwardActivityIntent != null)
            {
                mExtraForwardActivityIntent = extraForwardActivityIntent;
            }
        }

        setContentView(R.layout.activity_authentication_choice);
        setTitleVisibility(View.GONE);
        findViewById(R.id.button_create_account).setOnClickListener(mClickListener);
        findViewById(R.id.button_sign_in).setOnClickListener(mClickListener);
        // Cancelled is the default, so closing this screen without a successful flow reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Both buttons use REQUEST_CODE_AUTHENTICATE, so success from either flow takes this path.
        // A non-OK result leaves this screen open with its cancelled result.
        if(requestCode == REQUEST_CODE_AUTHENTICATE)
        {
            if(resultCode == RESULT_OK)
            {
                this.onAuthenticateSuccessful();
            }
        }
    }

    @Override
    protected final void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved even when null; onRestoreInstanceState reads it back under the same key.
        outState.putParcelable(EXTRA_FORWARD_ACTIVITY_INTENT, mExtraForwardActivityIntent);
    }

    @Override
    protected final void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        mExtraForwardActivityIntent = savedInstanceState.getParcelable(EXTRA_FORWARD_ACTIVITY_INTENT);
    }

    //************************************************************************************************
    // Private: onClickListener handlers.
    //************************************************************************************************
    private final void onCreateAccountPressed()
    {
        final Intent intent = new Intent(this, CBCreateAccountActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task, the
        // activities above it are cleared rather than a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_AUTHENTICATE);
    }

    private final void onSignInPressed()
    {
        final Intent intent = new Intent(this, CBSignInAccountActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_AUTHENTICATE);
    }

    private final void onAuthenticateSuccessful()
    {
        // The result is set before the forward activity starts and before finish, so the caller
        // receives RESULT_OK.
        this.setResult(RESULT_OK);

        Intent extraForwardActivityIntent = mExtraForwardActivityIntent;
        // Without a forward intent the activity simply finishes with RESULT_OK.
        if(extraForwardActivityIntent != null)
            this.startActivity(extraForwardActivityIntent);

        finish();
    }
}
