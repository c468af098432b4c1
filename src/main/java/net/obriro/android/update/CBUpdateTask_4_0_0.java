package net.obriro.android.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.calrebex.android.util.ImmutableMapEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.obriro.android.CBApplication;
import net.obriro.android.CBVersion;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.util.FileUtil;
import net.obriro.sdk.requests.params.LoginParams;

/**
 * An update task specific to v4.0.0
 */
public class CBUpdateTask_4_0_0 extends CBUpdateTask {

  /* Files whose path contains any of these are excluded from deletion */
  private static final String[] EXCLUDE_FROM_DELETION = new String[] {
    "/databases/ObriRo.db"
  };

  /**
   * Preferences file of the older install, read only to recover stored credentials.
   */
  private static final String OLD_SHARED_PREFERENCES_NAME = "obriro_settings";

  private static final String OLD_SHARED_PREFERENCES_USERNAME_KEY = "user_login";
  private static final String OLD_SHARED_PREFERENCES_PASSWORD_KEY = "user_pass";

  public CBUpdateTask_4_0_0() {

    super(CBVersion.parse("4.0.0"));
  }

  /**
   * Credentials must be read before clearing, because the wipe covers the app's whole data
   * directory, old preferences included. Login runs last, and its outcome does not change the
   * returned result.
   */
  @Override
  public boolean execute(Context context) {

    /* First, get user's credentials */
    ImmutableMapEntry<String, String> credentials = getUserCredentials(context);

    /* Clear old app data */
    boolean result = clearApplicationData(context);

    if (credentials != null) {
      /* Authenticate user if they were present */
      authenticateUser(credentials.getKey(), credentials.getValue());
    }

    return result;
  }

  private final ImmutableMapEntry<String, String> getUserCredentials(Context context) {

    SharedPreferences prefs = context.getSharedPreferences(OLD_SHARED_PREFERENCES_NAME, 0);

    String username = prefs.getString(OLD_SHARED_PREFERENCES_USERNAME_KEY, null);
    String password = prefs.getString(OLD_SHARED_PREFERENCES_PASSWORD_KEY, null);

    // Returns null unless both username and password are non-empty, so a half-filled pair never
    // triggers a login.
    return (username != null && username.length() > 0 && password != null && password.length() > 0) ? new ImmutableMapEntry<>(
      username, password) : null;
  }

  @SuppressWarnings("ConstantConditions")
  private final boolean clearApplicationData(Context context) {

    /* Clear files */
    File filesDir = context.getFilesDir().getParentFile();
    // getParentFile lifts both to the app's root directories, so everything beneath them, not just
    // files/, is a candidate.
    File externalDir = context.getExternalFilesDir(null);
    File externalFilesDir = externalDir != null ? externalDir.getParentFile() : null;

    File[] files = new File[] {
      filesDir, externalFilesDir
    };

    /* Enumerate files, deleting a file for any that matches */
    List<File> foundFiles = new ArrayList<>();
    for (int i = 0; i < files.length; i++) {
      FileUtil.listFilesInDirectory(foundFiles, files[i], false, true);
    }

    /* Application timestamp truncated to whole seconds, less one second of leeway */
    long truncatedTimestampWithLeeway = ((CBApplication.TIMESTAMP / 1000L) * 1000L)
      - 1000L;

    /* Delete each file, meeting the below criteria */
    for (File f : foundFiles) {
      String fullPath = f.getAbsolutePath();

      boolean shouldDelete = true;
      // Substring match on the absolute path, so the database is kept under either root. Any file
      // whose path contains the database path, such as "ObriRo.db-journal", is kept too.
      for (String fileToExclude : EXCLUDE_FROM_DELETION) {
        if (fullPath.contains(fileToExclude)) {
          shouldDelete = false;
        }
      }

      /* Don't delete files modified at or after the truncated application timestamp */
      shouldDelete &= f.lastModified() < truncatedTimestampWithLeeway;

      // Cutoff example: TIMESTAMP 1700000123456 truncates to 1700000123000, minus 1000 gives
      // 1700000122000. A file modified at 1700000122500 is kept.
      if (shouldDelete) {
        Log.d(CBApplication.LOG_TAG, "Update Task (v4.0.0) Deleting file " + f.getAbsolutePath());
        // The delete result is not checked; this method returns true regardless.
        f.delete();
      } else {
        Log.w(CBApplication.LOG_TAG, "Update Task (v4.0.0) Skipping file " + f.getAbsolutePath());
      }
    }

    return true;
  }

  @SuppressWarnings("UnusedReturnValue")
  private final boolean authenticateUser(String username, String password) {

    LoginParams params = new LoginParams();
    params.setEmail(username);
    params.setPassword(password);

    /* Set an initial lat/lng */
    params.setLatitude(0);
    params.setLongitude(0);

    /* Set lat/lng to last loc */
    try {
      // Any failure while reading the location is swallowed, leaving the 0/0 defaults in place.
      Location loc = CBLocationManager.getInstance().getLastLocation();
      if (loc != null) {
        params.setLatitude(loc.getLatitude());
        params.setLongitude(loc.getLongitude());
      }
    } catch (Throwable ignore) {
    }

    try {
      // A login failure is only logged; the method still returns true, and execute does not use
      // the value.
      CBApiManager.getInstance().login(params);
    } catch (Throwable throwable) {
      Log.e(CBApplication.LOG_TAG, "Error when automatically signing user in on application update", throwable);
    }
    return true;
  }
}
