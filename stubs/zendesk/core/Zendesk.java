// Stand-in for the Zendesk core SDK (not served by the registry; its accounts live on Zendesk's
// servers): keeps the settings and the identity the app gives it, for the support screens.
package zendesk.core;

import android.content.Context;

public enum Zendesk {
    INSTANCE;

    private String mUrl;
    private String mAppId;
    private String mClientId;
    private Identity mIdentity;

    public void init(Context context, String url, String appId, String clientId) {
        mUrl = url;
        mAppId = appId;
        mClientId = clientId;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }
}
