/*
 * Shows three punchcard lists (active, filled and all) under a row of checkable tab buttons and
 * keeps them in step. onCreateView creates the lists, adds them hidden in one transaction and
 * wires each button to a handler that shows or hides its list and toggles its indicator icon. The
 * selected tab comes from setPunchcardsTab when a caller supplies one. Otherwise onResume starts a
 * loader for the default tab, and its result is posted to the main thread before it checks a
 * button, falling back to Active. A redemption or scan result reported by one list is forwarded to
 * the other two through one shared listener.
 */
package net.obriro.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetDefaultPunchcardsTab;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.PunchcardsTab;

public final class CBPunchcardsFragment extends CBBaseFragment {

    /**
     * Also tells setPunchcardsTab whether the view exists: it stays null until onCreateView
     * assigns it.
     */
    private ViewGroup mTabButtonsContainer;

    private CompoundButton mTabButtonActive;
    private ImageView mTabIndicatorActive;
    private CompoundButton mTabButtonFilled;
    private ImageView mTabIndicatorFilled;
    private CompoundButton mTabButtonAll;
    private ImageView mTabIndicatorAll;

    private CBActivePunchcardsListFragment mActivePunchcardsListFragment;
    private CBFilledPunchcardsListFragment mFilledPunchcardsListFragment;
    private CBAllPunchcardsListFragment mAllPunchcardsListFragment;

    private FragmentManager mFragmentManager;

    /**
     * Tab passed to setPunchcardsTab before the view existed; null means none was given, which
     * lets onResume load the default.
     */
    private PunchcardsTab mDefaultPunchcardsTab;
    /**
     * Set by any checked change of a tab button, including ones that setPunchcardsTab or the
     * failure fallback cause. Once set, a loaded default is dropped and onResume does not load
     * again.
     */
    private boolean mPunchcardsTabChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lists are added, shown and hidden through this manager, the one this fragment itself
        // belongs to.
        mFragmentManager = getFragmentManager();
        // Reset on every create, so a new instance asks for the default tab again. A tab handed in
        // before this is kept; onCreateView checks it.
        mPunchcardsTabChanged = false;

        // Logged once per creation, so a recreated fragment logs the view again.
        CBLogger logger = CBLogger.getInstance();
        CBEvent event = new CBEvent(EventType.VIEW_MY_PUNCHCARDS);
        logger.log(event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here because the fragment framework attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_punchcards, container, /* attachToRoot */ false);

        mTabButtonsContainer = view.findViewById(R.id.container_tabs);
        ViewGroup tabIndicatorsContainer = view.findViewById(R.id.container_tab_indicators);

        mTabButtonActive = mTabButtonsContainer.findViewById(R.id.button_tab_active);
        mTabIndicatorActive = tabIndicatorsContainer.findViewById(R.id.icon_tab_indicator_active);
        mTabButtonFilled = mTabButtonsContainer.findViewById(R.id.button_tab_filled);
        mTabIndicatorFilled = tabIndicatorsContainer.findViewById(R.id.icon_tab_indicator_filled);
        mTabButtonAll = mTabButtonsContainer.findViewById(R.id.button_tab_all);
        mTabIndicatorAll = tabIndicatorsContainer.findViewById(R.id.icon_tab_indicator_all);

        mActivePunchcardsListFragment = new CBActivePunchcardsListFragment();
        mFilledPunchcardsListFragment = new CBFilledPunchcardsListFragment();
        mAllPunchcardsListFragment = new CBAllPunchcardsListFragment();

        // One listener is shared by all three lists. Each flag guards against re-entry: if a list,
        // while being told about a change, reports it back, the nested call finds the flag set and
        // returns, so the broadcast cannot loop.
        CBBasePunchcardsListFragment.Listener fragmentListener = new CBBasePunchcardsListFragment.Listener() {

            boolean mIsHandlingPunchcardRedemption;
            boolean mIsHandlingPunchcardScanComplete;

            @Override
            public void onPunchcardRedeemed(CBBasePunchcardsListFragment fragment, CBRedemption redemption) {
                if (!mIsHandlingPunchcardRedemption) {
                    mIsHandlingPunchcardRedemption = true;

                    // The list that reported the change is skipped. For example, a redemption from
                    // the filled list reaches only the active and all lists.
                    if (fragment != mActivePunchcardsListFragment) {
                        mActivePunchcardsListFragment.onPunchcardRedeemed(redemption);
                    }
                    if (fragment != mFilledPunchcardsListFragment) {
                        mFilledPunchcardsListFragment.onPunchcardRedeemed(redemption);
                    }
                    if (fragment != mAllPunchcardsListFragment) {
                        mAllPunchcardsListFragment.onPunchcardRedeemed(redemption);
                    }

                    mIsHandlingPunchcardRedemption = false;
                }
            }

            @Override
            public void onPunchcardScanComplete(CBBasePunchcardsListFragment fragment, CBPunchcard[] punchcards) {
                if (!mIsHandlingPunchcardScanComplete) {
                    mIsHandlingPunchcardScanComplete = true;

                    if (fragment != mActivePunchcardsListFragment) {
                        mActivePunchcardsListFragment.onPunchcardScanComplete(punchcards);
                    }
                    if (fragment != mFilledPunchcardsListFragment) {
                        mFilledPunchcardsListFragment.onPunchcardScanComplete(punchcards);
                    }
                    if (fragment != mAllPunchcardsListFragment) {
                        mAllPunchcardsListFragment.onPunchcardScanComplete(punchcards);
                    }

                    mIsHandlingPunchcardScanComplete = false;
                }
            }
        };
        mActivePunchcardsListFragment.setListener(fragmentListener);
        mFilledPunchcardsListFragment.setListener(fragmentListener);
        mAllPunchcardsListFragment.setListener(fragmentListener);

        // All three lists are added and hidden in one transaction, so nothing shows until a tab is
        // checked. Switching tabs then only toggles visibility, and each list keeps its own state.
        // The first is added with replace, which removes the lists that an earlier view of this
        // fragment (or the restored screen) left in the container. commit() is asynchronous.
        mFragmentManager.beginTransaction()
                .replace(R.id.container_content, mActivePunchcardsListFragment)
                .hide(mActivePunchcardsListFragment)
                .add(R.id.container_content, mFilledPunchcardsListFragment)
                .hide(mFilledPunchcardsListFragment)
                .add(R.id.container_content, mAllPunchcardsListFragment)
                .hide(mAllPunchcardsListFragment)
                .commit();

        // One listener serves all three buttons and dispatches by view id. A button losing its
        // check also arrives here with isChecked false, and its handler hides that list.
        CompoundButton.OnCheckedChangeListener buttonCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any change counts as a chosen tab, so a default that is still loading will not
                // override it.
                mPunchcardsTabChanged = true;
                switch (buttonView.getId()) {
                    case R.id.button_tab_active:
                        onTabActiveCheckedChanged(isChecked);
                        break;
                    case R.id.button_tab_filled:
                        onTabFilledCheckedChanged(isChecked);
                        break;
                    case R.id.button_tab_all:
                        onTabAllCheckedChanged(isChecked);
                        break;
                }
            }
        };
        mTabButtonActive.setOnCheckedChangeListener(buttonCheckedListener);
        mTabButtonFilled.setOnCheckedChangeListener(buttonCheckedListener);
        mTabButtonAll.setOnCheckedChangeListener(buttonCheckedListener);

        // A tab handed in before the view existed is checked now.
        setPunchcardsTab(mDefaultPunchcardsTab);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only when no tab was handed in and none has been checked yet. Returning to a
        // screen where a tab is already chosen starts no new load.
        if ((mDefaultPunchcardsTab == null) && !mPunchcardsTabChanged) {
            loadDefaultPunchcardsTab();
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Only the default-tab loader is built here; any other id is passed to the base class.
        if (id == CBGetDefaultPunchcardsTab.LOADER_ID) {
            return new CBGetDefaultPunchcardsTab(getActivity());
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader loader, final Object data) {
        final int id = loader.getId();
        // The loader is destroyed after every result. Because initLoader would reuse an existing
        // loader and redeliver its old data, this makes the next initLoader start a fresh request.
        getLoaderManager().destroyLoader(id);
        if (id == CBGetDefaultPunchcardsTab.LOADER_ID) {
                // Handling is posted to the main handler because checking a tab commits a fragment
                // transaction, which the framework does not allow from inside onLoadFinished.
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The unchecked cast relies on the loader with this id producing a
                        // CBApiLoadResult of PunchcardsTab.
                        onLoadDefaultPunchcardsTabFinished((CBApiLoadResult<PunchcardsTab>) data);
                    }
                });
        } else {
                super.onLoadFinished(loader, data);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Destroyed here too, so a later initLoader with the same id builds a new loader.
        getLoaderManager().destroyLoader(loader.getId());
        super.onLoaderReset(loader);
    }

    private void loadDefaultPunchcardsTab() {
        // The class hash code is the progress key, and the same key hides it in
        // onLoadDefaultPunchcardsTabFinished.
        showIndeterminateProgress(CBGetDefaultPunchcardsTab.class.hashCode());
        // Callbacks come back to this fragment's onCreateLoader and onLoadFinished.
        getLoaderManager().initLoader(CBGetDefaultPunchcardsTab.LOADER_ID, null, this);
    }

    private void onLoadDefaultPunchcardsTabFinished(CBApiLoadResult<PunchcardsTab> result) {
        hideIndeterminateProgress(CBGetDefaultPunchcardsTab.class.hashCode());
        // Progress is hidden even when the result is dropped. A tab the user picked during the
        // load is never overridden. A result that arrives after the screen was left or its state
        // saved is dropped too, as checking a tab commits a transaction; onResume asks again.
        if (!mPunchcardsTabChanged && isAdded() && !isStateSaved()) {
            HttpResponse<PunchcardsTab> response = result.getResult();
            // A null response or any code other than 200 falls back to the Active tab. A 200 whose
            // object is null reaches setPunchcardsTab as null, which checks nothing.
            if ((response != null) && (response.getCode() == 200)) {
                onDefaultPunchcardsTabLoaded(response.getObject());
            } else {
                mTabButtonActive.setChecked(true);
            }
        }
    }

    private void onDefaultPunchcardsTabLoaded(PunchcardsTab punchcardsTab) {
        setPunchcardsTab(punchcardsTab);
    }

    /**
     * Before the view exists, this only stores the tab, which onCreateView checks. Afterwards it
     * checks the matching button, which fires the checked listener and its show transaction. Null
     * leaves the selection as it is.
     */
    public void setPunchcardsTab(PunchcardsTab punchcardsTab) {
        // Before the view exists, a null tab overwrites any tab stored earlier.
        if (mTabButtonsContainer == null) {
            mDefaultPunchcardsTab = punchcardsTab;
        } else {
            if (punchcardsTab != null) {
                // A tab value other than the three handled here checks no button.
                switch (punchcardsTab) {
                    case ACTIVE:
                        // CompoundButton notifies its listener only when the state actually
                        // changes, so checking an already checked button commits no transaction.
                        mTabButtonActive.setChecked(true);
                        break;
                    case FILLED:
                        mTabButtonFilled.setChecked(true);
                        break;
                    case ALL:
                        mTabButtonAll.setChecked(true);
                        break;
                }
            }
        }
    }

    /**
     * Each change builds and commits its own transaction. When one tab replaces another, one
     * transaction hides the old list and another shows the new one.
     */
    private void onTabActiveCheckedChanged(boolean isChecked) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (isChecked) {
            // INVISIBLE rather than GONE keeps the indicator's space, so the indicator row does
            // not shift when tabs change.
            mTabIndicatorActive.setVisibility(View.VISIBLE);
            if (mActivePunchcardsListFragment != null) {
                transaction.show(mActivePunchcardsListFragment);
            }
        } else {
            mTabIndicatorActive.setVisibility(View.INVISIBLE);
            if (mActivePunchcardsListFragment != null) {
                transaction.hide(mActivePunchcardsListFragment);
            }
        }
        transaction.commit();
    }

    /**
     * Same as the active-tab handler, applied to the filled list and its indicator.
     */
    private void onTabFilledCheckedChanged(boolean isChecked) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (isChecked) {
            mTabIndicatorFilled.setVisibility(View.VISIBLE);
            if (mFilledPunchcardsListFragment != null) {
                transaction.show(mFilledPunchcardsListFragment);
            }
        } else {
            mTabIndicatorFilled.setVisibility(View.INVISIBLE);
            if (mFilledPunchcardsListFragment != null) {
                transaction.hide(mFilledPunchcardsListFragment);
            }
        }
        transaction.commit();
    }

    /**
     * Same as the active-tab handler, applied to the all list and its indicator.
     */
    private void onTabAllCheckedChanged(boolean isChecked) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (isChecked) {
            mTabIndicatorAll.setVisibility(View.VISIBLE);
            if (mAllPunchcardsListFragment != null) {
                transaction.show(mAllPunchcardsListFragment);
            }
        } else {
            mTabIndicatorAll.setVisibility(View.INVISIBLE);
            if (mAllPunchcardsListFragment != null) {
                transaction.hide(mAllPunchcardsListFragment);
            }
        }
        transaction.commit();
    }
}
