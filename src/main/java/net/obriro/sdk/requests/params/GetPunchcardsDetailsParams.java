/*
 * Carries the array of punchcard IDs for a punchcards details request; the array is null until
 * set.
 */
package net.obriro.sdk.requests.params;

/**
 * Container class representing the fields for a punchcards details request.
 */
public class GetPunchcardsDetailsParams {

    private String[] mPunchcardsIds;

    public GetPunchcardsDetailsParams() {
        super();

        mPunchcardsIds = null;
    }

    public final String[] getPunchcardsIds() {
        return mPunchcardsIds;
    }

    /**
     * Keeps the caller's array by reference, so changing its elements afterwards changes the
     * request.
     */
    public final GetPunchcardsDetailsParams setPunchcardsIds(
            String[] punchcardIds) {
        mPunchcardsIds = punchcardIds;
        return this;
    }
}
