/*
 * Runs onboarding as a chain of steps, each ending by calling the next: location permission,
 * authentication, handling a pending deep link, an optional activation screen, then completion.
 * Steps that need UI show one fragment at a time through setActiveFragment, and that fragment's
 * listener calls back into the chain; steps with nothing to show call the next step directly.
 * mCompletionIntent comes from the launching intent or saved state and can be replaced by
 * deep-link or activation results. It is started at the end, with the feed as fallback. After
 * recreation, the visible fragment is found by tag and its listener reattached.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calrebex.android.util.SafeComparator;

import java.util.List;

import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.model.CBCodeActivationResult;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.fragment.CBBaseFragment;
import net.obriro.android.fragment.CBDeepLinkHandlerFragment;
import net.obriro.android.fragment.CBOnboardingActivationFragment;
import net.obriro.android.fragment.CBOnboardingPermissionsFragment;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.UserDetails;

public final class CBOnboardingActivity extends CBBaseActivity {

    public static final String EXTRA_COMPLETION_INTENT = "COMPLETION_INTENT";

    /**
     * Takes the next value of the shared REQUEST_CODE_GENERATOR counter once, when the class is
     * initialised.
     */
    private static final int REQUEST_CODE_AUTHENTICATE = ++REQUEST_CODE_GENERATOR;

    private FragmentManager mFragmentManager;
    private CBBaseFragment mActiveFragment;
    private final CBOnboardingPermissionsFragment.Listener mOnboardingPermissionFragmentListener = new CBOnboardingPermissionsFragment.Listener() {
        @Override
        public final void onFinished() {
            onPermissionsRequestFinished();
        }
    };
    private final CBDeepLinkHandlerFragment.Listener mDeepLinkHandlerFragmentListener = new CBDeepLinkHandlerFragment.Listener() {
        @Override
        public final void onDeepLinkHandled(Uri deepLink, boolean success, Intent redirectIntent) {
            // The redirect intent is assigned unconditionally, so a null redirect clears any
            // earlier completion intent and completion falls back to the feed.
            mCompletionIntent = redirectIntent;
            onHandlePendingDeepLinkFinished(deepLink, success);
        }
    };
    private final CBOnboardingActivationFragment.Listener mOnboardingActivationFragmentListener = new CBOnboardingActivationFragment.Listener() {
        @Override
        public final void onCodeActivationFinished(CBCodeActivationResult codeActivationResult) {
            // A null result or an empty redirect deep link leaves the current completion intent
            // unchanged.
            String redirectDeepLink = (codeActivationResult != null) ? codeActivationResult.getRedirectDeepLink() : null;

            if (StringUtil.length(redirectDeepLink) > 0) {
                mCompletionIntent = new Intent(CBOnboardingActivity.this, CBFeedActivity.class);
                mCompletionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // CLEAR_TOP brings an existing feed instance forward and removes the activities
                // above it; the parsed redirect travels under "EXECUTABLE_DEEP_LINK".
                mCompletionIntent.putExtra("EXECUTABLE_DEEP_LINK", Uri.parse(redirectDeepLink));
            }

            onActivationFinished();
        }

        @Override
        public final void onPurchaseButtonPressed() {
            Intent purchaseIntent = new Intent(CBOnboardingActivity.this, CBPurchaseActivity.class);

            mCompletionIntent = new Intent(CBOnboardingActivity.this, CBFeedActivity.class);
            // The purchase screen is nested in the feed intent under "FORWARD_ACTIVITY_INTENT"
            // instead of being started directly.
            mCompletionIntent.putExtra("FORWARD_ACTIVITY_INTENT", purchaseIntent);

            onActivationFinished();
        }

        @Override
        public final void onFreeButtonPressed() {
            // The free choice keeps whatever completion intent was already set.
            onActivationFinished();
        }
    };
    private final CBDeepLinkManager mDeepLinkManager;
    private Intent mCompletionIntent;

    public CBOnboardingActivity() {
        // The manager is fetched once here and is used by both the deep-link step and the
        // activation step.
        mDeepLinkManager = CBDeepLinkManager.getInstance();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);
        setTitleVisibility(View.GONE);

        mFragmentManager = getSupportFragmentManager();
        // The field is cleared here; onPostCreate either starts the chain or restores the field
        // from the fragment manager.
        mActiveFragment = null;
        if (savedInstanceState == null) {
            // On first launch the completion intent comes from the launching intent; on recreation
            // it is read back from the bundle that onSaveInstanceState wrote under the same key.
            mCompletionIntent = getIntent().getParcelableExtra(EXTRA_COMPLETION_INTENT);
        }
        else {
            mCompletionIntent = savedInstanceState.getParcelable(EXTRA_COMPLETION_INTENT);
        }
    }

    @Override
    protected final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Only a fresh start runs the chain. After recreation, the flow resumes from whichever
        // fragment the fragment manager restored.
        if (savedInstanceState == null) {
            onOnboardingStarted();
        }
        else {
            // The tag matches the one setActiveFragment passes to add. The listeners are fields of
            // this instance, so a restored fragment has none until it is set again here.
            CBBaseFragment activeFragment = (CBBaseFragment)mFragmentManager.findFragmentByTag(String.valueOf(R.id.fragment_onboarding));
            mActiveFragment = activeFragment;
            if (activeFragment != null) {
                if (activeFragment instanceof CBOnboardingPermissionsFragment) {
                    ((CBOnboardingPermissionsFragment)activeFragment).setListener(mOnboardingPermissionFragmentListener);
                }
                else if (activeFragment instanceof CBDeepLinkHandlerFragment) {
                    ((CBDeepLinkHandlerFragment)activeFragment).setListener(mDeepLinkHandlerFragmentListener);
                }
                else if (activeFragment instanceof CBOnboardingActivationFragment) {
                    ((CBOnboardingActivationFragment)activeFragment).setListener(mOnboardingActivationFragmentListener);
                }
            }
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_COMPLETION_INTENT, mCompletionIntent);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_AUTHENTICATE) {
            // Any result other than RESULT_OK, including a cancel, counts as failure and closes
            // onboarding.
            onAuthenticationFinished(resultCode == RESULT_OK);
        }
    }

    /**
     * Swaps the shown fragment in one transaction; passing null only removes the current one. The
     * field is updated right after commit, without waiting for the transaction to run.
     */
    private void setActiveFragment(CBBaseFragment activeFragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        if (mActiveFragment != null) {
            transaction.remove(mActiveFragment);
        }

        if (activeFragment != null) {
            transaction.add(R.id.activity_onboarding, activeFragment, String.valueOf(R.id.fragment_onboarding));
        }

        transaction.commit();

        mActiveFragment = activeFragment;
    }

    private void onOnboardingStarted() {
        requestPermissions();
    }

    private void requestPermissions() {
        // The permission fragment is shown only on API 23 and later when location permission is
        // missing; otherwise the chain moves straight to authentication.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !GeoUtils.hasLocationPermission()) {
            CBOnboardingPermissionsFragment onboardingPermissionsFragment = new CBOnboardingPermissionsFragment();
            onboardingPermissionsFragment.setListener(mOnboardingPermissionFragmentListener);

            setActiveFragment(onboardingPermissionsFragment);
        }
        else {
            onPermissionsRequestFinished();
        }
    }

    private void onPermissionsRequestFinished() {
        // Removes the permission fragment, if any, before the authentication step can start
        // another activity.
        setActiveFragment(null);
        authenticate();
    }

    private void authenticate() {
        CBApiManager apiManager = CBApiManager.getInstance();

        // An existing session skips the authentication screen and is treated as a successful
        // result.
        if (apiManager.getUserSession() != null) {
            onAuthenticationFinished(true);
        }
        else {
            Intent intent = new Intent(this, CBAuthenticationChoiceActivity.class);

            startActivityForResult(intent, REQUEST_CODE_AUTHENTICATE);
        }
    }

    private void onAuthenticationFinished(boolean authenticated) {
        if (!authenticated) {
            finish();
            return;
        }

        handlePendingDeepLinks();
    }

    private void handlePendingDeepLinks() {
        String pendingDeepLink = mDeepLinkManager.getPendingDeepLink();
        // A null or empty pending link gives a null Uri, so no deep link is handled.
        Uri pendingDeepLinkUrl = (StringUtil.length(pendingDeepLink) > 0) ? Uri.parse(pendingDeepLink) : null;
        boolean successful = false;

        if (pendingDeepLinkUrl != null) {
            String host = pendingDeepLinkUrl.getHost();

            // Only two hosts are handled here: UNLOCK_CODE when the first path segment starts with
            // "99", and SHARE_CLAIM with any path. Example: an unlock-code link whose first
            // segment is "991234" is handled, while one with "123" goes straight on without a
            // handler.
            if (SafeComparator.STRING.compare(host, CBDeepLink.Host.UNLOCK_CODE.name) == 0) {
                List<String> pathSegments = pendingDeepLinkUrl.getPathSegments();
                String code = (pathSegments != null && pathSegments.size() > 0) ? pathSegments.get(0) : null;

                if (code != null && code.startsWith("99")) {
                    successful = true;
                }
            }
            else if (SafeComparator.STRING.compare(host, CBDeepLink.Host.SHARE_CLAIM.name) == 0) {
                successful = true;
            }
        }

        if (!successful) {
            // An unhandled link is not cancelled, so it stays pending and activate reads it again.
            onHandlePendingDeepLinkFinished(null, false);
            return;
        }

        // The link is cleared before it is passed to the handler, so activate later sees no
        // pending link for it.
        mDeepLinkManager.cancelPendingDeepLink();

        CBDeepLinkHandlerFragment deepLinkHandlerFragment = new CBDeepLinkHandlerFragment();
        deepLinkHandlerFragment.setListener(mDeepLinkHandlerFragmentListener);
        // The link is given to the fragment before the fragment is added; the outcome comes back
        // through the listener into onHandlePendingDeepLinkFinished.
        deepLinkHandlerFragment.handleDeepLink(pendingDeepLinkUrl);

        setActiveFragment(deepLinkHandlerFragment);
    }

    private void onHandlePendingDeepLinkFinished(Uri deepLink, boolean success) {
        setActiveFragment(null);

        if (success) {
            // success is true only when the call comes from the handler listener, which supplies
            // the link read here.
            String redirectPath = deepLink.getQueryParameter(CBDeepLink.Parameter.REDIRECT_PATH.value);

            if (StringUtil.length(redirectPath) > 0) {
                // Example: a redirect path p becomes APPLICATION_SCHEME + "://" + p. It is opened
                // by the schema activity, which is nested in a feed intent that replaces the
                // completion intent.
                Uri redirectUrl = Uri.parse(String.format("%1$s://%2$s", CBDeepLink.APPLICATION_SCHEME, redirectPath));

                Intent defaultStartupIntent = new Intent(this, CBApplicationSchemaActivity.class);
                defaultStartupIntent.setData(redirectUrl);

                mCompletionIntent = new Intent(this, CBFeedActivity.class);
                mCompletionIntent.putExtra("FORWARD_ACTIVITY_INTENT", defaultStartupIntent);
            }
        }

        activate();
    }

    private void activate() {
        CBApiManager apiManager = CBApiManager.getInstance();
        // Reached only after authentication reported success; this step reads the user details
        // from the current session.
        UserDetails userDetails = apiManager.getUserSession().getUserDetails();

        // Non-free accounts, and free accounts flagged to show the domain confirmation email
        // screen, skip activation.
        boolean skipActivationScreen = true;

        // free accounts only skip activation for certain pending deep links
        if (userDetails.getAccountType() == AccountType.FREE && !userDetails.isShowCheckDomainConfirmationEmailScreen()) {
            String pendingDeepLink = mDeepLinkManager.getPendingDeepLink();
            String pendingHost = StringUtil.length(pendingDeepLink) > 0 ? Uri.parse(pendingDeepLink).getHost() : null;

            // A free account skips activation only when the pending link's host is SET_AFFILIATE,
            // PROMOTE_AFFILIATE or UNLOCK_CODE. With no pending link, pendingHost is null and the
            // activation fragment is shown.
            skipActivationScreen = (pendingHost != null) && (SafeComparator.STRING.compare(pendingHost, CBDeepLink.Host.SET_AFFILIATE.name) == 0 ||
                    SafeComparator.STRING.compare(pendingHost, CBDeepLink.Host.PROMOTE_AFFILIATE.name) == 0 ||
                    SafeComparator.STRING.compare(pendingHost, CBDeepLink.Host.UNLOCK_CODE.name) == 0);
        }

        if (skipActivationScreen) {
            onActivationFinished();
        }
        else {
            CBOnboardingActivationFragment activationFragment = new CBOnboardingActivationFragment();
            activationFragment.setListener(mOnboardingActivationFragmentListener);

            setActiveFragment(activationFragment);
        }
    }

    private void onActivationFinished() {
        setActiveFragment(null);
        onOnboardingComplete();
    }

    private void onOnboardingComplete() {
        CBPreferencesManager preferencesManager = CBPreferencesManager.getInstance();

        // The flag is set on every path that reaches completion, before the next activity starts.
        preferencesManager.setOnboardingComplete(true);

        if (mCompletionIntent != null) {
            startActivity(mCompletionIntent);
        }
        else {
            // Fallback when no step supplied a completion intent: a plain feed intent without
            // flags.
            Intent intent = new Intent(this, CBFeedActivity.class);
            startActivity(intent);
        }

        // Finishing removes onboarding from the back stack, so Back does not return to it.
        finish();
    }
}
