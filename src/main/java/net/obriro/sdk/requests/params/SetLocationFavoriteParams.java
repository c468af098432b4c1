/*
 * Pairs a Location with a favorite flag; the flag defaults to false and the setters chain.
 */
package net.obriro.sdk.requests.params;

import net.obriro.sdk.model.Location;

/**
 * Chinook Book request.
 */
public class SetLocationFavoriteParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private Location mLocation = null;
    private boolean mFavorite = false;

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final Location getLocation() {
        return mLocation;
    }

    /**
     * Keeps the given Location object itself, so changes made to it after this call show through
     * getLocation.
     */
    public final SetLocationFavoriteParams setLocation(Location value) {
        mLocation = value;
        return this;
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public final SetLocationFavoriteParams setFavorite(boolean value) {
        mFavorite = value;
        return this;
    }
}
