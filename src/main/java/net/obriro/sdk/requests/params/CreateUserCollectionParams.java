/*
 * Holds the name, description and location-reminder flag for a new user collection, each set
 * through a setter that returns this for chaining.
 */
package net.obriro.sdk.requests.params;

public class CreateUserCollectionParams {

    private String mName = null;

    private String mDescription = null;

    /**
     * A primitive flag, so unlike the nullable strings it has no unset state and starts as false.
     */
    private boolean mHasLocationReminder = false;

    public final String getName() {
        return mName;
    }

    public final CreateUserCollectionParams setName(String name) {
        mName = name;
        return this;
    }

    public final String getDescription() {
        return mDescription;
    }

    public final CreateUserCollectionParams setDescription(String description) {
        mDescription = description;
        return this;
    }

    public final boolean hasLocationReminder() {
        return mHasLocationReminder;
    }

    public final CreateUserCollectionParams setHasLocationReminder(boolean hasLocationReminder) {
        mHasLocationReminder = hasLocationReminder;
        return this;
    }
}
