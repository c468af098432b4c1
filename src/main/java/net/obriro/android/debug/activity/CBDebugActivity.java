/*
 * Screen listing collected debug data, with a header of three switches that turn logging
 * categories on or off in the shared CBDebugManager. onCreate builds the title-bar clear button,
 * the list, its adapter and the header, then starts an asynchronous load. The background step asks
 * the manager to fill a new list, and the main-thread step copies it into the list the adapter
 * displays. Clearing empties both the manager's store and the displayed list.
 */
package net.obriro.android.debug.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import net.obriro.android.R;
import net.obriro.android.activity.CBBaseActivity;
import net.obriro.android.concurrent.CBAsyncTask;
import net.obriro.android.debug.CBDebugManager;
import net.obriro.android.debug.adapter.DebugDataAdapter;
import net.obriro.android.debug.data.CBDebugData;

public final class CBDebugActivity extends CBBaseActivity {

  private CBDebugManager mDebugManager;

  private ListView mDebugDataListView;
  /**
   * Passed to the adapter at creation and afterwards only cleared and refilled in place, each
   * change followed by notifyDataSetChanged.
   */
  private List<CBDebugData> mDebugData;
  private DebugDataAdapter mDebugDataAdapter;

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mDebugManager=CBDebugManager.getInstance();

    setTitle(getString(R.string.KDebug));
    setContentView(R.layout.activity_debug);

    final View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        // Only the clear button is handled; any other id does nothing.
        switch (view.getId()) {
          case R.id.button_clear:
            onClearButtonPressed();
        }
      }
    };
    Button clearButton=(Button) getLayoutInflater().inflate(R.layout.view_title_bar_text_button,null);
    // The id is set in code so the click switch above can match this button.
    clearButton.setId(R.id.button_clear);
    clearButton.setText(R.string.KClear);
    clearButton.setOnClickListener(onClickListener);
    addTitleViewRight(clearButton);

    mDebugData=new ArrayList<CBDebugData>();
    mDebugDataAdapter=new DebugDataAdapter(this,mDebugData);
    mDebugDataListView=(ListView) findViewById(R.id.list_debug);
    mDebugDataListView.setAdapter(mDebugDataAdapter);

    final View debugHeaderView=getLayoutInflater().inflate(R.layout.view_debug_header,mDebugDataListView,false);
    final Switch logSLCEventsSwitch=(Switch) debugHeaderView.findViewById(R.id.setting_log_slc_debug);
    // Each switch is set to the manager's current value before its listener is attached, so this
    // initial setChecked does not write back to the manager.
    logSLCEventsSwitch.setChecked(mDebugManager.isLogSLCDebugData());
    logSLCEventsSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
    final Switch logMarketMonitorEventsSwitch=(Switch) debugHeaderView.findViewById(R.id.setting_log_market_monitor_debug);
    logMarketMonitorEventsSwitch.setChecked(mDebugManager.isLogMarketMonitorDebugData());
    logMarketMonitorEventsSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
    final Switch logCognitoEventsSwitch=(Switch) debugHeaderView.findViewById(R.id.setting_log_cognito_debug);
    logCognitoEventsSwitch.setChecked(mDebugManager.isLogCognitoDebugData());
    logCognitoEventsSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
    // The header is a list row, so it scrolls with the debug entries.
    mDebugDataListView.addHeaderView(debugHeaderView);

    loadDebugData();
  }

  /**
   * Clears the manager's store and the shown list together, without reloading.
   */
  private final void onClearButtonPressed() {
    mDebugManager.clearDebugData();
    mDebugData.clear();
    mDebugDataAdapter.notifyDataSetChanged();
  }

  private final void onLogSLCDebugSwitchChanged(boolean value) {
    mDebugManager.setLogSLCDebugData(value);
  }

  private final void onLogMarketMonitorDebugSwitchChanged(boolean value) {
    mDebugManager.setLogMarketMonitorDebugData(value);
  }

  private final void onLogCognitoDebugSwitchChanged(boolean value) {
    mDebugManager.setLogCognitoDebugData(value);
  }

  private final void loadDebugData() {
    new CBAsyncTask<Void,Void,List<CBDebugData>>() {

      @Override
      protected void onPreExecute() {
        // getClass() here is the anonymous task's class, so the show and hide calls pass the same
        // key.
        CBDebugActivity.this.showIndeterminateProgress(getClass().hashCode());
        mDebugDataListView.setVisibility(View.GONE);
      }

      @Override
      protected final List<CBDebugData> doInBackground(Void... params) {
        final List<CBDebugData> debugData=new ArrayList<CBDebugData>();
        // The manager fills a fresh list off the main thread, leaving mDebugData untouched until
        // onPostExecute.
        mDebugManager.getDebugData(debugData);
        return debugData;
      }

      @Override
      protected final void onPostExecute(List<CBDebugData> debugData) {
        CBDebugActivity.this.hideIndeterminateProgress(getClass().hashCode());
        mDebugDataListView.setVisibility(View.VISIBLE);
        onDebugDataLoaded(debugData);
      }
    }.execute();
  }

  /**
   * Clears first, so a null or empty result leaves an empty list on screen.
   */
  private final void onDebugDataLoaded(final List<CBDebugData> debugData) {
    mDebugData.clear();
    if (debugData!=null && debugData.size()>0) {
      mDebugData.addAll(debugData);
    }
    mDebugDataAdapter.notifyDataSetChanged();
  }

  /**
   * Created during instance construction, before onCreate runs, so it is non-null when the
   * switches take it. Each switch id maps to one manager setter, and other ids are ignored.
   */
  private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
      switch (view.getId()) {
        case R.id.setting_log_slc_debug:
          CBDebugActivity.this.onLogSLCDebugSwitchChanged(isChecked);
          break;
        case R.id.setting_log_market_monitor_debug:
          CBDebugActivity.this.onLogMarketMonitorDebugSwitchChanged(isChecked);
          break;
        case R.id.setting_log_cognito_debug:
          CBDebugActivity.this.onLogCognitoDebugSwitchChanged(isChecked);
          break;
      }
    }
  };
}
