/*
 * Declares the contract for Parcelable feed entries: a unique id plus the shared id, type, layout,
 * publish time, sorting score and a JSON export. It holds the counter that implementing classes
 * draw their ids from. Its Util class turns a plain SDK feed entry into the matching Parcelable
 * wrapper.
 */
package net.obriro.android.api.model;

import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicInteger;

import net.obriro.sdk.model.BrandedContentFeedEntry;
import net.obriro.sdk.model.CuratedCollectionFeedEntry;
import net.obriro.sdk.model.FeedEntry;
import net.obriro.sdk.model.PushAlertFeedEntry;

import org.json.JSONObject;

public interface CBFeedEntry
        extends Parcelable {

    /**
     * As an interface field it is implicitly public, static and final, so all implementations
     * share one counter. It starts at 0, and AtomicInteger keeps ids distinct even when entries
     * are created on several threads.
     */
    static final AtomicInteger UNIQUE_ID_GENERATOR = new AtomicInteger();

    int getUniqueId();


    //
    // getters/setters
    //

    String getId();

    int getType();

    int getLayout();

    String getPublishedAt();

    String getSortingScore();


    void setId(String id);

    void setType(int type);

    void setLayout(int layout);

    void setPublishedAt(String publishedAt);

    void setSortingScore(String sortingScore);


    JSONObject toJSONObject();

    //
    // UTIL
    //

    public static class Util {

        /**
         * Checks the three SDK entry types in a fixed order and copies the entry into the matching
         * wrapper. A wrapper is built even when the entry already is one, so a curated collection
         * comes back with a new unique id. Any other type, or a null entry (instanceof is false
         * for null), returns null.
         */
        public static final CBFeedEntry toParcelableFeedEntry(FeedEntry entry) {
            if (entry instanceof PushAlertFeedEntry) {
                return new CBPushAlertFeedEntry((PushAlertFeedEntry) entry);
            } else if (entry instanceof BrandedContentFeedEntry) {
                return new CBBrandedContentFeedEntry((BrandedContentFeedEntry) entry);
            } else if (entry instanceof CuratedCollectionFeedEntry) {
                return new CBCuratedCollectionFeedEntry((CuratedCollectionFeedEntry) entry);
            }

            return null;
        }
    }
}
