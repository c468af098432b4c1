package net.obriro.sdk.model;

/**
 * Describes the mode by which location alerts are determined.
 */
public enum LocationAlertMode {
    /**
     * Location alerts are never shown.
     */
    NEVER(0),

    /**
     * Location alerts are shown when the device is near the location.
     */
    NEAR_LOCATION(1),

    /**
     * Location alerts are shown when the device is at the location.
     */
    AT_LOCATION(2);

    /**
     * Numeric code matched by findByValue; each constant needs a distinct value.
     */
    public final int value;

    private LocationAlertMode(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant, such as 3 or -1; findByValue(2) gives
     * AT_LOCATION.
     */
    public static final LocationAlertMode findByValue(final int value) {
        for (final LocationAlertMode mode: values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }
}
