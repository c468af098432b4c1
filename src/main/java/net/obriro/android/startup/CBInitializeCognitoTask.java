/*
 * Initializes the Cognito manager through the API manager, passing false, only when a user session
 * exists; with no session it does nothing and still succeeds.
 */
package net.obriro.android.startup;

import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserSession;

public class CBInitializeCognitoTask
extends CBStartupTask {
    @Override
    protected final boolean execute() {
        CBApiManager apiManager = CBApiManager.getInstance();
        UserSession userSession = apiManager.getUserSession();
        if (userSession != null) {
            apiManager.initializeCognitoManager(false);
        }
        return true;
    }
}
