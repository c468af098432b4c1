/*
 * Holds one mutable code string; the copy constructor duplicates it and the setter returns this so
 * calls can be chained.
 */
package net.obriro.sdk.requests.params;

public class ValidateActivationCodeParams {

	private String mCode;

	public ValidateActivationCodeParams() {
		mCode = null;
	}

    public ValidateActivationCodeParams(final ValidateActivationCodeParams source) {
        mCode = source.mCode;
    }

    public final String getCode() {
		return mCode;
	}

	public final ValidateActivationCodeParams setCode(String code) {
		mCode = code;
		return this;
	}

}
