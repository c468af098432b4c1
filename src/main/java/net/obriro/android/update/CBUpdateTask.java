package net.obriro.android.update;

import android.content.Context;

import net.obriro.android.CBVersion;

/**
 * Represents a task or set of tasks that should be completed when a CB update is detected
 */
public abstract class CBUpdateTask {

  /**
   * The version this task belongs to, set once at construction.
   */
  private final CBVersion mVersion;

  protected CBUpdateTask(CBVersion version) {

    mVersion = version;
  }

  /**
   * Executes the update task.
   *
   * @param context The Context in which this task is running
   * @return True if the task was executed successfully, otherwise False
   */
  public abstract boolean execute(Context context);

  public final CBVersion getVersion() {

    return mVersion;
  }

  public final String getName() {

    // Taken from the runtime class, so each subclass reports its own name, such as
    // "CBUpdateTask_4_1".
    return getClass().getSimpleName();
  }
}
