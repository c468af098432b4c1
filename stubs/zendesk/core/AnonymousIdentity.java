// Stand-in for the Zendesk core SDK's anonymous identity (the SDK is not served by the registry):
// a name and an e-mail address that identify the user to support without an account.
package zendesk.core;

public final class AnonymousIdentity implements Identity {

    private final String mName;
    private final String mEmail;

    private AnonymousIdentity(String name, String email) {
        mName = name;
        mEmail = email;
    }

    public static final class Builder {
        private String mName;
        private String mEmail;

        public Builder withNameIdentifier(String name) {
            mName = name;
            return this;
        }

        public Builder withEmailIdentifier(String email) {
            mEmail = email;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(mName, mEmail);
        }
    }
}
