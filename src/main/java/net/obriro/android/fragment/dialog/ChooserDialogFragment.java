/*
 * Shows a dialog listing one row per app package that can handle a query intent, and hands the
 * tapped row's ApplicationInfo to an OnChoiceListener before dismissing. Setters store their value
 * in a field and, once onCreateDialog has built the views, also apply it at once; onCreateDialog
 * applies whatever was stored earlier. queryApplications refills mApplicationInfoHolders in place,
 * and ApplicationsAdapter reads that same list, so the two share state through that list. Only the
 * query intent and the ignore-self flag go into the saved-instance bundle; title, button text and
 * listeners live only in fields.
 */
package net.obriro.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calrebex.android.adapter.BaseListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.util.StringUtil;

public final class ChooserDialogFragment extends DialogFragment {
	
private static final String EXTRA_QUERY_INTENT = "QUERY_INTENT";
private static final String EXTRA_IGNORE_SELF = "IGNORE_SELF";
		
/**
 * Package name of the running app, read once when the class is initialised; queryApplications
 * compares against it to drop this app's own entries when mIgnoreSelf is set.
 */
private static final String APPLICATION_PACKAGE_NAME = CBApplication.getInstance().packageName;

public interface OnChoiceListener {
	
	public void onChoice(ApplicationInfo applicationInfo);
}

/**
 * Row model built during the query: the label and icon are loaded from PackageManager there, so
 * getView only reads these fields.
 */
private static final class ApplicationInfoHolder {
	
	final ApplicationInfo applicationInfo;
	final String applicationName;
	final Drawable applicationIcon;
	
	ApplicationInfoHolder(ApplicationInfo applicationInfo, String applicationName, Drawable applicationIcon) {
		
		super();
		
		this.applicationInfo = applicationInfo;
		this.applicationName = applicationName;
		this.applicationIcon = applicationIcon;
		
	}
	
}

private static final class ApplicationsAdapter extends BaseListAdapter<ApplicationInfoHolder> {
		
	public ApplicationsAdapter(Context context, List<ApplicationInfoHolder> items) {
		
		super(context, items);
		
		context.getPackageManager();
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		
		// A recycled view is reused only when its id equals view_list_item_app_target; any other
		// view, or none, causes a fresh inflate of the row layout.
		if (null == view || view.getId() != R.id.view_list_item_app_target) {
			
			view = getLayoutInflater().inflate(R.layout.view_list_item_app_target, parent, false);
			
		}
		
		ApplicationInfoHolder target = getItem(position);
		
		TextView appNameTextView = (TextView)view.findViewById(R.id.text_label);
		ImageView appIconImageView = (ImageView)view.findViewById(R.id.image_icon);
		
		appNameTextView.setText(target.applicationName);
		appIconImageView.setImageDrawable(target.applicationIcon);
		
		return view;
	}
	
}

/**
 * Backing list handed to the adapter by reference; queryApplications clears and refills this same
 * object, which is why it calls notifyDataSetChanged instead of building a new adapter.
 */
private final ArrayList<ApplicationInfoHolder> mApplicationInfoHolders = new ArrayList<ApplicationInfoHolder>();
private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		onApplicationChosen((ApplicationInfoHolder)mApplicationsListView.getItemAtPosition(position));
		
	}
	
};

private final View.OnClickListener mClickListener = new View.OnClickListener() {

	@Override
	public final void onClick(View view) {
		
		int id = view.getId();
		
		if (id == R.id.button_cancel) {
			
			// cancel() runs the dialog's cancel path and then dismisses, so this fragment's
			// onCancel and then onDismiss are reached.
			mDialog.cancel();
			
		}		
		
	}
	
};

private ApplicationsAdapter mApplicationsAdapter;
private View mDialogView;
private Dialog mDialog;
private DialogInterface.OnDismissListener mOnDismissListener;
private DialogInterface.OnCancelListener mOnCancelListener;
private ChooserDialogFragment.OnChoiceListener mOnChoiceListener;
private Intent mQueryIntent;
private TextView mTitleTextView;
private ListView mApplicationsListView;
private Button mCancelButton;

private CharSequence mTitle;
private CharSequence mCancelButtonText;
private boolean mIgnoreSelf;

@Override
public void onCreate(Bundle savedInstanceState) {
	
	super.onCreate(savedInstanceState);
	
	// On recreation the intent and flag come from the bundle; on first creation the values stored
	// by setQueryIntent or setIgnoreSelf before showing are kept.
	mQueryIntent = null != savedInstanceState ? savedInstanceState.<Intent>getParcelable(EXTRA_QUERY_INTENT) : mQueryIntent;
	mIgnoreSelf = null != savedInstanceState ? savedInstanceState.getBoolean(EXTRA_IGNORE_SELF) : mIgnoreSelf;	
	
}

@Override
public final Dialog onCreateDialog(Bundle savedInstanceState) {
	
	final Activity activity = getActivity();
	final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	mDialogView = inflater.inflate(R.layout.fragment_dialog_chooser, null);		
	mTitleTextView = (TextView)mDialogView.findViewById(R.id.text_title);
	mApplicationsListView = (ListView)mDialogView.findViewById(R.id.list);
	mCancelButton = (Button)mDialogView.findViewById(R.id.button_cancel);
	
	mApplicationsListView.setOnItemClickListener(mItemClickListener);
	mCancelButton.setOnClickListener(mClickListener);
	
	// Title and cancel button are hidden when no text was set, so a chooser with neither shows
	// only the list.
	if (mTitle != null) {
		
		mTitleTextView.setVisibility(View.VISIBLE);
		mTitleTextView.setText(mTitle);
		
	} else {
		
		mTitleTextView.setVisibility(View.GONE);
		
	}
	
	if (mCancelButtonText != null) {
		
		mCancelButton.setVisibility(View.VISIBLE);
		mCancelButton.setText(mCancelButtonText);
		
	} else {
		
		mCancelButton.setVisibility(View.GONE);
		
	}
	
	mApplicationsAdapter = new ChooserDialogFragment.ApplicationsAdapter(activity, mApplicationInfoHolders);
	mApplicationsListView.setAdapter(mApplicationsAdapter);
	
	// The list is filled here only if an intent was already set; otherwise it stays empty until
	// setQueryIntent is called.
	if (null != mQueryIntent) {
		
		queryApplications();
		
	}
	
	final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	
	builder.setView(mDialogView);
	builder.setCancelable(true);
	
	// Both the builder and the fragment are cancelable, so back or an outside tap cancels and
	// reaches onCancel below.
	setCancelable(true);	
	
	mDialog = builder.create();
	
	return mDialog;
}

@Override
public void onSaveInstanceState(Bundle outState) {
	
	super.onSaveInstanceState(outState);
	
	outState.putParcelable(EXTRA_QUERY_INTENT, mQueryIntent);
	outState.putBoolean(EXTRA_IGNORE_SELF, mIgnoreSelf);
	
}

@Override
public final void onDismiss(DialogInterface dialog) {
	
	super.onDismiss(dialog);

	if (null != mOnDismissListener) {
		
		// The caller's listener receives the fragment's own mDialog rather than the dialog
		// argument.
		mOnDismissListener.onDismiss(mDialog);
		
	}
}

@Override
public final void onCancel(DialogInterface dialog) {
	
	super.onCancel(dialog);
	
	if (null != mOnCancelListener) {
		
		mOnCancelListener.onCancel(mDialog);
		
	}
	
}

private final void onApplicationChosen(ApplicationInfoHolder applicationInfoHolder) {
	
	if (null != mOnChoiceListener) {
		
		// The choice is reported before dismissing, so the caller's onChoice runs ahead of its
		// dismiss listener.
		mOnChoiceListener.onChoice(applicationInfoHolder.applicationInfo);
		
	}
	
	// dismiss rather than cancel, so a choice does not notify the cancel listener.
	mDialog.dismiss();
	
}

public void setTitle(int stringResourceId) {
	
	setTitle(getString(stringResourceId));
	
}

public void setTitle(CharSequence title) {
	
	mTitle = title;
	
	if (null != mDialogView) {
		
		mTitleTextView.setVisibility(null != mTitle ? View.VISIBLE : View.GONE);
		mTitleTextView.setText(mTitle);		
		
	}
	
}

public void setCancelButton(int stringResourceId) {
	
	setCancelButton(getString(stringResourceId));
	
}

public void setCancelButton(CharSequence text) {
	
	mCancelButtonText = text;
	
	if (null != mDialogView) {
		
		mCancelButton.setVisibility(mCancelButtonText != null ? View.VISIBLE : View.GONE);
		mCancelButton.setText(mCancelButtonText);		
		
	}
	
}

public final void setQueryIntent(Intent queryIntent) {
	
	mQueryIntent = queryIntent;
	
	// A non-null adapter means onCreateDialog has run; before that the query waits for it.
	if (null != mApplicationsAdapter) {
		
		queryApplications();
		
	}
	
}

public final void setIgnoreSelf(boolean ignoreSelf) {
	
	mIgnoreSelf = ignoreSelf;
	
	if (null != mApplicationsAdapter) {
		
		queryApplications();
		
	}
	
}

public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
	
	mOnDismissListener = listener;
	
}

public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
	
	mOnCancelListener = listener;
	
}

public void setOnChoiceListener(ChooserDialogFragment.OnChoiceListener listener) {
	
	mOnChoiceListener = listener;
	
}

/**
 * Rebuilds the row list from PackageManager.queryIntentActivities with MATCH_ALL, keeping the
 * first activity seen per package. For example, if one package exposes two matching activities,
 * only the first in resolve order becomes a row.
 */
private final void queryApplications() {
	
	mApplicationInfoHolders.clear();	
	
	final Activity activity = getActivity();
	final PackageManager packageManager = null != activity ? activity.getPackageManager() : null;
	
	if (null != packageManager) {
		
		final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(mQueryIntent, PackageManager.MATCH_ALL);
		// A null result counts as zero matches, leaving the list cleared.
		final int resolveInfoCount = null != resolveInfoList ? resolveInfoList.size() : 0;
		
		if (resolveInfoCount > 0) {
			
			// One entry per package, even if it has several matching activities
			final Set<String> packageNameSet = new HashSet<String>();
			
			for (ResolveInfo resolveInfo : resolveInfoList) {
				
				final ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
				
				// The self check comes before the set lookup, so this app's package is never added
				// to the set.
				if (mIgnoreSelf && applicationInfo.packageName.equals(APPLICATION_PACKAGE_NAME)) {
					
					continue;
					
				}
				
				if (packageNameSet.contains(applicationInfo.packageName)) {
					
					continue;
					
				} else {
					
					packageNameSet.add(applicationInfo.packageName);
					
				}
				
				final ApplicationInfoHolder applicationInfoHolder = new ApplicationInfoHolder(
						applicationInfo,
						StringUtil.valueOf(applicationInfo.loadLabel(packageManager)),
						applicationInfo.loadIcon(packageManager));
				
				mApplicationInfoHolders.add(applicationInfoHolder);
				
			}
		}		
	}
	
	// Runs even when the list was emptied or no activity was attached, so stale rows disappear.
	mApplicationsAdapter.notifyDataSetChanged();
}

}
