/*
 * Shows a one-off celebration for a celebration object passed in the intent, then closes itself.
 * On first launch onCreate picks a fragment that matches the celebration's concrete type and adds
 * it under a tag. On recreation it reads the celebration back from the saved bundle and finds the
 * fragment by that tag. After creation the fragment is asked to celebrate with the stored
 * celebration, and its completion callback finishes the activity.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import net.obriro.android.R;
import net.obriro.android.api.model.CBCelebration;
import net.obriro.android.api.model.CBCouponUnlockCelebration;
import net.obriro.android.fragment.CBBaseCelebrationFragment;
import net.obriro.android.fragment.CBCouponUnlockCelebrationFragment;

public final class CBCelebrationActivity extends CBBaseAuthenticatedActivity {
    
    /**
     * Intent extra key for the celebration, reused as the key for saved instance state.
     */
    public static final String EXTRA_CELEBRATION = "CELEBRATION";
    
    /**
     * Lets the fragment added on first launch be found again after the activity is recreated.
     */
    private static final String CELEBRATION_FRAGMENT_TAG = "CELEBRATION_FRAGMENT";
    
    private CBCelebration mCelebration = null;
    
    private CBBaseCelebrationFragment mCelebrationFragment = null; 
    
    @Override
    protected final boolean handlesPopupScreens() {
        // this screen does not handle popup screens
        return false;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Intent intent = getIntent();
        setContentView(R.layout.activity_celebration);
        setTitleVisibility(View.GONE);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        
        // Adding only on first launch keeps a recreated activity from stacking a second copy on
        // top of the fragment the fragment manager restored.
        if(savedInstanceState==null) {
            mCelebration = intent.getParcelableExtra(EXTRA_CELEBRATION);
            if(mCelebration!=null) {
                // Only coupon-unlock celebrations map to a fragment, so any other subtype leaves
                // the fragment null and the screen finishes below.
                if(mCelebration instanceof CBCouponUnlockCelebration) {
                    mCelebrationFragment = new CBCouponUnlockCelebrationFragment();
                }
                if(mCelebrationFragment!=null) {
                    fragmentManager
                            .beginTransaction()
                            .add(R.id.activity_celebration, mCelebrationFragment, CELEBRATION_FRAGMENT_TAG)
                            .commit();
                }
            }
        }
        else {
            mCelebration = savedInstanceState.getParcelable(EXTRA_CELEBRATION);
            mCelebrationFragment = (CBBaseCelebrationFragment)fragmentManager.findFragmentByTag(CELEBRATION_FRAGMENT_TAG);
        }
        
        // Reached when the extra is missing, the celebration type is unsupported, or no fragment
        // carries the tag after recreation.
        if(mCelebrationFragment==null) {
            Log.w(
                    LOG_TAG, 
                    String.format(
                            "No celebration fragment. Finishing.", 
                            EXTRA_CELEBRATION));
            finish();
            return;
        }
        
        // The listener is set on both create paths, so a recreated activity still finishes when
        // the restored fragment completes.
        mCelebrationFragment.setListener(new CBBaseCelebrationFragment.Listener() {
            @Override
            public void onCelebrationComplete() {
                CBCelebrationActivity.this.onCelebrationComplete();
            }
        });
    }
    
    @Override
    protected final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        // start the celebration after a short delay
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CBCelebrationActivity.this.mCelebrationFragment.celebrate(
                        CBCelebrationActivity.this.mCelebration);        
            }
        }, 500);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the celebration so that a recreated activity can hand it to the restored fragment
        // in onPostCreate.
        outState.putParcelable(EXTRA_CELEBRATION, mCelebration);
    }
    
    private void onCelebrationComplete() {
        finish();
    }
}
