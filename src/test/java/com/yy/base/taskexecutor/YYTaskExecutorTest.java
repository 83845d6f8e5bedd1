/*
 * Exercises YYTaskExecutor's pools, delays, main-thread callbacks and task removal, its serial
 * queue executors, and the shared pool from getThreadPool, all under Robolectric. Main-thread work
 * only runs when the paused shadow main looper is idled, so idleMainUntil alternates idling with
 * short sleeps while pool threads finish. runAndGetThreadName pushes one task through any executor
 * shape and hands back the running thread's name. Assertions tell pools apart by thread-name
 * prefix, "YYTask-" or "YYWorkTask-". saturate pins every thread of a pool so a following task
 * stays queued where removal can reach it.
 */
package com.yy.base.taskexecutor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** YYTaskExecutor, its queue executors and YYNormalThreadPoolExecutor. */
@RunWith(RobolectricTestRunner.class)
public class YYTaskExecutorTest {

    /**
     * Polls for up to 5 seconds and idles the main looper each round so posted callbacks run on
     * the test thread. It returns the last check, so a timeout shows up as a false assertion
     * rather than an exception.
     */
    static boolean idleMainUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            // The 10 ms pause gives pool threads time to post before the next idle.
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /**
     * The one-slot array lets the lambda hand back the name, and the latch both waits for the run
     * and makes that write visible to the test thread; the test fails if nothing runs within 5
     * seconds.
     */
    static String runAndGetThreadName(ExecutorLike e) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        String[] name = new String[1];
        e.run(() -> {
            name[0] = Thread.currentThread().getName();
            latch.countDown();
        });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        return name[0];
    }

    /**
     * Lets YYTaskExecutor::execute, pool::execute and lambdas that fill in delay or priority
     * arguments all feed runAndGetThreadName.
     */
    interface ExecutorLike {
        void run(Runnable r);
    }

    @Test
    public void runsNowDelayedByPriorityAndWithMainThreadCallback() throws Exception {
        // The Robolectric test thread counts as the main thread, which the callback check at the
        // end relies on.
        assertTrue(YYTaskExecutor.isMainThread());
        assertTrue(runAndGetThreadName(YYTaskExecutor::execute).startsWith("YYTask-"));
        // Priority 5 (work priority) runs on the work-priority pool.
        assertTrue(runAndGetThreadName(r -> YYTaskExecutor.execute(r, 0, 5)).startsWith("YYWorkTask-"));

        long start = System.nanoTime();
        // The timer spans the whole round trip, so the check only bounds the 300 ms delay from
        // below.
        runAndGetThreadName(r -> YYTaskExecutor.execute(r, 300));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300));

        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // The task is expected off the main thread and the callback on it; the callback runs only
        // when idleMainUntil idles the looper, which fixes the order as task then callback.
        YYTaskExecutor.execute(() -> events.add("task main=" + YYTaskExecutor.isMainThread()),
                () -> events.add("callback main=" + YYTaskExecutor.isMainThread()), 0);
        assertTrue(idleMainUntil(() -> events.size() == 2));
        assertEquals(Arrays.asList("task main=false", "callback main=true"), events);
    }

    @Test
    public void postAndRemoveOnMainThread() {
        List<String> ran = new ArrayList<>();
        Runnable removed = () -> ran.add("removed");
        // idle() runs only posts that are already due, so just "now" appears; idleFor(100) then
        // advances the clock and releases "delayed", while the 50 ms post was removed before it
        // came due.
        YYTaskExecutor.postToMainThread(() -> ran.add("delayed"), 100);
        YYTaskExecutor.postToMainThread(removed, 50);
        YYTaskExecutor.postToMainThread(() -> ran.add("now"));
        YYTaskExecutor.removeRunnableFromMainThread(removed);
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("now"), ran);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("now", "delayed"), ran);
    }

    @Test
    public void removeTaskDropsEveryPendingRunOfThatRunnableOnly() throws Exception {
        AtomicInteger removedRuns = new AtomicInteger();
        Runnable removed = removedRuns::incrementAndGet;
        AtomicInteger callbacks = new AtomicInteger();
        CountDownLatch kept = new CountDownLatch(1);
        // The same Runnable is scheduled twice, once with a callback, both 200 ms out; removeTask
        // is expected to cancel both runs and that callback, while the third task, a different
        // runnable, still runs.
        YYTaskExecutor.execute(removed, 200);
        YYTaskExecutor.execute(removed, callbacks::incrementAndGet, 200);
        YYTaskExecutor.execute(kept::countDown, 200);
        YYTaskExecutor.removeTask(removed);
        assertTrue(kept.await(5, TimeUnit.SECONDS));
        // Once kept has fired the 200 ms delay is over; the extra sleep and idle give any run that
        // escaped removal, and its main-thread callback, time to show before counting.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, removedRuns.get());
        assertEquals(0, callbacks.get());

    }

    /**
     * Waits up to 5 seconds and swallows interruption, so a Runnable body, which cannot throw
     * checked exceptions, can block on the latch.
     */
    static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    @Test
    public void queueExecutorRunsOneAtATimeInDueOrder() throws Exception {
        // Task 99 is queued first but due at 150 ms; the five tasks queued after it are due now
        // and take about 100 ms in total, so the expected [0, 1, 2, 3, 4, 99] means the queue runs
        // by due time, not by call order.
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(6);
        queue.execute(() -> {
            order.add(99);
            done.countDown();
        }, 150);
        for (int i = 0; i < 5; i++) {
            final int n = i;
            queue.execute(() -> {
                // Records the peak number of tasks running at once; the 20 ms sleep widens the
                // overlap window, so a peak of 1 means no two tasks ever ran together.
                maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                sleepQuietly(20);
                order.add(n);
                running.decrementAndGet();
                done.countDown();
            }, 0);
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 99), order);
        assertEquals(1, maxRunning.get());
    }

    @Test
    public void queueExecutorGivesBackPendingTasks() throws Exception {
        // With the true argument, the queue's tasks are expected on "YYWorkTask-" threads.
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter(true);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String[] thread = new String[1];
        // This first task blocks on release and holds the queue, so a, b and c stay pending;
        // removeAllTask should hand them back in call order, the delayed c included.
        queue.execute(() -> {
            thread[0] = Thread.currentThread().getName();
            started.countDown();
            awaitQuietly(release);
        }, 0);
        AtomicInteger laterRuns = new AtomicInteger();
        Runnable a = laterRuns::incrementAndGet;
        Runnable b = laterRuns::incrementAndGet;
        Runnable c = laterRuns::incrementAndGet;
        queue.execute(a, 0);
        queue.execute(b, 0);
        queue.execute(c, 100);
        // Waiting for started makes sure the blocking task has already been taken off the queue,
        // so it is not among the returned tasks.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(a, b, c), queue.removeAllTask());
        release.countDown();
        // 300 ms outlasts c's 100 ms delay, so a zero count means none of the removed tasks ran
        // later.
        Thread.sleep(300);
        assertEquals(0, laterRuns.get());
        assertTrue(thread[0].startsWith("YYWorkTask-"));
        // The queue still works after being emptied.
        assertTrue(runAndGetThreadName(r -> queue.execute(r, 0)).startsWith("YYWorkTask-"));
    }

    static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    @Test
    public void normalPoolSendsPlainRunnablesThroughYYTaskExecutorAndCannotBeShutDown() throws Exception {
        ExecutorService pool = YYTaskExecutor.getThreadPool();
        assertTrue(pool instanceof YYNormalThreadPoolExecutor);
        // A plain runnable handed to the pool is tracked by YYTaskExecutor, so removeTask reaches it.
        AtomicInteger runs = new AtomicInteger();
        Runnable r = runs::incrementAndGet;
        CountDownLatch release = new CountDownLatch(1);
        // With every pool thread blocked, r can only wait in the pool's queue, where removeTask
        // must find it.
        saturate((ThreadPoolExecutor) pool, release);
        pool.execute(r);
        YYTaskExecutor.removeTask(r);
        release.countDown();
        // This result can only arrive after the blocked threads are released, which gives r its
        // chance to run had it stayed queued.
        assertEquals(42, (int) pool.submit(() -> 42).get(5, TimeUnit.SECONDS));
        assertEquals(0, runs.get());

        // Both shutdown calls are expected to change nothing: shutdownNow returns null, the pool
        // stays open and still runs tasks on "YYTask-" threads.
        pool.shutdown();
        assertNull(pool.shutdownNow());
        assertFalse(pool.isShutdown());
        assertTrue(runAndGetThreadName(pool::execute).startsWith("YYTask-"));
    }

    /** Keeps every thread of the pool busy until release, so the next task waits in its queue. */
    static void saturate(ThreadPoolExecutor pool, CountDownLatch release) throws InterruptedException {
        // Loops until the pool has reached its core size and all its threads are busy; waiting on
        // started before rechecking makes sure the new task's thread already counts as active.
        while (pool.getPoolSize() < pool.getCorePoolSize() || pool.getActiveCount() < pool.getPoolSize()) {
            CountDownLatch started = new CountDownLatch(1);
            pool.execute(() -> {
                started.countDown();
                awaitQuietly(release);
            });
            assertTrue(started.await(5, TimeUnit.SECONDS));
        }
    }
}
