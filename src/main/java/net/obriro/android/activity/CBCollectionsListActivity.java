/*
 * Lists collections in a fragment declared in the layout and returns the user's pick to the
 * caller. The fragment is configured from intent extras for collection type, mode and location
 * filter, and the title and selected menu option also come from the intent. A single collection or
 * a list of collections can come back from the fragment; either is returned under EXTRA_SELECTION
 * with RESULT_OK before the screen finishes. Leaving without a pick returns RESULT_CANCELED.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import net.obriro.android.R;
import net.obriro.android.api.model.CBCollection;
import net.obriro.android.fragment.CBCollectionsListFragment;
import net.obriro.android.util.StringUtil;

public final class CBCollectionsListActivity extends CBBaseMenuActivity {
    
    /**
     * Used when the intent lacks the type or mode extra; the fragment decides what 0 means.
     */
    private final static int DEFAULT_COLLECTION_TYPE = 0;
    private final static int DEFAULT_MODE = 0;
    public static final String EXTRA_TITLE = "TITLE";
    public static final String EXTRA_COLLECTION_TYPE = "COLLECTION_TYPE";
    public static final String EXTRA_MODE = "MODE";
    public static final String EXTRA_LOCATION_ID_FILTER = "LOCATION_ID_FILTER";
    public static final String EXTRA_SELECTED_MENU_OPTION = "SELECTED_MENU_OPTION";
    
    /**
     * Result key for the pick, holding either one collection or a list of them.
     */
    public static final String EXTRA_SELECTION = "SELECTION";

    private CBCollectionsListFragment mCollectionsListFragment;
    
    private MenuOption mSelectedMenuOption;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Intent intent = getIntent();
        
        // selected menu option
        mSelectedMenuOption = (MenuOption)intent.getSerializableExtra(EXTRA_SELECTED_MENU_OPTION);
        
        // get the title
        final String title = intent.getStringExtra(EXTRA_TITLE);
        
        // get the type of collections to show
        final int collectionType = intent.getIntExtra(EXTRA_COLLECTION_TYPE, DEFAULT_COLLECTION_TYPE);
        
        // get the mode
        final int mode = intent.getIntExtra(EXTRA_MODE, DEFAULT_MODE);

        // get any location id filter
        final String locationIdFilter = intent.getStringExtra(EXTRA_LOCATION_ID_FILTER);
        
        setContentView(R.layout.activity_list_collections);
        // A title of length zero falls back to the default collections string.
        setTitle(StringUtil.length(title) > 0 ? title : getString(R.string.KCollections));
        
        mCollectionsListFragment = (CBCollectionsListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_list_collections);
        
        mCollectionsListFragment.setCollectionType(collectionType);
        mCollectionsListFragment.setMode(mode);
        mCollectionsListFragment.setLocationIdFilter(locationIdFilter);
        mCollectionsListFragment.setListener(new CBCollectionsListFragment.Listener() {
            @Override
            public void onSelection(CBCollection selection) {
                CBCollectionsListActivity.this.onSelection(selection);
            }

            @Override
            public void onSelection(ArrayList<CBCollection> selection) {
                CBCollectionsListActivity.this.onSelection(selection);
            }
        });
        
        
        // The caller sees a cancel unless a selection callback replaces this result.
        setResult(RESULT_CANCELED);
    }
    
    @Override
    protected final MenuOption getSelectedMenuOption() {
        return mSelectedMenuOption;
    }

    /**
     * Returns one picked collection as a Parcelable extra and closes the screen.
     */
    private void onSelection(CBCollection selection) {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTION, selection);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    /**
     * Uses the same key as the single pick, so the caller must read it with the list accessor when
     * this variant fires.
     */
    private void onSelection(ArrayList<CBCollection> selection) {
        final Intent intent = new Intent();
        intent.putParcelableArrayListExtra(EXTRA_SELECTION, selection);
        setResult(RESULT_OK, intent);
        finish();
    }
}
