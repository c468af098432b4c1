/*
 * Resets per-version app state after an update: execute calls seven private steps in order, each
 * writing nulls, zero or false through the preferences manager singleton, with the API session
 * also cleared on the API manager. Both singletons are fetched when the task is constructed, and
 * execute returns true in all cases.
 */
package net.obriro.android.update;

import android.content.Context;

import net.obriro.android.CBApplication;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;

/**
 * A task to be performed on every CB update
 */
public final class CBUpdateTaskCommon extends CBUpdateTask {

  private final CBApiManager mApiManager = CBApiManager.getInstance();
  private final CBPreferencesManager mPreferencesManager = CBPreferencesManager.getInstance();

  public CBUpdateTaskCommon() {

    // The version is read from the running application instance, so this task is tagged with
    // whatever version is current rather than a fixed one.
    super(((CBApplication) CBApplication.getInstance()).version);
  }

  @Override
  public final boolean execute(Context context) {

    clearApiSession();
    clearAppUpdateFlag();
    clearPushRegistration();
    clearUserCurrentVersionSessionsCount();
    clearLocalizedStringsLastModified();
    clearMarketCentersLastModified();
    clearActiveSkinDataLastModified();

    return true;
  }

  private final void clearApiSession() {

    mPreferencesManager.setApiSession(null);
    mApiManager.setApiSession(null);
  }

  private final void clearAppUpdateFlag() {

    UserSession userSession = mApiManager.getUserSession();
    UserDetails userDetails = (userSession != null ? userSession.getUserDetails() : null);
    // Without a session or its details there is nothing to change, so preferences are left
    // untouched; otherwise the modified session object is written back.
    if (userDetails != null) {
      userDetails.setShowAppNeedsUpdateScreen(false);
      mPreferencesManager.setUserSession(userSession);
    }
  }

  private final void clearPushRegistration() {

    mPreferencesManager.setPushToken(null);
    mPreferencesManager.setPushRegistration(null);
  }

  private final void clearUserCurrentVersionSessionsCount() {

    mPreferencesManager.setUserCurrentVersionSessionsCount(0);
  }

  private final void clearLocalizedStringsLastModified() {

    mPreferencesManager.setLocalizedStringsLastModified(null);
  }

  private final void clearMarketCentersLastModified() {

    mPreferencesManager.setMarketCentersLastModified(null);
  }

  private final void clearActiveSkinDataLastModified() {

    mPreferencesManager.setActiveSkinDataLastModified(null);
  }
}
