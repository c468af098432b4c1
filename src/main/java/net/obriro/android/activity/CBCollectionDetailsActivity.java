/*
 * Shows one collection in a details fragment declared in the layout and reports changes to its
 * caller through the activity result. On first launch the fragment gets the collection and any
 * fetch params from the intent. Its update callback sets RESULT_OK with the updated collection,
 * and a load failure finishes the screen. The title-bar edit button opens the manage screen for a
 * result. That reply either replaces the shown collection or, when flagged as deleted, returns a
 * deleted result and finishes. A deletion event for the same user collection returns the same
 * deleted result.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.calrebex.android.event.Event;
import com.calrebex.android.util.SafeComparator;

import java.util.Arrays;
import java.util.List;

import net.obriro.android.R;
import net.obriro.android.api.model.CBCollection;
import net.obriro.android.api.params.CBGetCollectionParams;
import net.obriro.android.event.CBUserCollectionDeletedEvent;
import net.obriro.android.fragment.CBCollectionDetailsFragment;
import net.obriro.sdk.model.UserCollection;

public final class CBCollectionDetailsActivity extends CBBaseMenuActivity {
    
    /**
     * Taken by pre-incrementing REQUEST_CODE_GENERATOR when the class is initialized; it matches
     * edit-screen replies in onActivityResult.
     */
    private static final int REQUEST_CODE_EDIT_COLLECTION = ++REQUEST_CODE_GENERATOR;
    
    /**
     * Event types reported to the base class through getHandledEvents so that handleEvent receives
     * them.
     */
    private static final Class<? extends Event>[] EVENTS = new Class[] {
            CBUserCollectionDeletedEvent.class
    };
    
    public static final String EXTRA_COLLECTION = "COLLECTION";
    public static final String EXTRA_GET_COLLECTION_PARAMS = "GET_COLLECTION_PARAMS";
    /**
     * Result flag set to true when the collection was deleted; the collection itself travels under
     * EXTRA_COLLECTION.
     */
    public static final String EXTRA_DELETED = "DELETED";
    
    private ImageButton mEditTitleButton;
    
    private CBCollectionDetailsFragment mCollectionDetailsFragment;
    
    /**
     * Kept in a field and attached to the fragment on every create, so callbacks reach the current
     * activity.
     */
    private final CBCollectionDetailsFragment.Listener mCollectionDetailsFragmentListener = new CBCollectionDetailsFragment.Listener() {
        @Override
        public void onCollectionLoadFailed() {
            CBCollectionDetailsActivity.this.onCollectionLoadFailed();
        }
        
        public void onCollectionUpdated(CBCollection collection) {
            CBCollectionDetailsActivity.this.onCollectionUpdated(collection);
        }
    };
    
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if(v.getId() == R.id.button_edit) {
                onEditButtonPressed();
            }
        }
    };
    
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        setTitle(getString(R.string.KCollection));
        setContentView(R.layout.activity_collection_details);
        mEditTitleButton = (ImageButton)getLayoutInflater().inflate(R.layout.view_title_bar_icon_button, null);
        mEditTitleButton.setImageResource(R.drawable.icon_title_bar_edit);
        mEditTitleButton.setId(R.id.button_edit);
        mEditTitleButton.setOnClickListener(mClickListener);
        mEditTitleButton.setContentDescription(getString(R.string.AEditCollection));
        addTitleViewRight(mEditTitleButton, false);
        // The fragment is declared in the layout, so it exists once setContentView has run.
        mCollectionDetailsFragment = (CBCollectionDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_collection_details);
        
        mCollectionDetailsFragment.setListener(mCollectionDetailsFragmentListener);
        
        // The collection and params are handed to the fragment only on first launch, not again on
        // recreation.
        if(savedInstanceState == null) {
            // get the collection if passed in the intent
            CBCollection collection = intent.getParcelableExtra(EXTRA_COLLECTION);
            
            // fetch params if passed in intent
            CBGetCollectionParams params = intent.getParcelableExtra(EXTRA_GET_COLLECTION_PARAMS);
            
            // set the collection params and collection
            mCollectionDetailsFragment.setCollection(collection, params);
        }
        
        // default result is canceled with no data
        setResult(RESULT_CANCELED, null);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_EDIT_COLLECTION) {
            // A cancelled edit or an empty reply leaves the shown collection unchanged.
            if(resultCode == RESULT_OK && data != null) {
                // the edited collection is returned in the result
                final CBCollection collection = data.getParcelableExtra(EXTRA_COLLECTION);
                if(collection != null) {
                    final boolean deleted = (data != null ? data.getBooleanExtra(EXTRA_DELETED, false) : false);
                    if(deleted) {
                        onCollectionDeleted(collection);
                    }
                    else {
                        // Only the returned collection is passed; the fetch params are null here.
                        mCollectionDetailsFragment.setCollection(collection, null);
                    }
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected final List<Class<? extends Event>> getHandledEvents() {
        return Arrays.asList(EVENTS);
    }

    @Override
    protected final void handleEvent(Event event) {
       if(event instanceof CBUserCollectionDeletedEvent) {
           onUserCollectionDeletedEvent((CBUserCollectionDeletedEvent)event);
       }
       else {
           super.handleEvent(event);
       }
    }
    
    private final void onUserCollectionDeletedEvent(CBUserCollectionDeletedEvent event) {
        final CBCollection collection = mCollectionDetailsFragment.getCollection();
        if(collection instanceof UserCollection) {
            // Only user collections carry an ID to compare, and the comparator tolerates a null on
            // either side.
            if(SafeComparator.STRING.compare(event.collectionId, ((UserCollection)collection).getUserCollectionId()) == 0) {
                onCollectionDeleted(collection);
            }
        }
    }

    private final void onEditButtonPressed() {
        final Intent intent = new Intent(this, CBManageCollectionActivity.class);
        intent.putExtra(EXTRA_COLLECTION, mCollectionDetailsFragment.getCollection());
        startActivityForResult(intent, REQUEST_CODE_EDIT_COLLECTION);
    }

    private final void onCollectionLoadFailed() {
        finish();
    }
    
    /**
     * The result is replaced on each update without finishing, so the caller receives the latest
     * collection when the user leaves.
     */
    private final void onCollectionUpdated(CBCollection collection) {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_COLLECTION, collection);
        setResult(RESULT_OK, intent);
    }
    
    /**
     * Shared by a delete from the edit screen and by the deletion event; either way the caller
     * gets RESULT_OK with the deleted flag and the collection.
     */
    private final void onCollectionDeleted(CBCollection collection) {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_DELETED, true);
        intent.putExtra(EXTRA_COLLECTION, collection);
        setResult(RESULT_OK, intent);
        finish();
    }
}
