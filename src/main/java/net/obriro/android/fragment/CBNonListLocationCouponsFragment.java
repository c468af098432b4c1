/*
 * Shows a location's coupons in two stacked sections built straight into view groups: coupons the
 * user can redeem now, and coupons that need full access (or, for paying users, ones already
 * redeemed). setup() empties and rebuilds both sections, but only once the fragment has both a
 * view and a location, so it runs from onCreateView or from setLocation, whichever comes second.
 * Row taps and the purchase button share one click listener, which opens the details screen for a
 * result, the full access preview or the purchase screen. A redemption result from the details
 * screen removes or marks the coupon in the location, rebuilds the sections through setLocation,
 * and then tells the Listener.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.obriro.android.CBApplication;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBCouponDetailsActivity;
import net.obriro.android.activity.CBFullAccessCouponPreviewActivity;
import net.obriro.android.activity.CBPurchaseActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.model.CBCoupon;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.CouponRedemption;

public final class CBNonListLocationCouponsFragment extends CBLocationCouponsFragment {
    /**
     * Takes the next value from the inherited counter when the class is initialised, so this code
     * differs from codes taken earlier from that counter; onActivityResult uses it to pick out
     * results from the details screen.
     */
    private static final int REQUEST_CODE_COUPON_DETAILS = ++REQUEST_CODE_GENERATOR;

    private Picasso mPicasso;

    private ViewGroup mAvailableCouponsSectionContainer;
    private ViewGroup mAvailableCouponsContainer;

    private ViewGroup mFullAccessCouponsSectionContainer;
    private ViewGroup mFullAccessCouponsContainer;
    private Button mPurchaseButton;

    /**
     * Created in onCreate, so it must exist before onCreateView gives it to the purchase button
     * and setup gives it to each row.
     */
    private View.OnClickListener mClickListener;

    /**
     * Set through setListener and may stay null; onCouponRedeemed checks it before calling.
     */
    private Listener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One shared Picasso instance loads every row logo in setup.
        mPicasso = CBPicassoManager.getInstance().getPicasso();
        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatches on the clicked view's own id, so the root views of the two row
                // layouts must carry these ids; the row tag holds the CBCoupon that setup stored
                // on it, and any other id is ignored.
                switch (v.getId()) {
                    case R.id.view_list_item_coupon_available: {
                        onCouponSelected((CBCoupon) v.getTag());
                        break;
                    }
                    case R.id.view_list_item_coupon_unavailable: {
                        onUnavailableCouponSelected((CBCoupon) v.getTag());
                        break;
                    }
                    case R.id.button_purchase: {
                        onGetFullAccessButtonPressed();
                        break;
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_non_list_location_coupons, container, false);
        mAvailableCouponsSectionContainer = (ViewGroup) view.findViewById(R.id.container_section_available_coupons);
        mAvailableCouponsContainer = (ViewGroup) mAvailableCouponsSectionContainer.findViewById(R.id.container_available_coupons);
        mFullAccessCouponsSectionContainer = (ViewGroup) view.findViewById(R.id.container_section_full_access_coupons);
        mFullAccessCouponsContainer = (ViewGroup) mFullAccessCouponsSectionContainer.findViewById(R.id.container_full_access_coupons);
        mPurchaseButton = (Button) view.findViewById(R.id.button_purchase);
        mPurchaseButton.setOnClickListener(mClickListener);
        // The location can be set before or after the view is created; this call handles the case
        // where the location came first, and setLocation handles the other order.
        if (getLocation() != null) {
            setup();
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the coupon details screen are handled here; every other request code
        // goes to the superclass.
        if (requestCode == REQUEST_CODE_COUPON_DETAILS) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the details screen is expected to return an intent carrying the
                // redemption; a null data intent would fail here.
                final CBRedemption redemption = (CBRedemption) data.getParcelableExtra("EXTRA_REDEMPTION");
                onCouponRedeemed(redemption);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void setLocation(CBLocation location) {
        super.setLocation(location);
        // Before onCreateView there are no containers yet, so the rebuild waits until onCreateView
        // finds the location already set.
        if (getView() != null) {
            setup();
        }
    }

    private void setup() {
        // Both containers and the registered views are cleared first, so that calling setup again
        // after a redemption does not duplicate rows; each row added below is registered again.
        mAvailableCouponsContainer.removeAllViews();
        mFullAccessCouponsContainer.removeAllViews();
        clearRegisteredCouponViews();
        
        // The account type decides how coupons are split: paying covers both the paid and the
        // trial full access types.
        final AccountType accountType = CBApiManager.getInstance().getUserSession().getUserDetails().getAccountType();
        final boolean isPayingCustomer = (
                accountType == AccountType.FULL_ACCESS_PAID ||
                accountType == AccountType.FULL_ACCESS_TRIAL
        );
        final List<CBCoupon> availableCoupons = new ArrayList<CBCoupon>();
        final List<CBCoupon> fullAccessCoupons = new ArrayList<CBCoupon>();
        
        // A null location or an empty coupon array leaves both lists empty, so both sections end
        // up hidden.
        final Coupon[] coupons = (getLocation() != null ? getLocation().getCoupons() : null);
        if (ArrayUtil.length(coupons) > 0) {
            // Paying users see unredeemed coupons as available and redeemed ones in the second
            // section; other users get every FULL_ACCESS coupon in the second section. For
            // example, a non-paying user with three coupons, one of type FULL_ACCESS, gets two
            // available rows and one full access row.
            if (isPayingCustomer) {
                for (final Coupon coupon : coupons) {
                    if (coupon.isRedeemed()) {
                        fullAccessCoupons.add(new CBCoupon(coupon));
                    } else {
                        availableCoupons.add(new CBCoupon(coupon));
                    }
                }
            } else {
                for (final Coupon coupon : coupons) {
                    if (coupon.getType() == Coupon.Type.FULL_ACCESS) {
                        fullAccessCoupons.add(new CBCoupon(coupon));
                    } else {
                        availableCoupons.add(new CBCoupon(coupon));
                    }
                }
            }
        }
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Compiled once and reused to split each row's end date.
        final Pattern dashPattern = Pattern.compile("-");
        
        // Display the coupons the user can redeem
        if (availableCoupons.size() == 0) {
            mAvailableCouponsSectionContainer.setVisibility(View.GONE);
        } else {
            mAvailableCouponsSectionContainer.setVisibility(View.VISIBLE);
            
            // A leading separator comes first and each row is followed by its own separator, so n
            // coupons give 2n + 1 children; for example, two coupons give five.
            final View firstSeparator = inflater.inflate(R.layout.view_offer_separator, mAvailableCouponsContainer, false);
            firstSeparator.setBackgroundResource(R.drawable.background_divider_dashed);
            mAvailableCouponsContainer.addView(firstSeparator);
            for (final CBCoupon coupon : availableCoupons) {
                final String logoUrl = coupon.getLogoUrl();
                final String offer = coupon.getOffer();
                final String validity = coupon.getExpiration();
                
                final View v = inflater.inflate(R.layout.view_list_item_coupon_available, mAvailableCouponsContainer, false);
                v.setTag(coupon);
                v.setOnClickListener(mClickListener);
                
                final ImageView imageView = (ImageView) v.findViewById(R.id.image_logo);
                final TextView offerTextView = (TextView)v.findViewById(R.id.text_offer);
                final TextView validityTextView = (TextView)v.findViewById(R.id.text_validity);
                
                // With no logo URL Picasso is skipped and the image view keeps whatever the layout
                // gives it.
                if (logoUrl != null && logoUrl.length() > 0) {
                    mPicasso.load(logoUrl).into(imageView);
                }
                
                v.findViewById(R.id.icon_new).setVisibility(coupon.isNew() ? View.VISIBLE : View.GONE);
                v.findViewById(R.id.icon_expiring).setVisibility(coupon.isExpiring() ? View.VISIBLE : View.GONE);
                v.findViewById(R.id.icon_popular).setVisibility(coupon.isPopular() ? View.VISIBLE : View.GONE);
                v.findViewById(R.id.icon_online).setVisibility(coupon.isOnline() ? View.VISIBLE : View.GONE);
                
                offerTextView.setText(offer);
                offerTextView.setMaxLines(2);
                
                // Display the expiration, falling back to the end date (yyyy-mm-dd)
                if (validity != null && validity.length() > 0) {
                    validityTextView.setText(CompatUtils.Html.fromHtml(validity));
                } else {
                    final String endDate = coupon.getEndDate();
                    if (endDate != null && endDate.length() > 0) {
                        // For a yyyy-mm-dd end date the three fields are passed as month, day and
                        // year to the format string; an end date that does not split into exactly
                        // three fields leaves the validity text empty.
                        final String[] fields = dashPattern.split(endDate);
                        if (fields != null && fields.length == 3) {
                            validityTextView.setText(String.format(getString(R.string.KExpirationFmt), fields[1], fields[2], fields[0]));
                        } else {
                            validityTextView.setText(null);
                        }
                    } else {
                        validityTextView.setText(null);
                    }
                }
                
                mAvailableCouponsContainer.addView(v);
                registerCouponView(v);
                
                final View separator = inflater.inflate(R.layout.view_offer_separator, mAvailableCouponsContainer, false);
                separator.setBackgroundResource(R.drawable.background_divider_dashed);
                mAvailableCouponsContainer.addView(separator);
            }
            
            // This one-shot listener removes itself on the first layout after the rows are added,
            // then reports the new visible coupon views to the superclass.
            mAvailableCouponsContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mAvailableCouponsContainer.removeOnLayoutChangeListener(this);
                    onVisibleCouponViewsChanged();
                }
            });
        }
        
        // Display the full access coupons, or the already redeemed
        // coupons for full access users
        if (fullAccessCoupons.size() == 0) {
            mFullAccessCouponsSectionContainer.setVisibility(View.GONE);
        } else {
            mFullAccessCouponsSectionContainer.setVisibility(View.VISIBLE);
            
            final View firstSeparator = inflater.inflate(R.layout.view_offer_separator, mFullAccessCouponsContainer, false);
            firstSeparator.setBackgroundResource(R.drawable.background_divider_dashed);
            mFullAccessCouponsContainer.addView(firstSeparator);
            for (final CBCoupon item : fullAccessCoupons) {
                final String logoUrl = item.getLogoUrl();
                final String offer = item.getOffer();
                final String validity = item.getExpiration();
                
                // Unavailable rows use the layout whose id sends taps to the full access preview
                // instead of the details screen.
                final View v = inflater.inflate(R.layout.view_list_item_coupon_unavailable, mFullAccessCouponsContainer, false);
                v.setTag(item);
                v.setOnClickListener(mClickListener);
                
                final ImageView imageView = (ImageView) v.findViewById(R.id.image_logo);
                final TextView offerTextView = (TextView)v.findViewById(R.id.text_offer);
                final TextView validityTextView = (TextView)v.findViewById(R.id.text_validity);
                
                if (logoUrl != null && logoUrl.length() > 0) {
                    mPicasso.load(logoUrl).into(imageView);
                }
                
                v.findViewById(R.id.icon_new).setVisibility(item.isNew() ? View.VISIBLE : View.GONE);
                v.findViewById(R.id.icon_expiring).setVisibility(item.isExpiring() ? View.VISIBLE : View.GONE);
                v.findViewById(R.id.icon_popular).setVisibility(item.isPopular() ? View.VISIBLE : View.GONE);
                v.findViewById(R.id.icon_online).setVisibility(item.isOnline() ? View.VISIBLE : View.GONE);
                
                offerTextView.setText(offer);
                offerTextView.setMaxLines(2);
                
                // Display the expiration, falling back to the end date (yyyy-mm-dd)
                if (validity != null && validity.length() > 0) {
                    validityTextView.setText(CompatUtils.Html.fromHtml(validity));
                } else {
                    final String endDate = item.getEndDate();
                    if (endDate != null && endDate.length() > 0) {
                        final String[] fields = dashPattern.split(endDate);
                        if (fields != null && fields.length == 3) {
                            validityTextView.setText(String.format(getString(R.string.KExpirationFmt), fields[1], fields[2], fields[0]));
                        } else {
                            validityTextView.setText(null);
                        }
                    } else {
                        validityTextView.setText(null);
                    }
                }
                
                // The redeemed label shows only for coupons already marked redeemed, which, for
                // paying users, is every row in this section.
                v.findViewById(R.id.text_redeemed).setVisibility(item.isRedeemed() ? View.VISIBLE : View.GONE);
                
                mFullAccessCouponsContainer.addView(v);
                registerCouponView(v);
                
                final View separator = inflater.inflate(R.layout.view_offer_separator, mFullAccessCouponsContainer, false);
                separator.setBackgroundResource(R.drawable.background_divider_dashed);
                mFullAccessCouponsContainer.addView(separator);
            }
            
            final TextView fullAccessLabelTextView = (TextView) mFullAccessCouponsSectionContainer.findViewById(R.id.text_full_access_label);
            // Paying users see refill wording in both the section label and the button; other
            // users see the get-full-access wording.
            fullAccessLabelTextView.setText(isPayingCustomer ? R.string.KAvailableWithFullAccessRefill : R.string.KAvailableWithFullAccess);
            
            final CBApplication.NetworkingMode networkingMode = getNetworkingMode();
            // The purchase button is shown only when the app is online, and it is only updated
            // while this section has coupons.
            if (networkingMode == CBApplication.NetworkingMode.ONLINE) {
                mPurchaseButton.setVisibility(View.VISIBLE);
                mPurchaseButton.setText(isPayingCustomer ? R.string.KRefillFullAccess : R.string.KGetFullAccess);
            } else {
                mPurchaseButton.setVisibility(View.GONE);
            }
            
            
            mFullAccessCouponsContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mFullAccessCouponsContainer.removeOnLayoutChangeListener(this);
                    onVisibleCouponViewsChanged();
                }
            });
        }
        
        
        // The first child is always the leading separator of whichever section has rows, and its
        // first layout starts the fade-in for both sections.
        View firstView = null;
        if (mAvailableCouponsContainer.getChildCount() > 0) {
            firstView = mAvailableCouponsContainer.getChildAt(0);
        } else if (mFullAccessCouponsContainer.getChildCount() > 0) {
            firstView = mFullAccessCouponsContainer.getChildAt(0);
        }
        if (firstView != null) {
            final View referenceView = firstView;
            firstView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    referenceView.removeOnLayoutChangeListener(this);
                    
                    // The delay carries on across both sections and grows by 37 ms for each
                    // non-separator child, so rows fade in one after another over 150 ms each. For
                    // example, with two available coupons the children start at 0, 0, 37, 37 and
                    // 74 ms, and the full access section continues from 74 ms.
                    int animationDelay = 0;
                    final ViewGroup[] sectionContainers = new ViewGroup[] { mAvailableCouponsContainer, mFullAccessCouponsContainer };
                    for (final ViewGroup sectionContainer : sectionContainers) {
                        final int childCount = sectionContainer.getChildCount();
                        if (childCount > 0) {
                            
                            // Fade in the child views one after another
                            for (int index = 0; index < childCount; ++index) {
                                final View childView = sectionContainer.getChildAt(index);
                                childView.setAlpha(0f);
                                childView.animate().setDuration(150).setStartDelay(animationDelay).alpha(1f).start();
                                
                                // Separators take the current delay without adding to it, so each
                                // one fades in together with the row that follows it.
                                if (childView.getId() != R.id.view_offer_separator) {
                                    animationDelay += 37;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    // Open coupon detail view for the selected redeemable coupon
    private void onCouponSelected(CBCoupon coupon) {
        final Intent intent = new Intent(getActivity(), CBCouponDetailsActivity.class);
        
        // Copies of the location and coupon without their coupon,
        // punchcard and redemption location lists
        final CBLocation location = new CBLocation(getLocation());
        // The coupon, punchcard and redemption location lists are removed only from these new
        // objects; the fragment's own location keeps its coupon list for onCouponRedeemed.
        final CBCoupon selectedCoupon = new CBCoupon(coupon);
        location.setCoupons(null);
        location.setPunchcards(null);
        selectedCoupon.setRedemptionLocations(null);
        
        intent.putExtra("EXTRA_LOCATION", location);
        intent.putExtra("EXTRA_COUPON", selectedCoupon);
        intent.putExtra("EXTRA_RELOAD_REQUIRED", true);
        
        // Started for a result so that a redemption made on the details screen comes back through
        // onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_COUPON_DETAILS);
    }

    // Open the full access preview for the selected unavailable coupon
    private void onUnavailableCouponSelected(CBCoupon coupon) {
        final Intent intent = new Intent(getActivity(), CBFullAccessCouponPreviewActivity.class);
        
        // Copies of the location and coupon without their coupon,
        // punchcard and redemption location lists
        final CBLocation location = new CBLocation(getLocation());
        final CBCoupon selectedCoupon = new CBCoupon(coupon);
        location.setCoupons(null);
        location.setPunchcards(null);
        selectedCoupon.setRedemptionLocations(null);
        
        intent.putExtra("EXTRA_LOCATION", location);
        intent.putExtra("EXTRA_COUPON", selectedCoupon);
        intent.putExtra("EXTRA_RELOAD_REQUIRED", true);
        // The preview is started without a result, so nothing from it reaches onCouponRedeemed.
        intent.putExtra("EXTRA_IS_PREVIEW", true);
        
        startActivity(intent);
    }

    private void onCouponRedeemed(CBRedemption redemption) {
        final CBLocation location = getLocation();
        if (location != null) {
            // A redemption with no coupon redemptions leaves the location as it is, but the
            // listener below is still called.
            final CouponRedemption[] couponRedemptions = redemption.getCouponRedemptions();
            int numRedemptions = (couponRedemptions != null ? couponRedemptions.length : 0);
            if (numRedemptions > 0) {
                
                // Drop the redeemed coupon from the list, or mark it
                // as redeemed if it is a full access coupon
                final Coupon[] coupons = location.getCoupons();
                int numCoupons = (coupons != null ? coupons.length : 0);
                Coupon[] redeemedCoupons = null;
                if (numCoupons > 0) {
                    // Only the first coupon redemption's redeemable id is matched against the
                    // location's coupons.
                    final String redeemableId = couponRedemptions[0].getRedeemableId();
                    final List<Coupon> newCoupons = new ArrayList<Coupon>();
                    
                    for (int index = 0; index < numCoupons; ++index) {
                        final Coupon coupon = coupons[index];
                        final boolean isRedeemableCoupon = redeemableId.equals(coupon.getId());
                        // The matching coupon is dropped unless it is FULL_ACCESS, in which case
                        // the same Coupon object is marked redeemed and kept. For example, with
                        // coupons A and B (FULL_ACCESS), redeeming A leaves [B] and a count of 1,
                        // while redeeming B leaves [A, B] with B redeemed and a count of 2.
                        if (isRedeemableCoupon) {
                            if (coupon.getType() == Coupon.Type.FULL_ACCESS) {
                                coupon.setIsRedeemed(true);
                                newCoupons.add(coupon);
                            }
                        } else {
                            newCoupons.add(coupon);
                        }
                    }
                    
                    redeemedCoupons = newCoupons.toArray(new Coupon[newCoupons.size()]);
                }
                // The pruned array replaces the location's coupons, and the count is set to match
                // it.
                location.setCoupons(redeemedCoupons);
                final int count = ArrayUtil.length(redeemedCoupons);
                location.setCouponsCount(count);
                // Going through setLocation rebuilds both sections when the view exists, so the
                // redeemed coupon disappears or moves at once.
                setLocation(location);
            }
        }
        
        // The listener is told about every redemption that came back, whether or not the location
        // changed.
        if (mListener != null) {
            mListener.onRedemption(redemption);
        }
    }


    private void onGetFullAccessButtonPressed() {
        // The purchase screen is opened with no extras and without waiting for a result.
        final Intent intent = new Intent(getActivity(), CBPurchaseActivity.class);
        startActivity(intent);
    }


    /**
     * Callback set by the host through setListener; it receives each redemption result after this
     * fragment has updated its location.
     */
    public static abstract class Listener {
        public abstract void onRedemption(CBRedemption redemption);
    }
}
