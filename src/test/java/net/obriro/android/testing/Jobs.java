package net.obriro.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: runs the jobs that the app gave JobScheduler, as the system does once their network
 * is there (Robolectric's scheduler only keeps them). Each pending job is taken off the scheduler,
 * its JobService created and started, and the main looper run until the service reports the job
 * finished; jobs scheduled meanwhile run in the next round.
 */
public final class Jobs {

    private static final long TIMEOUT_MS = 60000L;

    private Jobs() {}

    /** Runs the pending jobs whose service is one of the given classes (all when none given); returns how many ran. */
    @SafeVarargs
    public static int runPending(Class<? extends JobService>... services) throws Exception {
        final JobScheduler scheduler = (JobScheduler)RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int count = 0;
        for (int round = 0; round < 10; round++) {
            final List<JobInfo> jobs = new ArrayList<>();
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (services.length == 0 || named(job, services)) {
                    jobs.add(job);
                }
            }
            if (jobs.isEmpty()) {
                break;
            }
            for (JobInfo job : jobs) {
                scheduler.cancel(job.getId());
                run(job);
                count++;
            }
        }
        return count;
    }

    private static boolean named(JobInfo job, Class<? extends JobService>[] services) {
        for (Class<? extends JobService> service : services) {
            if (service.getName().equals(job.getService().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void run(JobInfo job) throws Exception {
        final Class<? extends JobService> serviceClass = (Class<? extends JobService>)Class.forName(job.getService().getClassName());
        final JobService service = Robolectric.buildService(serviceClass).create().get();
        final JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                null, 0, false, false, false, null, null, null);
        if (service.onStartJob(params)) {
            final long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (!shadowOf(service).getIsJobFinished()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Job " + serviceClass.getSimpleName() + " did not finish");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
