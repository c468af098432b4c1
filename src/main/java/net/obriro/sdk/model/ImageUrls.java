package net.obriro.sdk.model;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Describes a set of image URLs.
 */
public class ImageUrls {
    /**
     * The JSON key for the cropped-image URL.
     */
    private static final String JSON_KEY_CROPPED_IMAGE = "cropped_image";

    /**
     * The JSON key for the resized-image URL.
     */
    private static final String JSON_KEY_RESIZED_IMAGE = "resized_image";

    /**
     * The JSON key for the blurred-image URL.
     */
    private static final String JSON_KEY_BLURRED_IMAGE = "blurred_image";

    /**
     * The URL of the cropped image.
     */
    private String mCroppedImage = null;

    /**
     * The URL of the resized image.
     */
    private String mResizedImage = null;

    /**
     * The URL of the blurred image.
     */
    private String mBlurredImage = null;

    /**
     * Constructor to create an empty object.
     */
    public ImageUrls() {}

    /**
     * Constructor to create a copy of this object.
     * @param other The other object.
     */
    public ImageUrls(final ImageUrls other) {
        // Strings are immutable, so sharing the references gives an independent copy; a later
        // setter on either object does not affect the other.
        mCroppedImage = other.mCroppedImage;
        mResizedImage = other.mResizedImage;
        mBlurredImage = other.mBlurredImage;
    }

    /**
     * Constructor to create the object from a JSON object.
     * @param json The JSON object.
     */
    public ImageUrls(final JSONObject json) {
        // A missing key leaves the field null rather than an empty string, so callers test for
        // null to tell an absent image apart.
        mCroppedImage = json.optString(JSON_KEY_CROPPED_IMAGE, null);
        mResizedImage = json.optString(JSON_KEY_RESIZED_IMAGE, null);
        mBlurredImage = json.optString(JSON_KEY_BLURRED_IMAGE, null);
    }

    /**
     * Returns the URL of the cropped image.
     * @return The URL of the cropped image.
     */
    public final String getCroppedImage() {
        return mCroppedImage;
    }

    /**
     * Sets the URL of the cropped image.
     * @param value The URL of the cropped image.
     */
    public final void setCroppedImage(final String value) {
        mCroppedImage = value;
    }

    /**
     * Returns the URL of the resized image.
     * @return The URL of the resized image.
     */
    public final String getResizedImage() {
        return mResizedImage;
    }

    /**
     * Sets the URL of the resized image.
     * @param value The URL of the resized image.
     */
    public final void setResizedImage(final String value) {
        mResizedImage = value;
    }

    /**
     * Returns the URL of the blurred image.
     * @return The URL of the blurred image.
     */
    public final String getBlurredImage() {
        return mBlurredImage;
    }

    /**
     * Sets the URL of the blurred image.
     * @param value The URL of the blurred image.
     */
    public final void setBlurredImage(final String value) {
        mBlurredImage = value;
    }

    /**
     * Creates a JSON object from this object.
     * @return The JSON object.
     */
    @SneakyThrows
    public JSONObject toJSONObject() {
        // Null fields are left out, because put with a null value stores no key. An object with no
        // cropped image gives JSON without "cropped_image", which reads back as null.
        JSONObject json = new JSONObject();

        json.put(JSON_KEY_CROPPED_IMAGE, mCroppedImage);
        json.put(JSON_KEY_RESIZED_IMAGE, mResizedImage);
        json.put(JSON_KEY_BLURRED_IMAGE, mBlurredImage);

        return json;
    }
}
