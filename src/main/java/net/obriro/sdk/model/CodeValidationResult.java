package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * Class representing the results of a code validation.
 */
public class CodeValidationResult {

    private static final String JSON_KEY_CONFIRMATION_REQUIRED = "confirmation_required";
    private static final String JSON_KEY_CONFIRMATION_MESSAGE = "confirmation_message";

    private boolean mConfirmationRequired;
    private String mConfirmationMessage;

    /**
     * Default constructor.
     */
    public CodeValidationResult() {
        // By default no confirmation is required and there is no message to show.
        mConfirmationRequired = false;
        mConfirmationMessage = null;
    }

    /**
     * Default constructor.
     * 
     * @param other
     *            instance to copy values from
     */
    public CodeValidationResult(final CodeValidationResult other) {
        // Copies the flag and shares the message string.
        mConfirmationRequired = other.mConfirmationRequired;
        mConfirmationMessage = other.mConfirmationMessage;
    }

    /**
     * Internal JSON-based constructor.
     * 
     * @param object
     *            JSON object used for initialization
     */
    public CodeValidationResult(final JSONObject object) {
        // The flag arrives as a number: any nonzero value means true, and a missing or non-numeric
        // value means false.
        mConfirmationRequired = object.optInt(JSON_KEY_CONFIRMATION_REQUIRED, 0) != 0;
        // A missing confirmation_message gives null, not an empty string.
        mConfirmationMessage = object.optString(JSON_KEY_CONFIRMATION_MESSAGE, null);
    }

    /**
     * Returns whether the code requires to be confirmed before activation.
     * 
     * @return {@code true} if the code requires to be confirmed before activation; {@code false} if
     *         not
     */
    public final boolean isConfirmationRequired() {
        return mConfirmationRequired;
    }

    /**
     * Sets whether code requires to be confirmed before activation.
     * 
     * @param confirmationRequired
     *            {@code true} if the code requires to be confirmed before activation; {@code false}
     *            if not
     */
    public final void setConfirmationRequired(final boolean confirmationRequired) {
        mConfirmationRequired = confirmationRequired;
    }

    /**
     * Returns the activation confirmation message that can be shown to the user.
     * 
     * @return the activation confirmation message to be shown to the user
     */
    public final String getConfirmationMessage() {
        return mConfirmationMessage;
    }

    /**
     * Sets the activation confirmation message to be shown to the user.
     * 
     * @param confirmationMessage
     *            new activation confirmation message to be shown to the user
     */
    public final void setConfirmationMessage(final String confirmationMessage) {
        mConfirmationMessage = confirmationMessage;
    }

}
