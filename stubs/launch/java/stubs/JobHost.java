package stubs;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the system's job scheduler as it serves JobIntentService (the host's part, which
 * Robolectric leaves out: its JobScheduler keeps the job and drops the work item). Each work item
 * enqueued for a service is run the way the system runs it: the service named by the job gets the
 * items one at a time, in order, in onHandleWork on a background thread of that service. Used with
 * {@code @Config(shadows = JobHost.class)}.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final Map<String, ExecutorService> WORKERS = new ConcurrentHashMap<>();
    private static final AtomicInteger PENDING = new AtomicInteger();

    @Override
    @Implementation(minSdk = Build.VERSION_CODES.O)
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = schedule(job);
        String service = job.getService().getClassName();
        Intent intent = work.getIntent();
        PENDING.incrementAndGet();
        WORKERS.computeIfAbsent(service, name -> Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "JobHost " + name);
            t.setDaemon(true);
            return t;
        })).execute(() -> {
            try {
                run(service, intent);
            } finally {
                PENDING.decrementAndGet();
            }
        });
        return result;
    }

    private static void run(String serviceClass, Intent intent) {
        try {
            Service service = (Service) Class.forName(serviceClass).getDeclaredConstructor().newInstance();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", android.content.Context.class);
            attach.setAccessible(true);
            attach.invoke(service, RuntimeEnvironment.getApplication());
            Method onHandleWork = Class.forName("androidx.core.app.JobIntentService").getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service, intent);
        } catch (Exception e) {
            System.err.println("JobHost: work for " + serviceClass + " failed: " + (e.getCause() != null ? e.getCause() : e));
        }
    }

    /** Waits (real time, up to maxMs) until every enqueued work item has run. */
    public static boolean awaitIdle(long maxMs) throws InterruptedException {
        long end = System.nanoTime() + maxMs * 1_000_000;
        while (PENDING.get() > 0) {
            if (System.nanoTime() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }
}
