/*
 * Abstract base for fragments that list a location's coupons and report which coupon views the
 * user has actually seen. setLocation stores the location and sorts its coupons by organization
 * name, then by end date. Subclasses register each coupon view, whose tag must be a CBCoupon, and
 * call onVisibleCouponViewsChanged after scrolling or layout changes; a COUPON_LIST_VIEW event is
 * logged each time a view goes from off screen to on screen. onCreate must run before views are
 * registered, because it creates both collections.
 */
package net.obriro.android.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.calrebex.android.util.SafeComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

import net.obriro.android.api.model.CBCoupon;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.EventType;

public abstract class CBLocationCouponsFragment extends CBBaseFragment {
	// Constants -------------------------------------------------------------------------------------------------------
	private static final Comparator<Coupon> DEFAULT_COUPONS_COMPARATOR = new CouponsComparator();
	
    // Fields ----------------------------------------------------------------------------------------------------------
    private CBLocation mLocation;
    
    private CBLogger mLogger;
    
    /**
     * Every registered view, in registration order.
     */
    private Collection<View> mCouponViews;
    /**
     * Views already logged and still on screen; membership is what keeps a view from being logged
     * again on every check.
     */
    private Collection<View> mVisibleCouponViews;
    
    // Public Methods --------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mLogger = CBLogger.getInstance();
        
        mCouponViews = new ArrayList<View>();
        mVisibleCouponViews = new HashSet<View>();
    }
    
    protected final void onVisibleCouponViewsChanged() {
        final Rect visibleRect = new Rect();
        for (final View couponView : mCouponViews) {
            // getGlobalVisibleRect returns true when any part of the view is on screen, so partial
            // visibility counts here.
            final boolean isCompletelyVisible = couponView.getGlobalVisibleRect(visibleRect);
            if (isCompletelyVisible == true) {
                if (mVisibleCouponViews.contains(couponView) == false) {
                    mVisibleCouponViews.add(couponView);
                    
                    final CBCoupon coupon = (CBCoupon)couponView.getTag();
                    
                    mLogger.log(new CBEvent(EventType.COUPON_LIST_VIEW)
                                        .setCoupon(coupon)
                                        .setLocation(mLocation));
                }
            }
            else {
                // Removing a view that has left the screen lets it be logged again when it
                // returns.
                mVisibleCouponViews.remove(couponView);
            }
        }
    }
    
    public void setLocation(CBLocation location) {
        mLocation = location;
        
        // The location must be non-null; the array that getCoupons returns is sorted, and a null
        // or empty array is left alone.
        final Coupon[] coupons = mLocation.getCoupons();
        final int couponCount = ArrayUtil.length(coupons);
        if (couponCount > 0) {
        	Arrays.sort(coupons, DEFAULT_COUPONS_COMPARATOR);
        }
    }
    
    public CBLocation getLocation() {
        return mLocation;
    }
    
    // Protected Methods -----------------------------------------------------------------------------------------------
    protected void registerCouponView(View couponView) {
        mCouponViews.add(couponView);
    }
    
    protected final void clearRegisteredCouponViews() {
        // Both collections are cleared together so the visible set never holds views that are no
        // longer registered.
        mCouponViews.clear();
        mVisibleCouponViews.clear();
    }
    
    // Private Classes -------------------------------------------------------------------------------------------------
    private static final class CouponsComparator implements Comparator<Coupon> {
    	// Public Methods -------------------------------------------------------
    	@Override
		public final int compare(final Coupon coupon1, final Coupon coupon2) {
    		// Null coupons or names are left to SafeComparator; end dates are compared as plain
    		// strings, not parsed.
    		final String s1 = coupon1 != null ? coupon1.getOrganizationName() : null;
    		final String s2 = coupon2 != null ? coupon2.getOrganizationName() : null;
    		int result = SafeComparator.STRING.compare(s1, s2);
    		if (result == 0) {
	    		final String exp1 = coupon1 != null ? coupon1.getEndDate() : null;
	    		final String exp2 = coupon2 != null ? coupon2.getEndDate() : null;
	    		result = SafeComparator.STRING.compare(exp1, exp2);
    		}
    		return result;
    	}
    }}
