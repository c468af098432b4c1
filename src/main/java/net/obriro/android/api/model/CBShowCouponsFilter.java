/*
 * Holds coupon display filters as bit flags in one int and turns a mask into a readable,
 * comma-separated list of localized labels. Each setter and getter works on its own bit through
 * set and get, so any mix of flags can be on together. The raw mask can also be read or replaced
 * whole through getFilterMask and setFilterMask.
 */
package net.obriro.android.api.model;

import android.content.Context;

import net.obriro.android.R;

public final class CBShowCouponsFilter
{
    /**
     * The four flags use bits 3 to 6, which are the values 8, 16, 32 and 64. This class defines
     * nothing for bits 0 to 2.
     */
    public static final int MASK_SHOW_NEW = 1 << 3;
    public static final int MASK_SHOW_EXPIRING = 1 << 4;
    public static final int MASK_SHOW_POPULAR = 1 << 5;
    public static final int MASK_SHOW_ONLINE = 1 << 6;
    
    private int mFilterMask;
    
    public CBShowCouponsFilter() {
        this(0);
    }
    
    public CBShowCouponsFilter(int filterMask) {
        setFilterMask(filterMask);
    }
    
    public final int getFilterMask() {
        return mFilterMask;
    }
    
    public final void setFilterMask(int filterMask) {
        mFilterMask = filterMask;
    }
    
    public final void setShowNew(boolean value) {
        set(MASK_SHOW_NEW, value);
    }
    
    public final boolean isShowNew() {
        return get(MASK_SHOW_NEW);
    }
    
    public final void setShowExpiring(boolean value) {
        set(MASK_SHOW_EXPIRING, value);
    }
    
    public final boolean isShowExpiring() {
        return get(MASK_SHOW_EXPIRING);
    }
    
    public final void setShowPopular(boolean value) {
        set(MASK_SHOW_POPULAR, value);
    }
    
    public final boolean isShowPopular() {
        return get(MASK_SHOW_POPULAR);
    }
    
    public final void setShowOnline(boolean value) {
        set(MASK_SHOW_ONLINE, value);
    }
    
    public final boolean isShowOnline() {
        return get(MASK_SHOW_ONLINE);
    }
    
    /**
     * ORs the bit in to switch it on and ANDs with its complement to switch it off, leaving the
     * other bits alone. For example, a mask of 8 with set(MASK_SHOW_EXPIRING, true) gives 24, and
     * set(MASK_SHOW_NEW, false) then gives 16.
     */
    private final void set(int mask, boolean value) {
        mFilterMask = value ? (mFilterMask | mask) : (mFilterMask & ~mask);
    }
    
    /**
     * True when the bit is on, whatever the other bits hold.
     */
    private final boolean get(int mask) {
        return (mFilterMask & mask) != 0;
    }
    
    public static final CBShowCouponsFilter getDefault() {
        return new CBShowCouponsFilter(getDefaultMask());
    }
    
    /**
     * A default of 0 means every flag is off.
     */
    public static final int getDefaultMask() {
        return 0;
    }
    
    public static final String toCSV(Context context, int filterMask) {
        // A mask that has none of the four flags, such as 1, also ends up as an empty string after
        // the checks below.
        if (filterMask == 0)
            return "";
        
        StringBuilder sb = new StringBuilder();
        // sb.length() is checked before each append, so ", " is added only when an earlier label
        // is already present. For example, a mask of 48 (expiring and popular) gives the KExpiring
        // text, then ", ", then the KPopular text.
        sb.append((filterMask & CBShowCouponsFilter.MASK_SHOW_NEW) != 0 ?
                String.format(sb.length() > 0 ? ", %1$s" : "%1$s", context.getString(R.string.KNew)) : "");
        sb.append((filterMask & CBShowCouponsFilter.MASK_SHOW_EXPIRING) != 0 ?
                String.format(sb.length() > 0 ? ", %1$s" : "%1$s", context.getString(R.string.KExpiring)) : "");
        sb.append((filterMask & CBShowCouponsFilter.MASK_SHOW_POPULAR) != 0 ?
                String.format(sb.length() > 0 ? ", %1$s" : "%1$s", context.getString(R.string.KPopular)) : "");
        sb.append((filterMask & CBShowCouponsFilter.MASK_SHOW_ONLINE) != 0 ?
                String.format(sb.length() > 0 ? ", %1$s" : "%1$s", context.getString(R.string.KOnlineOnly)) : "");
        
        return sb.toString();
    }
}
