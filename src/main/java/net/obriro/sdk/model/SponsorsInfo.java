/*
 * Holds how long sponsors are displayed and the list of sponsors, converting to and from JSON and
 * supporting a deep copy and value comparison. Parsing, copying and comparison treat a missing or
 * empty sponsor list the same way by keeping the array null. Each sponsor is built, copied,
 * compared and serialized through the Sponsor class.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class SponsorsInfo {
    private static final String JSON_KEY_DISPLAY_SECONDS = "display_seconds";
    private static final String JSON_KEY_ITEMS = "items";

    private int mDisplaySeconds = 0;
    private Sponsor[] mSponsors = null;

    public SponsorsInfo() {}

    /**
     * Each sponsor is copied through the Sponsor copy constructor, so the two objects share no
     * Sponsor instances; a null or empty list on the other side leaves this one null.
     */
    public SponsorsInfo(SponsorsInfo other) {
        mDisplaySeconds = other.mDisplaySeconds;
        int itemCount = other.mSponsors != null ? other.mSponsors.length : 0;
        if (itemCount > 0) {
            mSponsors = new Sponsor[itemCount];
            for (int i = 0; i < itemCount; ++i) {
                mSponsors[i] = new Sponsor(other.mSponsors[i]);
            }
        } else {
            mSponsors = null;
        }
    }

    @SneakyThrows
    public SponsorsInfo(JSONObject json) {
        // A missing or unreadable "display_seconds" leaves the duration at 0.
        mDisplaySeconds = json.optInt(JSON_KEY_DISPLAY_SECONDS, 0);

        JSONArray jsonItems = json.optJSONArray(JSON_KEY_ITEMS);
        int itemCount = jsonItems != null ? jsonItems.length() : 0;
        // A missing "items" key and an empty array both give a null array rather than an empty
        // one.
        if (itemCount > 0) {
            mSponsors = new Sponsor[itemCount];
            for (int i = 0; i < itemCount; ++i) {
                // If an element is not a JSON object, getJSONObject throws, and @SneakyThrows lets
                // that exception leave the constructor without being declared.
                mSponsors[i] = new Sponsor(jsonItems.getJSONObject(i));
            }
        } else {
            mSponsors = null;
        }
    }

    public final int getDisplaySeconds() {
        return mDisplaySeconds;
    }

    public final void setDisplaySeconds(int displaySeconds) {
        mDisplaySeconds = displaySeconds;
    }

    public final Sponsor[] getSponsors() {
        return mSponsors;
    }

    public final void setSponsors(Sponsor[] sponsors) {
        mSponsors = sponsors;
    }

    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        // The duration is written as a JSON string, not a number.
        json.put(JSON_KEY_DISPLAY_SECONDS, String.valueOf(mDisplaySeconds));

        int sponsorCount = mSponsors != null ? mSponsors.length : 0;
        JSONArray jsonItems = null;
        if (sponsorCount > 0) {
            jsonItems = new JSONArray();
            for (Sponsor sponsor : mSponsors) {
                jsonItems.put(sponsor.toJSONObject());
            }
        }
        // When there are no sponsors, a null value is put, and org.json then leaves the "items"
        // key out entirely.
        json.put(JSON_KEY_ITEMS, jsonItems);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SponsorsInfo)) {
            return false;
        }

        SponsorsInfo that = (SponsorsInfo)o;

        if (mDisplaySeconds != that.mDisplaySeconds) {
            return false;
        }

        // Counting a null array as zero makes a null list equal to an empty one.
        int itemCount = mSponsors != null ? mSponsors.length : 0;
        if (itemCount != (that.mSponsors != null ? that.mSponsors.length : 0)) {
            return false;
        }

        for (int i = 0; i < itemCount; ++i) {
            if (!mSponsors[i].equals(that.mSponsors[i])) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the display seconds and the sponsor count, so a null list and an empty list hash
        // alike.
        return 31 * mDisplaySeconds + (mSponsors != null ? mSponsors.length : 0);
    }
}
