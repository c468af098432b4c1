package net.obriro.android;

import java.util.ArrayList;
import java.util.List;

import net.obriro.android.update.CBUpdateTask;
import net.obriro.android.update.CBUpdateTaskCommon;
import net.obriro.android.update.CBUpdateTask_4_0_0;
import net.obriro.android.update.CBUpdateTask_4_1;
import net.obriro.android.update.CBUpdateTask_4_4_5;
import net.obriro.android.update.CBUpdateTask_6_0_0;
import net.obriro.android.util.ArrayUtil;

/*
 * Runs the registered {@link CBUpdateTask}s that apply between the last updated
 * version and the current application version.
 */
public final class CBUpdateManager
{
    private final CBApplication mApplication;
    private final CBPreferencesManager mPreferencesManager;

    public CBUpdateManager()
    {
        mApplication        = (CBApplication)CBApplication.getInstance();
        mPreferencesManager = CBPreferencesManager.getInstance();
    }

    private static final CBUpdateTask[] getRegisteredUpdateTasks()
    {
        // Tasks are queued in this array's order, so new tasks belong at the end in ascending
        // version order.
        CBUpdateTask[] updateTasks = new CBUpdateTask[]
        {
            new CBUpdateTaskCommon()
            ,new CBUpdateTask_4_0_0()
            ,new CBUpdateTask_4_1()
            ,new CBUpdateTask_4_4_5()
            ,new CBUpdateTask_6_0_0()
        };

        return updateTasks;
    }

    /**
     * Executes updates registered with {@link CBUpdateManager#getRegisteredUpdateTasks()}
     *
     * @return true if all required updates were successful
     */
    public final boolean executeUpdates()
    {
        boolean success = true;

        CBVersion lastUpdateVersion = mPreferencesManager.getLastUpdateVersion();
        // "40" parses as the single segment 40, which compares above 4.x. A saved "40" or "41"
        // therefore becomes 4.0, and every task after 4.0 runs.
        if (lastUpdateVersion.compareTo(CBVersion.parse("40")) >= 0)
        {
            // a saved version of 40 or above is treated as 4.0
            lastUpdateVersion   = CBVersion.parse("4.0");
        }

        // Nothing runs and nothing is saved when the stored version is already current or newer.
        if (lastUpdateVersion.compareTo(mApplication.version) < 0)
        {
            CBUpdateTask[] updateTasks = getRegisteredUpdateTasks();

            int numUpdateTasks = ArrayUtil.length(updateTasks);
            List<CBUpdateTask> updateQueue = new ArrayList<CBUpdateTask>(numUpdateTasks);

            for (int i = 0; i < numUpdateTasks; ++i)
            {
                CBUpdateTask updateTask = updateTasks[i];
                CBVersion updateTaskVersion = updateTask.getVersion();

                /* is the task newer than the last updated version? */

                if (updateTaskVersion.compareTo(lastUpdateVersion) > 0)
                {
                    /* and not newer than the current application version? */

                    if (updateTaskVersion.compareTo(mApplication.version) <= 0)
                    {
                        updateQueue.add(updateTask);
                    }
                }
            }

            /* always add default application task, unless the loop already queued it */

            CBUpdateTask defaultTask = new CBUpdateTask_6_0_0();
            CBVersion defaultTaskVersion = defaultTask.getVersion();
            if (defaultTaskVersion.compareTo(lastUpdateVersion) <= 0
                    || defaultTaskVersion.compareTo(mApplication.version) > 0)
                updateQueue.add(defaultTask);

            if (updateQueue.size() > 0)
                success = executeUpdates(updateQueue);

            /* done with update tasks, so save execution version */

            if (success)
                mPreferencesManager.setLastUpdateVersion(mApplication.version);
        }

        return success;
    }

    /**
     * Executes update tasks in this list.
     *
     * @param updateTasks The tasks to be executed.
     * @return true if all required updates were successful
     */
    private final boolean executeUpdates(List<CBUpdateTask> updateTasks)
    {
        boolean success = true;

        for (CBUpdateTask updateTask : updateTasks)
        {
            // There is no early exit. Every task still runs after an earlier one fails.
            if (!updateTask.execute(mApplication))
                success = false;
        }

        return success;
    }
}
