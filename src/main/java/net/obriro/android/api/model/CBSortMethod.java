/*
 * Pairs each SDK sort option with the string resource used to show it. Instances can be looked up
 * by the option's text value or by the option itself.
 */
package net.obriro.android.api.model;

import net.obriro.android.R;
import net.obriro.sdk.model.SortOption;

public enum CBSortMethod
{
    NEARBY(SortOption.NEARBY, R.string.KNearby),
    ALPHABETICAL(SortOption.ALPHABETICAL, R.string.KAlphabeticalAZ),
    MOST_POPULAR(SortOption.MOST_POPULAR, R.string.KMostPopular),
    EXPIRING(SortOption.EXPIRING, R.string.KExpiring),
    NEWEST(SortOption.NEWEST, R.string.KNewest),
    RELEVANCE(SortOption.RELEVANCE, R.string.KBestMatch);
    
    public final SortOption sortOption;
    public final int textResourceId;
    
    CBSortMethod(SortOption sortOption, int textResourceId) {
        this.sortOption = sortOption;
        this.textResourceId = textResourceId;
    }
    
    /**
     * Compares against each option's value without regard to case, in declaration order. A null or
     * unknown v matches nothing and returns null.
     */
    public static final CBSortMethod findByValue(String v) {
        for (CBSortMethod s : CBSortMethod.values())
            if (s.sortOption.value.equalsIgnoreCase(v))
                return s;
        return null;
    }
    
    /**
     * Matches by reference, so it returns null for any SortOption that has no constant here.
     */
    public static final CBSortMethod findBySortOption(SortOption sortOption) {
        for (CBSortMethod s : CBSortMethod.values())
            if (s.sortOption == sortOption)
                return s;
        return null;
    }
    
    /**
     * NEARBY is used when no sort method has been chosen.
     */
    public static final CBSortMethod getDefault() {
        return NEARBY;
    }
}
