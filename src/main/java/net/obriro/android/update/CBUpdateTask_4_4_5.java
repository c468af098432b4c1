/*
 * Deletes a "cognito" entry under the app's external files directory when that directory is
 * available and the entry exists; execute returns true whether or not anything was removed.
 */
package net.obriro.android.update;

import android.content.Context;

import java.io.File;

import net.obriro.android.CBVersion;
import net.obriro.android.util.FileUtil;

/**
 * An update task specific to v4.4.5
 */
public final class CBUpdateTask_4_4_5 extends CBUpdateTask {

  public CBUpdateTask_4_4_5() {

    super(CBVersion.parse("4.4.5"));
  }

  @Override
  public final boolean execute(Context context) {

    File cognitoFile = context.getExternalFilesDir(null);
    if (cognitoFile != null) {
      cognitoFile = new File(cognitoFile, "cognito");
    }
    if (cognitoFile != null && cognitoFile.exists()) {
      FileUtil.delete(cognitoFile);
    }

    return true;
  }
}
