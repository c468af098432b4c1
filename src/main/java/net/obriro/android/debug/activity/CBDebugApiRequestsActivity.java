/*
 * Lists stored API request records and lets the user switch API logging on or off. onCreate
 * creates an empty list, passes it to CBDatabase to load the records, and gives that same list to
 * the adapter. It also adds a list header holding two switches bound to CBDebugManager flags and a
 * clear button in the title bar. Tapping a row opens CBDebugApiRequestDetailsActivity for that
 * record, and clearing deletes the stored records and empties the in-memory list.
 */
package net.obriro.android.debug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;

import net.obriro.android.R;
import net.obriro.android.activity.CBBaseActivity;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.debug.CBDebugManager;
import net.obriro.android.debug.adapter.DebugApiRequestsDataAdapter;
import net.obriro.android.debug.data.CBDebugApiRequestData;

public final class CBDebugApiRequestsActivity extends CBBaseActivity {

    // ---------------------------------------------------------------------------------------------
    // MARK: - Private variables
    // ---------------------------------------------------------------------------------------------

    private ArrayList<CBDebugApiRequestData> mRequestsData;
    private DebugApiRequestsDataAdapter mRequestsAdapter;
    private ListView mRequestsListView;

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public final void onClick( final View v ) {
            final int vid = v.getId();
            // The clear button is the only view with this listener, so any other id is ignored.
            if ( vid == R.id.button_clear ) {
                onClearButtonPressed();
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged( final CompoundButton buttonView, final boolean isChecked ) {
            // Each switch passes its new state straight to the matching CBDebugManager setter.
            switch ( buttonView.getId() ) {
                case R.id.setting_log_api_requests:
                    onLogApiRequestsSwitchChanged( isChecked );
                    break;
                case R.id.setting_log_api_response_data:
                    onLogApiResponseDataSwitchChanged( isChecked );
                    break;
            }
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick( final AdapterView<?> adapterView, final View view, final int position, final long id ) {
            // getItemAtPosition is used instead of indexing mRequestsData because the header view
            // occupies position 0; it maps list positions through the header, so the row at
            // position 1 yields the first record.
            final CBDebugApiRequestData item = (CBDebugApiRequestData) mRequestsListView.getItemAtPosition( position );
            CBDebugApiRequestsActivity.this.onItemClick( item );
        }
    };

    // ---------------------------------------------------------------------------------------------
    // MARK: - Manager references
    // ---------------------------------------------------------------------------------------------

    private final CBDebugManager mDebugManager = CBDebugManager.getInstance();
    /**
     * Both singletons are fetched once, when the activity object is constructed.
     */
    private final CBDatabase mDatabase = CBDatabase.getInstance();

    // ---------------------------------------------------------------------------------------------
    // MARK: - Activity lifecycle
    // ---------------------------------------------------------------------------------------------

    @Override
    protected final void onCreate( final Bundle savedInstanceState ) {

        // Must call through to super method
        super.onCreate( savedInstanceState );

        setTitle( getString( R.string.KAPIRequests ) );
        setContentView( R.layout.activity_debug_api_requests );

        final Button clearButton = (Button) getLayoutInflater().inflate( R.layout.view_title_bar_text_button, null );
        clearButton.setId( R.id.button_clear );
        clearButton.setText( R.string.KClear );
        clearButton.setOnClickListener( mClickListener );
        addTitleViewRight( clearButton );

        mRequestsData = new ArrayList<CBDebugApiRequestData>();
        // The same list object goes to the adapter, which is why onClearButtonPressed can empty it
        // in place and only notify.
        mDatabase.getDebugApiRequestData( mRequestsData );
        mRequestsAdapter = new DebugApiRequestsDataAdapter( this, mRequestsData );

        mRequestsListView = (ListView) findViewById( R.id.list );
        mRequestsListView.setAdapter( mRequestsAdapter );

        final View headerView = getLayoutInflater().inflate( R.layout.view_debug_api_requests_header, mRequestsListView, false );

        Switch switx = (Switch) headerView.findViewById( R.id.setting_log_api_requests );
        // The stored state is set before the listener is attached, so showing it does not call the
        // setters back.
        switx.setChecked( mDebugManager.isLogApiRequests() );
        switx.setOnCheckedChangeListener( mOnCheckedChangeListener );

        switx = (Switch) headerView.findViewById( R.id.setting_log_api_response_data );
        switx.setChecked( mDebugManager.isLogApiResponseData() );
        switx.setOnCheckedChangeListener( mOnCheckedChangeListener );

        mRequestsListView.addHeaderView( headerView );

        mRequestsListView.setOnItemClickListener( mOnItemClickListener );

    }

    // ---------------------------------------------------------------------------------------------
    // MARK: - Private methods
    // ---------------------------------------------------------------------------------------------

    private final void onClearButtonPressed() {
        // The stored records are deleted first, then the list the adapter was given is emptied in
        // place. The notify redraws the view with no record rows, while the header with its
        // switches stays.
        mDatabase.clearDebugApiRequestData();
        mRequestsData.clear();
        mRequestsAdapter.notifyDataSetChanged();
    }

    private final void onLogApiRequestsSwitchChanged( final boolean isChecked ) {
        mDebugManager.setLogApiRequests( isChecked );
    }

    private final void onLogApiResponseDataSwitchChanged( final boolean isChecked ) {
        mDebugManager.setLogApiResponseData( isChecked );
    }

    private final void onItemClick( final CBDebugApiRequestData item ) {

        final Intent intent = new Intent( this, CBDebugApiRequestDetailsActivity.class);
        // The record goes under the details screen's own key, which that screen reads with
        // getParcelableExtra.
        intent.putExtra( CBDebugApiRequestDetailsActivity.EXTRA_REQUEST_DATA, item );
        startActivity( intent );

    }

}
