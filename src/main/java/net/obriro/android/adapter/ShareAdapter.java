/*
 * Shows share targets as rows of application name and icon. A recycled row is reused only when its
 * id matches the target layout's id; there is no holder, so each bind looks up the label and icon
 * views again.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrebex.android.adapter.BaseListAdapter;

import java.util.List;

import net.obriro.android.R;
import net.obriro.android.fragment.dialog.ShareDialogFragment;

/**
 * <code>ShareAdapter</code> is an adapter of {@link ShareDialogFragment.CBShareTarget} objects.
 */
public final class ShareAdapter extends BaseListAdapter<ShareDialogFragment.CBShareTarget> {

    public ShareAdapter(final Context context,
            final List<ShareDialogFragment.CBShareTarget> shareTargets) {

        super(context, shareTargets);

        context.getPackageManager();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final View getView(final int position, final View convertView,
            final ViewGroup parent) {

        final View finalView;

        // A null view or one from another layout is replaced by a fresh inflate of the target row.
        if (convertView == null || convertView.getId() != R.id.view_list_item_app_target) {

            finalView = getLayoutInflater().inflate(
                    R.layout.view_list_item_app_target, parent, false);

        } else {

            finalView = convertView;

        }

        // Reads the target from the base list at this position and sets its name and icon on the
        // row.
        final ShareDialogFragment.CBShareTarget target = getItem(position);

        ((TextView) finalView.findViewById(R.id.text_label)).setText(target.getApplicationName());
        ((ImageView) finalView.findViewById(R.id.image_icon)).setImageDrawable(target.getIcon());

        return finalView;

    }

}
