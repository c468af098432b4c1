package net.obriro.android.update;

import android.content.Context;

import java.util.Date;

import net.obriro.android.CBPreferencesManager;
import net.obriro.android.CBVersion;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserSession;

/**
 * An update task specific to v4.1
 */
public class CBUpdateTask_4_1 extends CBUpdateTask {

  public CBUpdateTask_4_1() {

    super(CBVersion.parse("4.1"));
  }

  @Override
  public final boolean execute(Context context) {

    UserSession userSession = CBApiManager.getInstance().getUserSession();
    // With no session nothing is reset. With one, the authentication date becomes now, the rate
    // counter 0 and the sessions count 1.
    if (userSession != null) {
      /* Set authentication date to now */
      CBPreferencesManager preferences = CBPreferencesManager.getInstance();
      preferences.setUserAuthenticationDate(new Date());

      /* Reset rate counter and set sessions count to 1 */
      preferences.setRateApplicationCounter(0);
      preferences.setUserSessionsCount(1);
    }
    return true;
  }
}
