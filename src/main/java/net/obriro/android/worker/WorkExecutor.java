/*
 * Contract for running one scheduled work item and reporting success as a boolean.
 */
package net.obriro.android.worker;

public interface WorkExecutor
{
  
  boolean execute(CBScheduledWork work);

}
