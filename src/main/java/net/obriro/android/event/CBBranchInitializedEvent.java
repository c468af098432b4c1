/*
 * Event carrying a deep link string, exposed read-only through a getter.
 */
package net.obriro.android.event;

import com.calrebex.android.event.Event;

public final class CBBranchInitializedEvent extends Event {

    /**
     * Kept exactly as passed in.
     */
    private final String mDeepLink;

    public CBBranchInitializedEvent(final String deepLink) {
        mDeepLink = deepLink;
    }

    public final String getDeepLink() {
        return mDeepLink;
    }

}
