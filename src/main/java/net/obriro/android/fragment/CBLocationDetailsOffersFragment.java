/*
 * Hosts a location's coupons and punchcards as child fragments beneath a two-button tab bar, and
 * passes their redemption and punchcard-scan callbacks on to one Listener. setLocation marks that
 * a tab must be picked and hands the location to any existing children. setup then sizes the tabs
 * from the location's counts, adds, shows, hides or removes the children in one transaction, and
 * checks the requested or first available tab. Checking either button fires the shared check
 * listener, which unchecks the other button, shows the matching child and hides the other one.
 */
package net.obriro.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

import net.obriro.android.R;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.Punchcard;

public final class CBLocationDetailsOffersFragment extends CBLocationDetailsBaseFragment
{
    /**
     * Receives callbacks forwarded from the child fragments; they are delivered only while a
     * listener is set.
     */
    public interface Listener
    {
        void onRedemption(CBRedemption redemption);
        void onPunchcardScanComplete(CBPunchcard[] linkedPunchcards);
    }

    /**
     * Integer.MIN_VALUE, the marker for no requested default tab; setup compares against it and
     * resets to it after applying a default.
     */
    public static final int TAB_ID_NONE = 0x80000000;
    /**
     * Tab ids are the tab buttons' view ids, so setup can look up the requested default tab
     * directly in the tab bar.
     */
    public static final int TAB_ID_COUPONS = R.id.checkbox_coupons;
    public static final int TAB_ID_PUNCHCARDS = R.id.checkbox_punchcards;

    private View mTabBarView;
    private CompoundButton mCouponsTabButton;
    private CompoundButton mPunchcardsTabButton;

    private FragmentManager mFragmentManager;

    private CBNonListLocationCouponsFragment mCouponsFragment = null;
    private CBLocationPunchcardsFragment mPunchcardsFragment = null;

    private int mDefaultTabId = TAB_ID_NONE;
    /**
     * True from setLocation until the next check change; while it is true, setup chooses which tab
     * to check.
     */
    private boolean mTabSetupRequired = false;

    private Listener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Children live in the child fragment manager, so they follow this fragment's lifecycle
        // and can be found again by tag after recreation.
        mFragmentManager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_location_details_offers, parent, false);

        mTabBarView = view.findViewById(R.id.view_location_details_offers_tab_bar);

        mCouponsTabButton = (CompoundButton) mTabBarView.findViewById(R.id.checkbox_coupons);
        mPunchcardsTabButton = (CompoundButton) mTabBarView.findViewById(R.id.checkbox_punchcards);

        mCouponsTabButton.setOnCheckedChangeListener(mCheckedChangeListener);
        mPunchcardsTabButton.setOnCheckedChangeListener(mCheckedChangeListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        CBLocation location = getLocation();

        // Children kept from before the view was rebuilt are given the current location again.
        if (mCouponsFragment != null)
        {
            mCouponsFragment.setLocation(location);
        }
        if (mPunchcardsFragment != null)
        {
            mPunchcardsFragment.setLocation(location);
        }
    }

    public final void setDefaultTabId(int defaultTabId)
    {
        mDefaultTabId = defaultTabId;
    }

    @Override
    public void setLocation(CBLocation location)
    {
        // Raised before the base call so the flag is already set whenever setup next runs.
        mTabSetupRequired = true;

        super.setLocation(location);

        if (mCouponsFragment != null)
        {
            mCouponsFragment.setLocation(location);
        }
        if (mPunchcardsFragment != null)
        {
            mPunchcardsFragment.setLocation(location);
        }
    }

    @Override
    protected final void setup()
    {
        int couponsCount = 0;
        int punchcardsCount = 0;

        CBLocation location = getLocation();

        // The location's coupon array wins; without it the bare count is used. Example: a null
        // array with a count of 3 labels the button with the coupons string followed by "(3)".
        Coupon[] coupons = location != null ? location.getCoupons() : null;
        if (coupons != null)
        {
            couponsCount = coupons.length;
        }
        else if (location != null)
        {
            couponsCount = location.getCouponsCount();
        }

        Punchcard[] punchcards = location != null ? location.getPunchcards() : null;
        if (punchcards != null)
        {
            punchcardsCount = punchcards.length;
        }
        else if (location != null)
        {
            punchcardsCount = location.getPunchcardsCount();
        }

        if (couponsCount > 0)
        {
            mCouponsTabButton.setVisibility(View.VISIBLE);
            mCouponsTabButton.setText(String.format(Locale.US, "%1$s (%2$d)", getString(R.string.KCoupons), couponsCount));
        }
        else
        {
            mCouponsTabButton.setVisibility(View.GONE);
        }

        if (punchcardsCount > 0)
        {
            mPunchcardsTabButton.setVisibility(View.VISIBLE);
            mPunchcardsTabButton.setText(String.format(Locale.US, "%1$s (%2$d)", getString(R.string.KPunchcards), punchcardsCount));
        }
        else
        {
            mPunchcardsTabButton.setVisibility(View.GONE);
        }

        // The bar appears only when both kinds exist; with one kind the bar is hidden, yet that
        // kind's button stays VISIBLE and still drives its child below.
        mTabBarView.setVisibility(((couponsCount > 0) && (punchcardsCount > 0)) ? View.VISIBLE : View.GONE);

        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        // Button visibility, set just above, decides whether the coupons child must exist.
        if (mCouponsTabButton.getVisibility() == View.VISIBLE)
        {
            if (mCouponsFragment == null)
            {
                // A child restored by the fragment manager is looked up by its class-name tag
                // before a new one is added, so recreation does not stack a duplicate.
                mCouponsFragment = (CBNonListLocationCouponsFragment) mFragmentManager.findFragmentByTag(CBNonListLocationCouponsFragment.class.getSimpleName());
                if (mCouponsFragment == null)
                {
                    mCouponsFragment = new CBNonListLocationCouponsFragment();
                    transaction.add(R.id.container_offers_content, mCouponsFragment, CBNonListLocationCouponsFragment.class.getSimpleName());
                }
                // The listener is set on both found and new instances, routing redemptions to this
                // fragment's own onRedemption.
                mCouponsFragment.setListener(new CBNonListLocationCouponsFragment.Listener()
                {
                    @Override
                    public final void onRedemption(CBRedemption redemption)
                    {
                        CBLocationDetailsOffersFragment.this.onRedemption(redemption);
                    }
                });
            }

            // The child's shown state follows the button's checked state.
            if (mCouponsTabButton.isChecked())
            {
                transaction.show(mCouponsFragment);
            }
            else
            {
                transaction.hide(mCouponsFragment);
            }
        }
        else if (mCouponsFragment != null)
        {
            // When the count drops to zero the child is removed and its reference cleared, so a
            // later non-zero count adds a fresh one.
            transaction.remove(mCouponsFragment);
            mCouponsFragment = null;
        }

        if (mPunchcardsTabButton.getVisibility() == View.VISIBLE)
        {
            if (mPunchcardsFragment == null)
            {
                mPunchcardsFragment = (CBLocationPunchcardsFragment) mFragmentManager.findFragmentByTag(CBLocationPunchcardsFragment.class.getSimpleName());
                if (mPunchcardsFragment == null)
                {
                    mPunchcardsFragment = new CBLocationPunchcardsFragment();
                    transaction.add(R.id.container_offers_content, mPunchcardsFragment, CBLocationPunchcardsFragment.class.getSimpleName());
                }
                mPunchcardsFragment.setListener(new CBLocationPunchcardsFragment.Listener()
                {
                    @Override
                    public final void onRedemption(CBRedemption redemption)
                    {
                        CBLocationDetailsOffersFragment.this.onRedemption(redemption);
                    }

                    @Override
                    public final void onPunchcardScanComplete(CBPunchcard[] linkedPunchcards)
                    {
                        CBLocationDetailsOffersFragment.this.onPunchcardScanComplete(linkedPunchcards);
                    }
                });
            }

            if (mPunchcardsTabButton.isChecked())
            {
                transaction.show(mPunchcardsFragment);
            }
            else
            {
                transaction.hide(mPunchcardsFragment);
            }
        }
        else if (mPunchcardsFragment != null)
        {
            transaction.remove(mPunchcardsFragment);
            mPunchcardsFragment = null;
        }

        // An empty transaction is not committed. commitAllowingStateLoss does not throw when state
        // is already saved, though such a change can be lost on restore.
        if (!transaction.isEmpty())
        {
            transaction.commitAllowingStateLoss();
        }

        // Tabs are picked only after setLocation; once a check change has cleared the flag, later
        // setup runs leave the choice alone until the next setLocation.
        if (mTabSetupRequired)
        {
            boolean defaultTabSetup = false;

            if (mDefaultTabId != TAB_ID_NONE)
            {
                View tabView = mTabBarView.findViewById(mDefaultTabId);
                // The requested tab applies only when it is a visible button; a tab hidden for a
                // zero count falls through to the fallback.
                if ((tabView != null) && (tabView.getVisibility() == View.VISIBLE) && (tabView instanceof CompoundButton))
                {
                    // Checking the button fires the check listener, which clears mTabSetupRequired
                    // and shows the matching child; a button that is already checked fires no
                    // event.
                    defaultTabSetup = true;
                    ((CompoundButton) tabView).setChecked(true);
                    // The request is used up, so later location changes fall back to the count
                    // order.
                    mDefaultTabId = TAB_ID_NONE;
                }
            }

            if (!defaultTabSetup)
            {
                // The fallback looks at the counts, which come from the arrays or from the
                // location's bare counts.
                if (couponsCount > 0)
                {
                    // Coupons take priority, so punchcards are checked only when there are no
                    // coupons.
                    mCouponsTabButton.setChecked(true);
                }
                else if (punchcardsCount > 0)
                {
                    mPunchcardsTabButton.setChecked(true);
                }
            }
        }
    }

    private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener =
        new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Any check change, whether made by the user or by setup, ends the pending tab
                // setup.
                mTabSetupRequired = false;

                int id = buttonView.getId();
                if (id == R.id.checkbox_coupons)
                {
                    onCouponsTabCheckedChanged(isChecked);
                }
                else if (id == R.id.checkbox_punchcards)
                {
                    onPunchcardsTabCheckedChanged(isChecked);
                }
            }
        };

    private final void onCouponsTabCheckedChanged(boolean isChecked)
    {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        if (isChecked)
        {
            // The view event is logged with the location whenever the tab becomes checked,
            // including when setup checks it.
            CBLogger.getInstance().log(new CBEvent(EventType.VIEW_LOCATION_COUPONS_TAB).setLocation(getLocation()));

            // The checked button is disabled so tapping it again cannot leave no tab checked;
            // unchecking the other button runs this listener again for that button, which hides
            // its child and re-enables it.
            mCouponsTabButton.setEnabled(false);
            mPunchcardsTabButton.setChecked(false);

            if (mCouponsFragment != null)
            {
                transaction.show(mCouponsFragment);
            }
        }
        else
        {
            mCouponsTabButton.setEnabled(true);
            if (mCouponsFragment != null)
            {
                transaction.hide(mCouponsFragment);
            }
        }

        if (!transaction.isEmpty())
        {
            // Plain commit, unlike the one in setup, throws if it runs after state has been saved.
            transaction.commit();
        }
    }

    private final void onPunchcardsTabCheckedChanged(boolean isChecked)
    {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        if (isChecked)
        {
            CBLogger.getInstance().log(new CBEvent(EventType.VIEW_LOCATION_PUNCHCARDS_TAB).setLocation(getLocation()));

            // Example: tapping punchcards while coupons is checked runs this branch, which
            // unchecks coupons; that nested call hides the coupons child and re-enables its button
            // before the punchcards child is shown here.
            mPunchcardsTabButton.setEnabled(false);
            mCouponsTabButton.setChecked(false);

            if (mPunchcardsFragment != null)
            {
                transaction.show(mPunchcardsFragment);
            }
        }
        else
        {
            mPunchcardsTabButton.setEnabled(true);
            if (mPunchcardsFragment != null)
            {
                transaction.hide(mPunchcardsFragment);
            }
        }

        if (!transaction.isEmpty())
        {
            transaction.commit();
        }
    }

    @Override
    protected final void onParentScrollChanged(int x, int y, int oldX, int oldY)
    {
        // Only the coupons child is told about parent scrolling, and only while it is visible.
        if (mCouponsFragment != null && mCouponsFragment.isVisible())
        {
            mCouponsFragment.onVisibleCouponViewsChanged();
        }
    }

    private final void onRedemption(CBRedemption redemption)
    {
        // Callbacks arriving with no listener set are dropped.
        if (mListener != null)
        {
            mListener.onRedemption(redemption);
        }
    }

    private final void onPunchcardScanComplete(CBPunchcard[] linkedPunchcards)
    {
        if (mListener != null)
        {
            mListener.onPunchcardScanComplete(linkedPunchcards);
        }
    }

    /**
     * Replaces any earlier listener; null stops forwarding.
     */
    public final void setListener(Listener listener)
    {
        mListener = listener;
    }
}
