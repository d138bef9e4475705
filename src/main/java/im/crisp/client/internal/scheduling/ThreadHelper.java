package im.crisp.client.internal.scheduling;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ThreadHelper {

    /**
     * createAsync avoids vsync barrier delays for posted messages.
     */
    private static final Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());

    private static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    public static boolean post(final Runnable r) {
        // Returns false when the main looper is quitting and the message is not queued.
        return mainHandler.post(r);
    }

    public static boolean postDelayed(final Runnable r, final long delayMillis) {
        return mainHandler.postDelayed(r, delayMillis);
    }

    private static final ExecutorService cachedExecutor = Executors.newCachedThreadPool();

    /**
     * Operations that need to be running sequentially in a given thread.
     */
    public static Future<?> submitToBackground(final Runnable task) {
        // Tasks run one at a time in submission order on a single thread.
        return singleExecutor.submit(task);
    }

    private static final ExecutorService secondaryExecutor = Executors.newSingleThreadExecutor();

    /**
     * Operations that run sequentially in a second dedicated thread.
     */
    public static Future<?> submitToSecondary(final Runnable task) {
        // Independent of the background queue, so a task here never waits on one there.
        return secondaryExecutor.submit(task);
    }

    /**
     * Operations that need to be running (maybe in parallel) in multiple threads.
     */
    public static Future<?> submitToCached(final Runnable task) {
        // Threads are created on demand with no upper bound on their number.
        return cachedExecutor.submit(task);
    }
}
