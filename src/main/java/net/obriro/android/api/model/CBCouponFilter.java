/*
 * Sets out the common shape of a parcelable coupon filter: id, name, icon URL, coupon count and
 * deep link, plus a JSON form. It also offers a comparator that orders filters by name.
 */
package net.obriro.android.api.model;

import android.os.Parcelable;

import com.calrebex.android.util.SafeComparator;

import java.util.Comparator;

import org.json.JSONObject;

public interface CBCouponFilter extends Parcelable {

    /**
     * Null filters sort before non-null ones, and two nulls compare as equal. Names are
     * upper-cased before they reach SafeComparator.STRING, so "coffee" and "Coffee" are both
     * compared as "COFFEE". A null name is passed on as null.
     */
    final class AlphabeticalComparator implements Comparator<CBCouponFilter> {
        @Override
        public int compare(CBCouponFilter lhs, CBCouponFilter rhs) {
            if (lhs == null) {
                if (rhs == null) {
                    return 0;
                }
                return -1;
            }
            if (rhs == null) {
                return 1;
            }
            String lhsName = lhs.getName();
            String rhsName = rhs.getName();
            return SafeComparator.STRING.compare(lhsName != null ? lhsName.toUpperCase() : null, rhsName != null ? rhsName.toUpperCase() : null);
        }
    }

    String getId();

    void setId(String id);

    String getName();

    void setName(String name);

    String getIconUrl();

    void setIconUrl(String url);

    int getCouponCount();

    void setCouponCount(int count);

    String getDeepLink();

    void setDeepLink(String link);

    JSONObject toJSONObject();
}
