/*
 * Shows a dialog listing the activities that can handle a given share intent and reports the one
 * the user taps. onCreateDialog builds the list view and an adapter over mShareTargets.
 * updateShareTargets refills that same list from PackageManager, then updateShareTargetsPriorities
 * ranks it by a package-to-priority table, highest first. setShareIntent may be called before or
 * after the dialog exists: before, the intent is only stored and is resolved in onCreateDialog;
 * after, the list is rebuilt at once. Selection, cancel and dismiss are forwarded to optional
 * listeners set by the caller.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calrebex.android.util.ImmutableMapEntry;
import com.calrebex.android.util.SafeComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.obriro.android.R;
import net.obriro.android.adapter.ShareAdapter;
import net.obriro.android.util.StringUtil;

public final class ShareDialogFragment extends DialogFragment {

    private static final String EXTRA_SHARE_INTENT = "SHARE_INTENT";

    /**
     * Maps package name to priority, where higher values are listed earlier; two entries share 90,
     * and any package not listed here ends up with priority 0. onCreate applies this table when no
     * other table was set.
     */
    public static final ImmutableMapEntry<String,Integer>[] DEFAULT_SHARE_TARGETS_PRIORITIES = new ImmutableMapEntry[] {
        new ImmutableMapEntry<String,Integer>("com.facebook.katana", 100),
        new ImmutableMapEntry<String,Integer>("com.facebook.lite", 99),
        new ImmutableMapEntry<String,Integer>("com.facebook.orca", 98),
        new ImmutableMapEntry<String,Integer>("com.android.mms", 90),
        new ImmutableMapEntry<String,Integer>("com.google.android.apps.messaging", 90),
        new ImmutableMapEntry<String,Integer>("com.google.android.talk", 85),
        new ImmutableMapEntry<String,Integer>("com.whatsapp", 80),
        new ImmutableMapEntry<String,Integer>("com.twitter.android", 75),
        new ImmutableMapEntry<String,Integer>("com.linkedin.android", 65),
        new ImmutableMapEntry<String,Integer>("com.google.android.gm", 60),
        new ImmutableMapEntry<String,Integer>("com.skype.raider", 55),
        new ImmutableMapEntry<String,Integer>("com.yahoo.mobile.client.android.mail", 50),
        new ImmutableMapEntry<String,Integer>("com.yahoo.mobile.client.android.im", 45),
        new ImmutableMapEntry<String,Integer>("com.viber.voip", 40),
        new ImmutableMapEntry<String,Integer>("com.instagram.android", 35),
        new ImmutableMapEntry<String,Integer>("com.tumblr", 30),
        new ImmutableMapEntry<String,Integer>("com.google.android.apps.plus", 25),
        new ImmutableMapEntry<String,Integer>("com.pinterest", 20),
        new ImmutableMapEntry<String,Integer>("com.Slack", 2),
        new ImmutableMapEntry<String,Integer>("com.google.zxing.client.android", 1)
    };

    /**
     * Built in onCreateDialog; the cancel button, target selection and the forwarded cancel and
     * dismiss callbacks all act on or pass this instance.
     */
    private Dialog mDialog;
    private View mDialogView;
    private ListView mShareTargetsListView;
    private Button mCancelButton;

    // Intent used to figure out what share targets to present
    private Intent mShareIntent;
    // List of share targets for the ListView
    private List<CBShareTarget> mShareTargets;
    // Priority for share targets
    private ImmutableMapEntry<String,Integer>[] mShareTargetsPriorities;

    /**
     * Null until onCreateDialog; setShareIntent checks it to decide whether the list can be
     * rebuilt yet, because updateShareTargets calls notifyDataSetChanged on it.
     */
    private ShareAdapter mShareTargetsAdapter;

    private OnShareListener mOnShareListener;

    private DialogInterface.OnCancelListener mOnCancelListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * Holder for one resolved activity; its priority starts at 0 and is overwritten each time
     * updateShareTargetsPriorities ranks the list.
     */
    public static final class CBShareTarget {

        private String mPackageName = null;
        private String mApplicationName = null;
        private String mActivityName = null;
        private Drawable mIcon = null;
        private int mPriority = 0;

        public final String getPackageName()
        {
            return mPackageName;
        }

        public final void setPackageName(String packageName)
        {
            mPackageName = packageName;
        }

        public final String getApplicationName()
        {
            return mApplicationName;
        }

        public final void setApplicationName(String applicationName)
        {
            mApplicationName = applicationName;
        }

        public final String getActivityName()
        {
            return mActivityName;
        }

        public final void setActivityName(String activityName)
        {
            mActivityName = activityName;
        }

        public final Drawable getIcon()
        {
            return mIcon;
        }

        public final void setIcon(Drawable icon)
        {
            mIcon = icon;
        }

        public final int getPriority()
        {
            return mPriority;
        }

        public final void setPriority(int priority)
        {
            mPriority = priority;
        }

        /**
         * Orders by ascending priority, with null below any target and two nulls equal; the caller
         * reverses the sorted list to get highest first.
         */
        public static final class PriorityComparator implements Comparator<CBShareTarget>
        {
            @Override
            public final int compare(CBShareTarget t1, CBShareTarget t2)
            {
                int result;

                if (t1 == null) {
                    result = t2 == null ? 0 : -1;
                } else if (t2 == null) {
                    result = 1;
                } else {
                    result = t1.mPriority - t2.mPriority;
                }
                return result;
            }
        }

    }

    /**
     * Receives the tapped target before the dialog is dismissed.
     */
    public interface OnShareListener
    {
        void onShareTargetSelected(CBShareTarget shareTarget);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without saved state, an intent already passed to setShareIntent before onCreate is kept.
        // After recreation only the saved intent comes back; priorities and listeners start null,
        // so the defaults below apply again.
        mShareIntent = (savedInstanceState != null) ? (Intent)savedInstanceState.getParcelable(EXTRA_SHARE_INTENT) : mShareIntent;
        mShareTargets = new ArrayList<>();
        // The defaults are used only when no priorities were set before onCreate. The list was just
        // emptied, so nothing is sorted yet and the not-yet-created adapter is not touched.
        if (mShareTargetsPriorities == null) {
            setShareTargetsPriorities(DEFAULT_SHARE_TARGETS_PRIORITIES);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Activity activity = getActivity();

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The adapter gets the same list instance that updateShareTargets later clears and
        // refills, so it has to exist before updateShareTargets runs.
        mShareTargetsAdapter = new ShareAdapter(activity, mShareTargets);

        mDialogView = inflater.inflate(R.layout.fragment_dialog_share, null);
        mShareTargetsListView = (ListView)mDialogView.findViewById(R.id.list_apps);
        mCancelButton = (Button)mDialogView.findViewById(R.id.button_cancel);

        mShareTargetsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onShareTargetSelected((CBShareTarget)mShareTargetsListView.getItemAtPosition(position));
            }
        });

        mCancelButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // Cancelling reaches this fragment's onCancel through the DialogFragment, which
                // forwards it to mOnCancelListener.
                mDialog.cancel();
            }
        });

        mShareTargetsListView.setAdapter(mShareTargetsAdapter);

        // Without an intent the list stays empty until setShareIntent supplies one.
        if (mShareIntent != null) {
            updateShareTargets();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(mDialogView);
        builder.setCancelable(true);

        setCancelable(true);

        mDialog = builder.create();

        return mDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the intent is saved; the target list is rebuilt from it in onCreateDialog.
        outState.putParcelable(EXTRA_SHARE_INTENT, mShareIntent);
    }

    /**
     * Rebuilds the list in place with one target per activity that PackageManager resolves for the
     * intent, then ranks it without notifying, because the single notify at the end covers both
     * steps. The notify also runs when there is no activity or no result, so the dialog then shows
     * an empty list rather than old entries.
     */
    private final void updateShareTargets()
    {
        mShareTargets.clear();

        Activity activity = getActivity();
        PackageManager packageManager = (activity != null) ? activity.getPackageManager() : null;

        if (packageManager != null) {

            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(mShareIntent, 0);

            if ((resolveInfoList != null ? resolveInfoList.size() : 0) > 0) {

                for (ResolveInfo info : resolveInfoList) {
                    ApplicationInfo applicationInfo = info.activityInfo.applicationInfo;

                    CBShareTarget shareTarget = new CBShareTarget();

                    shareTarget.setPackageName(applicationInfo.packageName);
                    shareTarget.setApplicationName(StringUtil.valueOf(applicationInfo.loadLabel(packageManager)));
                    shareTarget.setActivityName(info.activityInfo.name);
                    shareTarget.setIcon(applicationInfo.loadIcon(packageManager));

                    mShareTargets.add(shareTarget);
                }
                updateShareTargetsPriorities(false);

            }
        }
        mShareTargetsAdapter.notifyDataSetChanged();
    }

    /**
     * Each target is reset to 0 and then takes the value of the first table entry whose key
     * matches its package, so later duplicate keys are ignored and unlisted packages stay at 0.
     */
    private final void updateShareTargetsPriorities(boolean notifyAdapterDataSetChanged)
    {
        // Nothing happens when the list is null (before onCreate) or empty, or when the table is
        // null or empty. The list is only filled by updateShareTargets, which runs once the
        // adapter exists, so the notify below always reaches a created adapter.
        if ((mShareTargets != null) && (mShareTargets.size() != 0) && (mShareTargetsPriorities != null) && (mShareTargetsPriorities.length != 0)) {

            for(CBShareTarget shareTarget : mShareTargets) {

                shareTarget.setPriority(0);

                final ImmutableMapEntry<String,Integer>[] priorities = mShareTargetsPriorities;
                // Search manually to break out early
                for (ImmutableMapEntry<String,Integer> priority : priorities) {

                    // A SafeComparator.STRING result of 0 counts as a match.
                    if (SafeComparator.STRING.compare(priority.getKey(), shareTarget.getPackageName()) == 0) {
                        shareTarget.setPriority(priority.getValue());
                        break;
                    }
                }
            }

            // Sort ascending, then reverse to get highest first: priorities 0, 80 and 100 end as
            // 100, 80, 0. Collections.sort is stable, so targets with equal priority come out in
            // the reverse of their query order.
            Collections.sort(mShareTargets, new CBShareTarget.PriorityComparator());
            Collections.reverse(mShareTargets);

            if (notifyAdapterDataSetChanged) {
                mShareTargetsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        if (mOnDismissListener != null) {
            // Listeners receive mDialog rather than the callback argument.
            mOnDismissListener.onDismiss(mDialog);
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(mDialog);
        }
    }

    /**
     * The share listener runs before dismiss, so the dismiss listener fires after it.
     */
    private final void onShareTargetSelected(CBShareTarget shareTarget)
    {
        if (mOnShareListener != null) {
            mOnShareListener.onShareTargetSelected(shareTarget);
        }
        mDialog.dismiss();
    }

    /**
     * Before onCreateDialog the intent is only stored; after that the targets are queried again
     * and redisplayed at once.
     */
    public final void setShareIntent(Intent shareIntent)
    {
        mShareIntent = shareIntent;

        if (mShareTargetsAdapter != null) {
            updateShareTargets();
        }
    }

    /**
     * Stores the caller's array as is and re-ranks the current targets, notifying the adapter if
     * anything was ranked.
     */
    public final void setShareTargetsPriorities(ImmutableMapEntry<String,Integer>[] priorities)
    {
        mShareTargetsPriorities = priorities;

        updateShareTargetsPriorities(true);
    }

    public void setOnShareListener(OnShareListener onShareListener)
    {
        mOnShareListener = onShareListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
    {
        mOnDismissListener = onDismissListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener)
    {
        mOnCancelListener = onCancelListener;
    }

}
