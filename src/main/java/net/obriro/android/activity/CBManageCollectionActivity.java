/*
 * Hosts CBManageCollectionFragment to create or edit a collection: a CBCollection in the launching
 * intent or saved state selects edit mode, and its absence selects new mode. The fragment's create
 * and update callbacks both lead to onCollectionSaved, and delete leads to onCollectionDeleted.
 * Each puts the collection into a RESULT_OK intent and finishes, so leaving without either
 * callback keeps RESULT_CANCELED. After a save that produced scheduled work, a one-time context
 * help hint may be shown first, with finish passed to it as a callback.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import net.obriro.android.CBContextHelpManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.api.model.CBCollection;
import net.obriro.android.fragment.CBContextHelpFragment;
import net.obriro.android.fragment.CBManageCollectionFragment;
import net.obriro.android.worker.CBScheduledWork;

/**
 * CBManageCollectionActivity provides the UI for creating and editing a Collection.
 * 
 */
public final class CBManageCollectionActivity extends CBBaseMenuActivity
{
    /** The extra key used to pass the {@link CBCollection} to display in edit mode. If not present, new mode is assumed. */
    public static final String EXTRA_COLLECTION = "COLLECTION";
    
    /** The extra key used to indicate the supplied collection was deleted during result processing. */
    public static final String EXTRA_DELETED = "DELETED";
    
    /**
     * Null means new mode; saved in onSaveInstanceState so the mode and title survive recreation,
     * and not replaced by the collection returned from a save.
     */
    private CBCollection mCollection;
    private CBManageCollectionFragment mManageCollectionFragment;
    
    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Extract extras from the Intent or saved instance state.
        if (savedInstanceState == null)
        {
            final Intent intent = getIntent();
            mCollection = intent.getParcelableExtra(EXTRA_COLLECTION);
        }
        else
        {
            mCollection = savedInstanceState.getParcelable(EXTRA_COLLECTION);
        }
        
        // The same null check that sets the mode also picks the title: edit when a collection was
        // passed, new otherwise.
        setTitle(getString(mCollection != null ? R.string.KEditCollection : R.string.KNewCollection));
        setContentView(R.layout.activity_manage_collection);
        
        // The fragment receives the collection before its listener is set, and both happen after
        // setContentView has created it.
        mManageCollectionFragment = (CBManageCollectionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_manage_collection);
        mManageCollectionFragment.setCollection(mCollection);
        mManageCollectionFragment.setListener(new CBManageCollectionFragment.Listener()
        {
            @Override
            public void onCollectionCreated(CBCollection collection, CBScheduledWork work)
            {
                CBManageCollectionActivity.this.onCollectionCreated(collection, work);
            }

            @Override
            public void onCollectionUpdated(CBCollection collection, CBScheduledWork work)
            {
                CBManageCollectionActivity.this.onCollectionUpdated(collection, work);
            }

            @Override
            public void onCollectionDeleted(CBCollection collection)
            {
                CBManageCollectionActivity.this.onCollectionDeleted(collection);
            }
        });
        
        // The default result, replaced only by the save or delete paths.
        setResult(RESULT_CANCELED);
    }
    
    @Override
    protected final void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        outState.putParcelable(EXTRA_COLLECTION, mCollection);
    }
    
    private void onCollectionCreated(CBCollection collection, CBScheduledWork work)
    {
        onCollectionSaved(collection, work);
    }
    
    private void onCollectionUpdated(CBCollection collection, CBScheduledWork work)
    {
        onCollectionSaved(collection, work);
    }
    
    /**
     * The first-reminder hint is shown only when the save created scheduled work, the menu is
     * visible and the hint has not been acknowledged; otherwise, or once the hint's callback runs,
     * the activity finishes with the result already set.
     */
    private void onCollectionSaved(CBCollection collection, CBScheduledWork work)
    {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_COLLECTION, collection);
        setResult(RESULT_OK, intent);
        
        if (work != null && isMenuVisible() && !CBContextHelpManager.getInstance().isAcknowledged(CBContextHelpManager.HINT_FIRST_REMINDER_SET.id))
        {
            // The highlight targets the MORE menu option's view, which needs the menu visible,
            // hence the isMenuVisible check. The bubble is offset upward by the negative
            // KSpacingXSmall size.
            showContextHelp(CBContextHelpManager.HINT_FIRST_REMINDER_SET, new CBContextHelpFragment.DisplayParameters.Builder()
                    .setHighlightView(findViewById(MenuOption.MORE.id), 4)
                    .setHighlightRelativeAnchorPoint(0.5f, 0f)
                    .setBubbleRoundedCorners(true, true, true, false)
                    .setBubbleArrowGravity(Gravity.NO_GRAVITY)
                    .setBubbleRelativeAnchorPoint(1f, 1f)
                    .setBubbleAnchorOffset(0f, (-1f * getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall)))
                    .setBubbleIconResId(CBContextHelpManager.HINT_FIRST_REMINDER_SET.iconResId)
                        .setBubbleMessage(CBLocalizationManager.getInstance().getString(CBContextHelpManager.HINT_FIRST_REMINDER_SET.localizationKey)),

                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finish();
                        }
                    });
        }
        else
        {
            finish();
        }
    }
    
    /**
     * EXTRA_DELETED is sent with the collection so the caller can tell a deletion from a save,
     * since both return RESULT_OK.
     */
    private void onCollectionDeleted(CBCollection collection)
    {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_DELETED, true);
        intent.putExtra(EXTRA_COLLECTION, collection);
        setResult(RESULT_OK, intent);
        finish();
    }
}
