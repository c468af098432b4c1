package net.obriro.android.api;

/**
 * Holds static constants only and keeps no state.
 */
public class CBApiConstants {

    /**
     * When an activation code starts with this prefix it enables all features.
     */
    public static final String ACTIVATION_CODE_PREFIX_FULL_ACCESS = "99";

}
