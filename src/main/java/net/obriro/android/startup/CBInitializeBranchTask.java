/*
 * Starts a Branch session and handles its result later in a listener. On success, a deep-link path
 * in the referring parameters is joined with the app's scheme into a URL and passed to the
 * deep-link manager. Either way, the listener broadcasts a branch-initialized event carrying that
 * URL or null, then saves a debug message describing the outcome. The task returns true as soon as
 * the listener is registered, so a Branch error never requeues it.
 */
package net.obriro.android.startup;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Iterator;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.debug.CBDebugManager;
import net.obriro.android.debug.data.CBDebugData;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.event.CBBranchInitializedEvent;
import net.obriro.android.event.CBEventManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBInitializeBranchTask
extends CBStartupTask {

    private static final String JSON_KEY_BRANCH_DEEP_LINK_PATH = "$deeplink_path";

    @Override
    protected final boolean execute() {
        final Context context = CBApplication.getInstance();
        Branch branch = Branch.getAutoInstance(CBApplication.getInstance());
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public final void onInitFinished(JSONObject params, BranchError error) {
                StringBuilder msg = new StringBuilder("Branch.onInitFinished()");
                String url = null;
                if (error == null) {
                    msg.append('\n');
                    msg.append("error == null");
                    if (params != null) {
                        msg.append('\n');
                        String p =  String.format("referringParams:\n%1$s", CBInitializeBranchTask.jsonObjectToString(params));
                        msg.append(p);
                        // Without a default, optString gives an empty string for a missing key, so
                        // the length check is what filters out a missing path.
                        String path = params.optString(JSON_KEY_BRANCH_DEEP_LINK_PATH);
                        if ((path != null) && (path.length() > 0)) {
                            String scheme = context.getString(R.string.KApplicationScheme);
                            url = String.format("%1$s://%2$s", scheme, path);
                            // Parse or handling failures are only logged at debug level, so a bad
                            // link still leads to the event broadcast below.
                            try {
                                Uri uri = Uri.parse(url);
                                CBDeepLinkManager.getInstance().handle(context, uri);
                            } catch (Throwable ignored) {
                                Log.d(CBApplication.LOG_TAG, ignored.getMessage(), ignored);
                            }
                        }
                    }
                } else {
                    msg.append('\n');
                    msg.append(String.format("error = '%1$s'", error.getMessage()));
                    Log.e(CBApplication.LOG_TAG, error.getMessage());
                }
                // broadcast branch initialized event
                CBEventManager.getInstance().broadcastEvent(new CBBranchInitializedEvent(url));
                // persist debug data
                CBDebugManager.getInstance().saveDebugData(new CBDebugData().setMessage(msg.toString()));
            }
        });
        return true;
    }

    /**
     * Returns JSONObject keys and values as string separated by newline.
     */
    private static final String jsonObjectToString(final JSONObject jsonObject) {
        // Stays null for a null or empty object, so the method then returns null rather than an
        // empty string.
        StringBuilder result = null;
        if ((jsonObject != null) && (jsonObject.length() > 0)) {
            result = new StringBuilder();
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                String key = iter.next();
                // The newline goes before every entry except the first, so the result never ends
                // with one.
                if (result.length() > 0) {
                    result.append('\n');
                }
                // A value that cannot be read is printed and skipped, and the remaining keys still
                // appear.
                try {
                    String s = String.format("%1$s -> %2$s", key, jsonObject.get(key).toString());
                    result.append(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return (result != null) ? result.toString() : null;
    }
}
