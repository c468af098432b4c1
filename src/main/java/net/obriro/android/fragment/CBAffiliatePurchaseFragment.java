/*
 * Offers a purchase to a user who came through an affiliate. Once the activity exists, the message
 * and button label are filled from localized strings with the affiliate's name. The positive
 * button opens the purchase screen for a result. RESULT_OK reports onPurchased to the listener,
 * and any other result, or a back press forwarded by the host, reports onCancel.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBPurchaseActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Affiliate;

public final class CBAffiliatePurchaseFragment extends CBBaseFragment {

    /**
     * Set by the host through setListener to receive exactly one outcome per finished purchase
     * attempt.
     */
    public interface Listener {

        void onCancel();

        void onPurchased();
    }

    private static final int REQUEST_CODE_PURCHASE = ++REQUEST_CODE_GENERATOR;

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {
            // Only the positive button is wired to this listener.
            if (v.getId() == R.id.button_positive) {
                onPositiveButtonClicked();
            }
        }
    };

    /**
     * Optional. While it is null, outcomes are silently dropped.
     */
    private Listener mListener;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_affiliate_purchase, container, false);
        view.findViewById(R.id.button_positive).setOnClickListener(mClickListener);
        return view;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup runs here because it needs getView(), and the view exists by this point.
        setup();
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_PURCHASE) {
            // Any result other than RESULT_OK, including the user backing out of the purchase
            // screen, counts as a cancel.
            if (resultCode == Activity.RESULT_OK) {
                onPurchased();
            }
            else {
                onCancel();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The fragment does not hook the back key itself, so the host activity must call this to
     * report the cancel.
     */
    public final void onBackPressed() {
        onCancel();
    }

    /* Input */

    private void onPositiveButtonClicked() {
        final Intent intent = new Intent(getActivity(), CBPurchaseActivity.class);
        // Opens the purchase tab, skips the become-promoter check and finishes right after
        // purchase, so control returns here through onActivityResult.
        intent.putExtra("EXTRA_SELECTED_TAB", R.id.radio_tab_purchase);
        intent.putExtra("CHECK_BECOME_PROMOTER", false);
        intent.putExtra("JUST_FINISH_ON_PURCHASE", true);
        startActivityForResult(intent, REQUEST_CODE_PURCHASE);
    }

    private void onCancel() {
        // The field is read once into a local, so the null check and the call use the same
        // listener.
        final Listener listener = mListener;
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void onPurchased() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.onPurchased();
        }
    }

    /* Setup */

    private void setup() {
        final View view = getView();
        if (view == null) {
            return;
        }

        // The chain assumes a session with user details. Only the affiliate is allowed to be null.
        final Affiliate affiliate       = CBApiManager.getInstance().getUserSession().getUserDetails().getAffiliate();
        final String affiliateName      = affiliate != null ? affiliate.getName() : null;

        // With no affiliate name, the layout's own message and label stay in place.
        if (StringUtil.length(affiliateName) > 0) {
            // replace() substitutes every {affiliate_name} in the localized template, and the
            // result is then parsed as HTML for the message.
            final CBLocalizationManager localizationManager = CBLocalizationManager.getInstance();
            ((TextView) view.findViewById(R.id.text_message)).setText(CompatUtils.Html.fromHtml(localizationManager.getString("affiliate_purchase_benefit_description").replace("{affiliate_name}", affiliateName)));
            ((Button) view.findViewById(R.id.button_positive)).setText(localizationManager.getString("affiliate_purchase_benefit_button_label"));
        }
    }

    /* Accessors */

    public final void setListener(final Listener listener) {
        mListener = listener;
    }
}
