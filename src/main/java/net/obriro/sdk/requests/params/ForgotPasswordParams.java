/*
 * Holds one e-mail address, null until set through the setter, which returns this for chaining.
 */
package net.obriro.sdk.requests.params;

public class ForgotPasswordParams {

    private String mEmail = null;

    public final ForgotPasswordParams setEmail(String email) {
        mEmail = email;
        return this;
    }

    public final String getEmail() {
        return mEmail;
    }
}
