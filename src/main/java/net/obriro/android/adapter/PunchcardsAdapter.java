/*
 * Builds list rows for punchcards on behalf of subclasses, which call getActivePunchcardView or
 * getFilledPunchcardView from their own view code. Each method reuses a recycled row only when its
 * id equals that layout's row id, keeps the looked-up child views in a holder stored as the row's
 * tag, and rebinds the logo through one shared Picasso instance. Clicks on the scan container of
 * active rows go through a single click listener to the Listener set with setListener. The scan
 * view carries its punchcard as a tag so the listener can tell which card was clicked. Clicks that
 * arrive before a listener is set are dropped.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrebex.android.adapter.BaseListAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBPunchcardStatusView;
import net.obriro.sdk.model.Punchcard;

public abstract class PunchcardsAdapter<T extends Punchcard> extends BaseListAdapter<T> {

    /**
     * Receives scan clicks forwarded from active rows; the clicked view's tag holds the Punchcard
     * last bound to that row.
     */
    public static interface Listener {

        /**
         * Called when a view requesting to scan a punchcard is clicked.
         *
         * @param scanView is the actual view that was clicked.
         */
        public void onScanViewClicked(View scanView);

    }

    /**
     * Child views common to both row layouts, found once when a row is inflated and kept as the
     * row's tag so later rebinds skip findViewById.
     */
    private static class ViewHolder {

        public ImageView organizationImageView;
        public TextView organizationTextView;
        public TextView offerTextView;
        public TextView messageTextView;

    }

    /**
     * Active rows add the punch status widget and the scan container that receives the shared
     * click listener.
     */
    private static final class ActivePunchcardViewHolder extends ViewHolder {

        public CBPunchcardStatusView punchcardStatusView;
        public View scanView;

    }

    /**
     * Filled rows add the redemption validity text and have no scan view.
     */
    private static final class FilledPunchcardViewHolder extends ViewHolder {

        public TextView validityTextView;

    }

    /**
     * One instance is shared by every scan view; the id check means only views with the scan
     * container id are forwarded.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            if (v.getId() == R.id.container_scan) {

                onScanViewClicked(v);

            }

        }

    };

    /**
     * Taken once from CBPicassoManager in the constructor and used for every logo load and cancel.
     */
    private final Picasso mPicasso;

    /**
     * Stays null until setListener is called; onScanViewClicked checks it before each forward.
     */
    private Listener mListener;

    public PunchcardsAdapter(final Context context, final List<T> punchcardsData) {

        super(context, punchcardsData);

        mPicasso = CBPicassoManager.getInstance().getPicasso();

    }

    /**
     * Binds an active punchcard into a new or recycled row and returns the row. Callers pass the
     * recycled view they were given; a view from another layout is not reused.
     */
    protected final View getActivePunchcardView(final Punchcard punchcard, View view,
            final ViewGroup parent) {

        final ActivePunchcardViewHolder viewHolder;

        // A null view, or one inflated for another layout such as a filled row, gets a fresh
        // inflate; the cast of the tag below depends on this id check.
        if (view == null || view.getId() != R.id.view_list_item_punchcard_active) {

            view = getLayoutInflater().inflate(
                    R.layout.view_list_item_punchcard_active, parent, false);

            viewHolder = new ActivePunchcardViewHolder();
            viewHolder.organizationImageView = (ImageView) view
                    .findViewById(R.id.icon_organization);
            viewHolder.organizationTextView = (TextView) view
                    .findViewById(R.id.text_organization);
            viewHolder.offerTextView = (TextView) view.findViewById(R.id.text_offer);
            viewHolder.messageTextView = (TextView) view.findViewById(R.id.text_message);
            viewHolder.punchcardStatusView = (CBPunchcardStatusView) view
                    .findViewById(R.id.view_punchcard_status);
            viewHolder.scanView = view.findViewById(R.id.container_scan);

            // The listener is attached only at inflation; recycled rows keep it, so rebinding does
            // not need to add it again.
            viewHolder.scanView.setOnClickListener(mClickListener);

            view.setTag(viewHolder);

        } else {

            viewHolder = (ActivePunchcardViewHolder) view.getTag();

        }

        // Cancels any pending load into this ImageView so a previous card's logo cannot land after
        // the row is rebound to a new card.
        mPicasso.cancelRequest(viewHolder.organizationImageView);

        final String logoUrl = punchcard.getLogoUrl();

        // When the URL length is not positive the image is cleared, so a recycled row does not
        // keep the previous card's logo.
        if (StringUtil.length(logoUrl) > 0) {

            mPicasso.load(logoUrl).into(viewHolder.organizationImageView);

        } else {

            viewHolder.organizationImageView.setImageDrawable(null);

        }

        viewHolder.organizationTextView.setText(punchcard.getOrganizationName());
        viewHolder.offerTextView.setText(punchcard.getOffer());
        viewHolder.messageTextView.setText(punchcard.getMessage());
        viewHolder.punchcardStatusView.setPunchesRequired(punchcard.getPunchesRequired());
        viewHolder.punchcardStatusView.setPunches(punchcard.getPunches());

        // The spoken description counts pending punches for CBPunchcard while the status view gets
        // only confirmed punches; e.g. 3 punches plus 1 pending out of 10 required fills the
        // format with 4 and 10.
        final int punches;

        if (punchcard instanceof CBPunchcard) {

            final CBPunchcard cbPunchcard = (CBPunchcard) punchcard;

            punches = punchcard.getPunches() + cbPunchcard.getPendingPunches();

        } else {

            punches = punchcard.getPunches();

        }

        viewHolder.punchcardStatusView.setContentDescription(String.format(
                getString(R.string.AXOutOfYPunchesFmt), punches, punchcard.getPunchesRequired()));

        // The tag is reset on every bind so a click on a recycled scan view reports the card now
        // shown, not the one it was inflated for.
        viewHolder.scanView.setTag(punchcard);

        return view;

    }

    /**
     * Binds a filled punchcard with the same reuse, cancel and logo steps as the active row, using
     * its own layout id and holder.
     */
    protected final View getFilledPunchcardView(final Punchcard punchcard, View view,
            final ViewGroup parent) {

        final FilledPunchcardViewHolder viewHolder;

        if (view == null || view.getId() != R.id.view_list_item_punchcard_filled) {

            view = getLayoutInflater().inflate(
                    R.layout.view_list_item_punchcard_filled, parent, false);

            viewHolder = new FilledPunchcardViewHolder();
            viewHolder.organizationImageView = (ImageView) view
                    .findViewById(R.id.icon_organization);
            viewHolder.organizationTextView = (TextView) view
                    .findViewById(R.id.text_organization);
            viewHolder.offerTextView = (TextView) view.findViewById(R.id.text_offer);
            viewHolder.messageTextView = (TextView) view.findViewById(R.id.text_message);
            viewHolder.validityTextView = (TextView) view.findViewById(R.id.text_validity);

            view.setTag(viewHolder);

        } else {

            viewHolder = (FilledPunchcardViewHolder) view.getTag();

        }

        mPicasso.cancelRequest(viewHolder.organizationImageView);

        final String logoUrl = punchcard.getLogoUrl();

        if (StringUtil.length(logoUrl) > 0) {

            mPicasso.load(logoUrl).into(viewHolder.organizationImageView);

        } else {

            viewHolder.organizationImageView.setImageDrawable(null);

        }

        viewHolder.organizationTextView.setText(punchcard.getOrganizationName());
        viewHolder.offerTextView.setText(punchcard.getOffer());
        viewHolder.messageTextView.setText(punchcard.getMessage());
        // The redemption expiration text is rendered as HTML through CompatUtils.Html.fromHtml.
        viewHolder.validityTextView.setText(CompatUtils.Html
                .fromHtml(punchcard.getRedemptionExpiration()));

        return view;

    }

    /**
     * Forwards the click only when a listener is set.
     */
    private final void onScanViewClicked(final View scanView) {

        if (mListener != null) {

            mListener.onScanViewClicked(scanView);

        }

    }

    /**
     * Sets punchcard scan view listener on the adapter.
     *
     * @param listener is the listener to be set on the adapter.
     */
    public final void setListener(final Listener listener) {

        mListener = listener;

    }

}
