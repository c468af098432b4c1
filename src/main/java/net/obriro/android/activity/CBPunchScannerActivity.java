/*
 * Hosts a punch card scanner fragment in a window whose orientation is fixed and whose screen
 * stays on, and hands scanned punchcards back to the activity that started it. The fragment
 * reports through a listener: a completed scan sets RESULT_OK with any punchcards and usually
 * closes, while cancel, back or a refused scan close without changing the current result.
 * Cancelling logs an analytics event carrying location and whether the app was offline.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.calrebex.android.event.Event;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.event.CBPunchcardScanPublishedEvent;
import net.obriro.android.fragment.CBPunchScannerFragment;
import net.obriro.android.fragment.dialog.OfflineConfirmationDialogFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.sdk.model.EventType;

public final class CBPunchScannerActivity extends CBBaseAuthenticatedActivity {

    /**
     * Taken from the shared REQUEST_CODE_GENERATOR, incremented once when the class is
     * initialised.
     */
    public static final int REQUEST_CODE_SCAN_PUNCHCARD = ++REQUEST_CODE_GENERATOR;
    /**
     * Result extra holding the CBPunchcard array from a completed scan.
     */
    public static final String EXTRA_SCANNED_PUNCHCARDS = "SCANNED_PUNCHCARDS";
    
    private final static String EVENT_PROPERTY_OFFLINE = "offline";
    private final static String EVENT_PROPERTY_VALUE_YES = "yes";
    private final static String EVENT_PROPERTY_VALUE_NO = "no";

    private CBPunchScannerFragment mPunchcardScannerFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, so the orientation is fixed before the base class sets
		// up the window.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);

		// Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Set title
		setTitle(getString(R.string.KPunchCodeScanner));

		// Set content
		setContentView(R.layout.activity_punch_scanner);

		// Add cancel button to title bar
        Drawable buttonCancelIcon = CompatUtils.Resources.getDrawable(getResources(), R.drawable.icon_arrow_left_blue);
		// Inflated without a parent; addTitleViewLeft below puts it in the title bar.
		Button btnCancel = (Button)getLayoutInflater().inflate(R.layout.view_title_bar_text_button, null);
		btnCancel.setText(getString(R.string.KCancel));
		btnCancel.setCompoundDrawablesWithIntrinsicBounds(buttonCancelIcon, null, null, null);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onButtonCancelClicked(); }
		});
		addTitleViewLeft(btnCancel);
		
		// Prepare punch card scanner
		mPunchcardScannerFragment = (CBPunchScannerFragment)
        		getSupportFragmentManager().findFragmentById(R.id.fragment_punch_scanner);
        // The scanner fragment is declared in the layout, so it exists once setContentView has
        // run.
        mPunchcardScannerFragment.setListener(mPunchcardScannerFragmentListener);
        
        // Will return no data by default
        setResult(RESULT_CANCELED);
	}
	
	@Override
	public void onBackPressed() {
		// Back is handled exactly like the cancel button, including the analytics event.
		onButtonCancelClicked();
	}
	
    /************************************************************************
     * EVENT HANDLING
     ************************************************************************/

	private void onButtonCancelClicked() {
        // Log analytics event
        CBLogger publisher = CBLogger.getInstance();
        // The offline property is "no" only in ONLINE mode and "yes" in any other networking mode;
        // the worker handler is passed in for the location lookup.
        publisher.logWithLocation(
        		new CBEvent(EventType.PUNCHCARD_SCAN_CANCELLED)
        			.setUnstructuredData(new CBUnstructuredEventData()
        					.put(EVENT_PROPERTY_OFFLINE, getNetworkingMode() == CBApplication.NetworkingMode.ONLINE ?
        							EVENT_PROPERTY_VALUE_NO : EVENT_PROPERTY_VALUE_YES)),
        		getWorkerHandler());
        
        // Close scanner
		finish();
	}
	
    @Override
    protected void requestOfflineMode(OfflineConfirmationDialogFragment.Reason reason, String operation, boolean offlineModeEnabled) {
    	// While scanning, only an offline switch the user asked for reaches the base class;
    	// requests for any other reason are ignored.
    	if (reason == OfflineConfirmationDialogFragment.Reason.USER_REQUEST) {
    		super.requestOfflineMode(reason, operation, offlineModeEnabled);
    	}
    }
    
    /**
     * Scan-published events stop here; every other event goes on to the base class.
     */
    @Override
    protected void handleEvent(Event event) {
    	// Scan-published events are not forwarded
    	if (event instanceof CBPunchcardScanPublishedEvent) {
    		// Do nothing
    	}
    	else {
    		super.handleEvent(event);
    	}
    }

	/**
	 * The remote address from onScanPublished is dropped before reaching this activity.
	 */
	private CBPunchScannerFragment.Listener mPunchcardScannerFragmentListener = new CBPunchScannerFragment.Listener() {
		public void onScanPublished(boolean success, String remoteAddress, CBPunchcard[] punchcards) {
			onPunchcardScanPublished(success, punchcards);
		}
		
		public void onScanComplete(boolean success, CBPunchcard[] punchcards) {
			onPunchcardScanComplete(success, punchcards);
		}

		public void onScanNotAllowed() {
			onPunchcardScanNotAllowed();
		}
	};

	// Intermediate scan events are ignored
	private void onPunchcardScanPublished(boolean success, CBPunchcard[] punchcards) {
	}
	
	private void onPunchcardScanComplete(boolean success, CBPunchcard[] punchcards) {
		// Set result code
		Intent data = null;
		// The extra is added only for a non-empty array; a failed scan with no punchcards still
		// returns RESULT_OK, but with null data.
		if (ArrayUtil.length(punchcards) > 0) {
			data = new Intent();
			data.putExtra(EXTRA_SCANNED_PUNCHCARDS, punchcards);
		}
		setResult(RESULT_OK, data);
		
		// Close, unless the scan succeeded without any punchcards
		if (!success || ArrayUtil.length(punchcards) > 0) {
			finish();
		}
	}
	
	/**
	 * Closes with whatever result was last set: RESULT_CANCELED unless an earlier scan completed.
	 */
	private void onPunchcardScanNotAllowed() {
		finish();
	}
}
