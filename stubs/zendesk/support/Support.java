// Stand-in for the Zendesk support SDK's entry point (the SDK is not served by the registry):
// remembers the core instance it was set up with.
package zendesk.support;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private Zendesk mZendesk;

    public void init(Zendesk zendesk) {
        mZendesk = zendesk;
    }
}
