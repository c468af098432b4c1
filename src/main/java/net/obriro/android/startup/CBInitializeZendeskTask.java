/*
 * Initializes Zendesk through the API manager whenever any session exists, without checking for
 * user details as the push tasks do.
 */
package net.obriro.android.startup;

import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserSession;

public class CBInitializeZendeskTask
extends CBStartupTask {
    @Override
    protected final boolean execute() {
        CBApiManager apiManager = CBApiManager.getInstance();
        UserSession userSession = apiManager.getUserSession();
        if (userSession != null) {
            apiManager.initializeZendesk();
        }
        return true;
    }
}
