/*
 * Lists one location's punchcards in two sections: filled cards, whose punches equal the number
 * required, and active cards, which are all the others. The lists fade in once they are built.
 * Tapping an active card logs a scan event and opens the scanner. Tapping a filled card opens the
 * details screen with trimmed copies of the location and the card. Both screens report back
 * through onActivityResult: scanned cards replace matching entries and redeemed cards are dropped,
 * then the lists are rebuilt and the listener is told. setup needs both a location and the view,
 * so setLocation runs it only when a view exists, and onActivityCreated covers a location that was
 * set earlier.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrebex.android.util.SafeComparator;

import java.util.ArrayList;
import java.util.List;

import net.obriro.android.CBApplication;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBPunchScannerActivity;
import net.obriro.android.activity.CBPunchcardDetailsActivity;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBPunchcardStatusView;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.PunchcardRedemption;

public final class CBLocationPunchcardsFragment extends CBBaseFragment {

    // Constants
    private static final int REQUEST_CODE_PUNCHCARD_SCANNER = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_PUNCHCARD_DETAILS = ++REQUEST_CODE_GENERATOR;

    /**
     * Key and values for the unstructured data on the scan-request event: yes whenever the
     * networking mode is anything other than ONLINE.
     */
    private static final String EVENT_PROPERTY_OFFLINE      = "offline";
    private static final String EVENT_PROPERTY_VALUE_YES    = "yes";
    private static final String EVENT_PROPERTY_VALUE_NO     = "no";

    // Members
    private CBLocation mLocation;
    private Listener mListener;
    /**
     * The section containers are shown or hidden as a whole, and the inner containers below hold
     * one inflated item view per card.
     */
    private ViewGroup mFilledPunchcardsSectionContainer;
    private ViewGroup mActivePunchcardsSectionContainer;
    private ViewGroup mFilledPunchcardsContainer;
    private ViewGroup mActivePunchcardsContainer;
    /**
     * Shared by every item view built in setup; it reads the card from the view's tag, which setup
     * sets before attaching the listener.
     */
    private View.OnClickListener mClickListener;

    // Overrides
    // =====================================================================================
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                switch (v.getId()) {
                case R.id.view_list_item_punchcard_active:
                    onActivePunchcardsSelected((CBPunchcard) v.getTag());
                    break;
                case R.id.view_list_item_punchcard_filled:
                    onFilledPunchcardsSelected((CBPunchcard) v.getTag());
                    break;
                default:
                }
            }
        };
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_location_punchcards, container, false);
        String activePunchcardsDescription =
                CBLocalizationManager.getInstance().getString("location_details_punchcards_active_message");

        mFilledPunchcardsSectionContainer =
                (ViewGroup) view.findViewById(R.id.container_section_filled_punchcards);

        mFilledPunchcardsContainer =
                 mFilledPunchcardsSectionContainer.findViewById(R.id.container_filled_punchcards);

        mActivePunchcardsSectionContainer =
                (ViewGroup) view.findViewById(R.id.container_section_active_punchcards);

        mActivePunchcardsContainer =
                mActivePunchcardsSectionContainer.findViewById(R.id.container_active_punchcards);

        SpannableStringBuilder activePunchcardsTitle = new SpannableStringBuilder();

        // The localized message and its blank-line separator are only prepended when the message
        // has length; otherwise the title is just the available-punchcards string.
        if (StringUtil.length(activePunchcardsDescription) > 0) {

           activePunchcardsTitle
              .append(CompatUtils.Html.fromHtml(activePunchcardsDescription))
              .append("\n\n");
        }

        activePunchcardsTitle.append(getString(R.string.KAvailablePunchcards));

        ((TextView) mActivePunchcardsSectionContainer.findViewById(R.id.text_title_active))
                .setText(activePunchcardsTitle);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // setLocation skips setup while getView is still null, so a location set before the view
        // existed is rendered here.
        if (mLocation != null) {

            setup();
        }
    }

    // Implementation
    // =====================================================================================
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_PUNCHCARD_SCANNER) {

            if (resultCode == Activity.RESULT_OK) {

                // A missing intent or extra gives length 0, and a null array is then passed on.
                // Each element is cast, so the scanner has to put CBPunchcard instances in the
                // array.
                Parcelable[] parcelables = (data != null) ? data.getParcelableArrayExtra("SCANNED_PUNCHCARDS") : null;
                int length = ArrayUtil.length(parcelables);
                CBPunchcard[] punchcardArray = null;

                if (length > 0) {

                    punchcardArray = new CBPunchcard[length];

                    for (int i = 0; i < length; i++) {

                        punchcardArray[i] = (CBPunchcard) parcelables[i];
                    }
                }

                // Called even with a null array, so the listener still hears about a scan that
                // returned nothing.
                onPunchcardScanComplete(punchcardArray);
            }

        } else if (requestCode == REQUEST_CODE_PUNCHCARD_DETAILS) {

            if (resultCode == Activity.RESULT_OK) {

                // The redemption comes from the result intent and drives the removal of the
                // redeemed card from the list.
                onPunchcardRedeemed((CBRedemption) data.getParcelableExtra("EXTRA_REDEMPTION"));
            }

        } else {

            // Any other request code belongs to the base fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void setListener(Listener listener) {

       mListener = listener;
    }

    public final void setLocation(CBLocation location) {

        mLocation = location;
        // Before onCreateView the containers are unset, so setup waits for onActivityCreated.
        if (getView() != null) {

            setup();
        }
    }

    // Private Methods
    // =====================================================================================
    private final void setup() {

        // Clearing first makes repeated calls rebuild the lists instead of appending duplicates.
        mFilledPunchcardsContainer.removeAllViews();
        mActivePunchcardsContainer.removeAllViews();

        CBPunchcard punchcard;
        Punchcard[] punchcards = (mLocation == null) ? null : mLocation.getPunchcards();
        List<CBPunchcard> filledPunchcards = new ArrayList<>();
        List<CBPunchcard> activePunchcards = new ArrayList<>();

        if (ArrayUtil.length(punchcards) > 0) {

            for (Punchcard punchcardItem : punchcards) {

                // Plain Punchcard entries are wrapped so that every tag, and the cast in the click
                // listener, is a CBPunchcard.
                punchcard = (punchcardItem instanceof CBPunchcard) ? (CBPunchcard) punchcardItem : new CBPunchcard(punchcardItem);

                // Only an exact match counts as filled: 10 of 10 is filled, while 7 of 10, or any
                // count other than the required one, goes to active.
                if (punchcard.getPunches() == punchcard.getPunchesRequired()) {

                    filledPunchcards.add(punchcard);

                } else {

                    activePunchcards.add(punchcard);
                }
            }
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout.LayoutParams layoutParams;
        View punchcardItemView;

        if (filledPunchcards.size() == 0) {

            mFilledPunchcardsSectionContainer.setVisibility(View.GONE);

        } else {

            mFilledPunchcardsSectionContainer.setVisibility(View.VISIBLE);

            for (CBPunchcard item : filledPunchcards) {

                punchcardItemView =
                        inflater.inflate(R.layout.view_list_item_punchcard_filled, mFilledPunchcardsContainer, false);

                punchcardItemView.setTag(item);
                punchcardItemView.setOnClickListener(mClickListener);

                // hide organization
                punchcardItemView.findViewById(R.id.container_organization).setVisibility(View.GONE);

                ((TextView) punchcardItemView.findViewById(R.id.text_offer))
                        .setText(item.getOffer());

                ((TextView) punchcardItemView.findViewById(R.id.text_message))
                        .setText(item.getMessage());

                ((TextView) punchcardItemView.findViewById(R.id.text_validity))
                        .setText(CompatUtils.Html.fromHtml(item.getRedemptionExpiration()));

                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The first item gets no top margin and later items use the container's top
                // padding as the gap; with 8px padding, items are spaced 8px apart.
                layoutParams.topMargin = (mFilledPunchcardsContainer.getChildCount() > 0) ? mFilledPunchcardsContainer.getPaddingTop() : 0;

                mFilledPunchcardsContainer.addView(punchcardItemView, layoutParams);
            }
        }

        if (activePunchcards.size() == 0) {

            mActivePunchcardsSectionContainer.setVisibility(View.GONE);

        } else {

            mActivePunchcardsSectionContainer.setVisibility(View.VISIBLE);

            for (CBPunchcard item : activePunchcards) {

                punchcardItemView =
                        inflater.inflate(R.layout.view_list_item_punchcard_active, mActivePunchcardsContainer, false);

                punchcardItemView.setTag(item);
                punchcardItemView.setOnClickListener(mClickListener);

                // hide organization
                punchcardItemView.findViewById(R.id.container_organization).setVisibility(View.GONE);

                ((TextView) punchcardItemView.findViewById(R.id.text_offer))
                        .setText(item.getOffer());

                ((TextView) punchcardItemView.findViewById(R.id.text_message))
                        .setText(item.getMessage());

                CBPunchcardStatusView punchcardStatusView =
                        (CBPunchcardStatusView) punchcardItemView.findViewById(R.id.view_punchcard_status);

                punchcardStatusView.setPunchesRequired(item.getPunchesRequired());
                punchcardStatusView.setPunches(item.getPunches());
                punchcardStatusView.setPunchesPending(item.getPendingPunches());
                // The spoken count adds pending punches to actual ones: 3 punches plus 1 pending
                // of 10 formats the string with 4 and 10.
                punchcardStatusView.setContentDescription(
                       String.format(getString(R.string.AXOutOfYPunchesFmt), item.getPunches() + item.getPendingPunches(), item.getPunchesRequired()));

                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = (mActivePunchcardsContainer.getChildCount() > 0) ? mActivePunchcardsContainer.getPaddingTop() : 0;

                mActivePunchcardsContainer.addView(punchcardItemView, layoutParams);
            }
        }

        // The hook view is the first child of a section container, with filled checked first; it
        // only needs to be in the tree so its pre-draw fires.
        View startDelayView = null;

        if (mFilledPunchcardsSectionContainer.getChildCount() > 0) {

            startDelayView = mFilledPunchcardsSectionContainer.getChildAt(0);

        } else if (mActivePunchcardsSectionContainer.getChildCount() > 0) {

            startDelayView = mActivePunchcardsSectionContainer.getChildAt(0);
        }

        if (startDelayView != null) {

            // animate the sections' children into view
            final View listenerView = startDelayView;
            // The listener removes itself first, so the fade runs on the next draw only and not on
            // every frame.
            startDelayView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    listenerView.getViewTreeObserver().removeOnPreDrawListener(this);

                    int startDelay = 0;
                    ViewGroup[] containers = new ViewGroup[] {
                            mFilledPunchcardsSectionContainer,
                            mActivePunchcardsSectionContainer
                    };

                    // Each child of the section containers (not each card) fades over 150ms. The
                    // delay grows by 37ms per child across both sections, giving 0, 37, 74…
                    // Children of a GONE section still use up a slot.
                    for (int containerIdx = 0; containerIdx < containers.length; ++containerIdx) {
                        ViewGroup container = containers[containerIdx];
                        int count = container.getChildCount();
                        if (count > 0) {

                            View optionView;
                            for (int i = 0; i < count; ++i) {
                                optionView = container.getChildAt(i);
                                optionView.setAlpha(0.0f);
                                optionView.animate()
                                        .setDuration(150)
                                        .setStartDelay(startDelay)
                                        .alpha(1.0f)
                                        .start();
                                startDelay += 37;
                            }
                        }
                    }

                    // Returning true lets this frame draw, with the children starting at alpha 0.
                    return true;
                }
            });
        }
    }

    private final void onFilledPunchcardsSelected(CBPunchcard punchcard) {

        // Coupons, punchcards and redemption locations are nulled on the copies passed to the
        // details screen, not on mLocation or the tagged card.
        CBLocation location = new CBLocation(mLocation);
        CBPunchcard punchcard2 = new CBPunchcard(punchcard);

        location.setCoupons(null);
        location.setPunchcards(null);
        punchcard2.setRedemptionLocations(null);

        Intent intent = new Intent(getActivity(), CBPunchcardDetailsActivity.class)
                .putExtra("EXTRA_PUNCHCARD", punchcard2)
                .putExtra("EXTRA_LOCATION", location)
                .putExtra("EXTRA_RELOAD_REQUIRED", true);

        startActivityForResult(intent, REQUEST_CODE_PUNCHCARD_DETAILS);
    }

    /**
     * The tapped card is not passed on; the scanner is opened bare and reports what it scanned
     * through the result.
     */
    private final void onActivePunchcardsSelected(CBPunchcard punchcard) {

        // Log the punchcard scan request
        CBLogger.getInstance().logWithLocation(
                new CBEvent(EventType.SCAN_PUNCHCARD_FROM_LOCATION)
                        .setLocation(mLocation)
                        .setUnstructuredData(
                                new CBUnstructuredEventData()
                                        .put(EVENT_PROPERTY_OFFLINE, getNetworkingMode() != CBApplication.NetworkingMode.ONLINE
                                                ? EVENT_PROPERTY_VALUE_YES : EVENT_PROPERTY_VALUE_NO)),
                getWorkerHandler());

        startActivityForResult(
                new Intent(getActivity(), CBPunchScannerActivity.class), REQUEST_CODE_PUNCHCARD_SCANNER);
    }

    /**
     * Replaces entries of the location's punchcard array in place with scanned cards that share
     * both the location's organization id and a card id. It rebuilds only when something was
     * replaced.
     */
    private final void onPunchcardScanComplete(CBPunchcard[] punchcards) {

        boolean updated = false;

        if (mLocation != null) {

            int punchcardsLength = ArrayUtil.length(punchcards);

            if (punchcardsLength > 0) {

                String organizationId = mLocation.getOrganizationId();
                String punchcardId;
                Punchcard[] rPunchcards = mLocation.getPunchcards();
                int rPunchcardsLength = ArrayUtil.length(rPunchcards);

                if (rPunchcardsLength > 0) {

                    for (int i = 0; i < punchcardsLength; i++) {

                        final CBPunchcard punchcard = punchcards[i];

                        // Scanned cards from another organization are ignored; SafeComparator
                        // returning 0 means the strings are equal.
                        if (SafeComparator.STRING.compare(organizationId, punchcard.getOrganizationId()) == 0) {

                            punchcardId = punchcard.getId();

                            for (int j = 0; j < rPunchcardsLength; j++) {

                                final Punchcard rPunchcard = rPunchcards[j];

                                if (SafeComparator.STRING.compare(punchcardId, rPunchcard.getId()) == 0) {

                                    rPunchcards[j] = punchcard;
                                    updated = true;
                                    // Stop at the first id match, so each scanned card replaces at
                                    // most one entry.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (updated) {

                setup();
            }
        }

        // Notify the listener
        if (mListener != null) {

            // The listener is notified whether or not anything matched, and even when mLocation is
            // null.
            mListener.onPunchcardScanComplete(punchcards);
        }
    }

    private final void onPunchcardRedeemed(CBRedemption redemption) {

        if (mLocation != null) {

            // Only the first punchcard redemption is used. The removal is matched on the user
            // punchcard id, not on the card id used by the scan path.
            PunchcardRedemption[] redemptions = redemption.getPunchcardRedemptions();
            if (ArrayUtil.length(redemptions) > 0) {

                Punchcard[] punchcards = mLocation.getPunchcards();
                int length = ArrayUtil.length(punchcards);
                Punchcard[] validPunchcards = null;

                // With zero or one card the location's punchcards become null, so a single card is
                // dropped whatever its id. With more, cards A, B, C and a redemption of B's user
                // punchcard id leave [A, C].
                if (length > 1) {

                    final String punchcardId = redemptions[0].getRedeemableId();
                    ArrayList<Punchcard> validPunchcardList = new ArrayList<>();
                    Punchcard punchcard;

                    for (int i = 0; i < length; i++) {

                        punchcard = punchcards[i];
                        if (SafeComparator.STRING.compare(punchcardId, punchcard.getUserPunchcardId()) != 0) {

                            validPunchcardList.add(punchcard);
                        }
                    }

                    validPunchcards = validPunchcardList.toArray(new Punchcard[validPunchcardList.size()]);
                }

                mLocation.setPunchcards(validPunchcards);
                // The same object is stored again, which re-runs setup when the view exists.
                setLocation(mLocation);
            }
        }

        // Notify the listener
        if (mListener != null) {

            mListener.onRedemption(redemption);
        }
    }

    // Listener Interface
    // =====================================================================================
    public interface Listener {
        void onPunchcardScanComplete(CBPunchcard[] punchcards);
        void onRedemption(CBRedemption redemption);
    }
}
