/*
 * Robolectric tests that tell which pool ran a task by the thread's name prefix: common-, YYTask-,
 * YYWorkTask- or a plain Thread-. runInOrder blocks a pool's worker, queues one plain runnable and
 * then prioritized Task objects, releases the worker and returns the order in which they ran. The
 * tests use awaitQuietly, runAndGetThreadName and sleepQuietly from YYTaskExecutorTest. The thread
 * priority type, the high-priority thread list and the PageResponse hook flag are global, so
 * tearDown resets all three after each test.
 */
package com.yy.base.taskexecutor;

import static com.yy.base.taskexecutor.YYTaskExecutorTest.awaitQuietly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.base.env.RuntimeContext;
import com.yy.base.taskexecutor.glideadapter.GlideExecutorAdapter;
import com.yy.base.taskexecutor.single.YYProxySingleScheduledExecutor;
import com.yy.base.taskexecutor.single.YYProxySingleThreadPoolExecutor;
import com.yy.base.tmp.IPageResponseAdapter;
import com.yy.base.tmp.PageResponse;
import com.yy.base.utils.SettingFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** YYThreadPoolExecutor, the proxy single executors, YYThread and GlideExecutorAdapter. */
@RunWith(RobolectricTestRunner.class)
public class PoolsTest {

    @Before
    public void setUp() {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The priority type 3 set in the Glide test would otherwise change which pool later tests
        // use.
        SettingFlags.removeKey(YYTaskExecutor.KEY_THREAD_PRIORITY_TYPE);
        SettingFlags.removeKey(ThreadHookHelper.KEY_HIGH_PRIORITY_THREADS);
        setHookOneThread(false);
    }

    /** PageResponse reads a flag once and caches it; tests clear that cache. */
    private static void setHookOneThread(boolean enabled) {
        // The adapter answers true only for isHookOneThreadEnable, and only when enabled; every
        // other method answers false.
        PageResponse.INSTANCE.setAdapter((IPageResponseAdapter) Proxy.newProxyInstance(
                PoolsTest.class.getClassLoader(), new Class[]{IPageResponseAdapter.class},
                (proxy, method, args) -> method.getName().equals("isHookOneThreadEnable") && enabled));
        try {
            // Clearing the cached value makes PageResponse read the new adapter the next time it
            // is asked.
            Field cache = PageResponse.class.getDeclaredField("hookOneThreadEnableCache");
            cache.setAccessible(true);
            cache.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The first task holds the worker until release, so everything submitted after it waits in the
     * queue, and the order it leaves the queue in is what is returned. Each entry is "plain", or
     * "p<priority>#<index>" for a prioritized Task.
     */
    private static List<String> runInOrder(ExecutorService pool, int... priorities) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        pool.execute(() -> {
            started.countDown();
            awaitQuietly(release);
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        // One count for the plain runnable plus one for each prioritized task.
        CountDownLatch done = new CountDownLatch(priorities.length + 1);
        pool.execute(() -> {
            order.add("plain");
            done.countDown();
        });
        for (int i = 0; i < priorities.length; i++) {
            String name = "p" + priorities[i] + "#" + i;
            pool.execute(NewYYTaskExecutor.Task.obtain(() -> {
                order.add(name);
                done.countDown();
            }, priorities[i], null));
        }
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return order;
    }

    @Test
    public void createPoolByTypeRunsHigherPriorityFirstAndFifoWithinOne() throws Exception {
        // The argument picks the pool kind: -1 single, -2 cached, -3 common, and a positive number
        // is a fixed size, as the asserts on pool sizes show.
        ThreadPoolExecutor single = (ThreadPoolExecutor) YYThreadPoolExecutor.createPool(-1);
        ThreadPoolExecutor cached = (ThreadPoolExecutor) YYThreadPoolExecutor.createPool(-2);
        ThreadPoolExecutor common = (ThreadPoolExecutor) YYThreadPoolExecutor.createPool(-3);
        ThreadPoolExecutor fixed = (ThreadPoolExecutor) YYThreadPoolExecutor.createPool(1);
        assertEquals(1, single.getMaximumPoolSize());
        assertEquals(0, cached.getCorePoolSize());
        assertTrue(cached.getMaximumPoolSize() >= 16);
        assertEquals(common.getCorePoolSize(), common.getMaximumPoolSize());
        assertEquals(1, fixed.getMaximumPoolSize());

        // Priorities 5, 10, 1, 5 run as p10#1, then the two 5s in submit order (p5#0 before p5#3),
        // then p1#2; the plain runnable runs last, below priority 1.
        assertEquals(Arrays.asList("p10#1", "p5#0", "p5#3", "p1#2", "plain"), runInOrder(fixed, 5, 10, 1, 5));
        // The single pool keeps submit order whatever the priority.
        assertEquals(Arrays.asList("plain", "p5#0", "p10#1", "p1#2"), runInOrder(single, 5, 10, 1));
        // The common pool's threads start with "common-", and NewYYTaskExecutor.execute also lands
        // on that pool.
        assertTrue(YYTaskExecutorTest.runAndGetThreadName(common::execute).startsWith("common-"));
        assertEquals("ok", cached.submit(() -> "ok").get(5, TimeUnit.SECONDS));
        assertTrue(YYTaskExecutorTest.runAndGetThreadName(NewYYTaskExecutor::execute).startsWith("common-"));
    }

    @Test
    public void fixedAndCachedPoolsStartAThreadWhileTheirThreadsAreBusy() throws Exception {
        for (ExecutorService pool : new ExecutorService[]{YYThreadPoolExecutor.createPool(3), YYThreadPoolExecutor.createPool(-2)}) {
            Semaphore started = new Semaphore(0);
            CountDownLatch release = new CountDownLatch(1);
            for (int i = 0; i < 3; i++) {
                pool.execute(() -> {
                    started.release();
                    awaitQuietly(release);
                });
                assertTrue(started.tryAcquire(5, TimeUnit.SECONDS));
            }
            release.countDown();
        }
    }

    @Test
    public void proxySingleThreadPoolRunsSeriallyAndShutdownGivesBackPending() throws Exception {
        YYProxySingleThreadPoolExecutor executor = new YYProxySingleThreadPoolExecutor("t");
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        executor.execute(() -> {
            started.countDown();
            awaitQuietly(release);
            order.add(0);
        });
        Runnable pending1 = () -> order.add(1);
        Runnable pending2 = () -> order.add(2);
        executor.execute(pending1);
        executor.execute(pending2);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // shutdownNow gives back the two waiting runnables, the same objects, in submit order; the
        // running task is not among them.
        assertEquals(Arrays.asList(pending1, pending2), executor.shutdownNow());
        assertTrue(executor.isShutdown());
        // Work sent after shutdown is not run: order still holds only 0 at the end.
        executor.execute(() -> order.add(3));
        // Terminated only once the running task ends.
        assertFalse(executor.awaitTermination(100, TimeUnit.MILLISECONDS));
        release.countDown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // Gives a wrongly accepted task time to run before order is checked.
        Thread.sleep(200);
        assertEquals(Collections.singletonList(0), order);

        YYProxySingleThreadPoolExecutor serial = new YYProxySingleThreadPoolExecutor("s");
        // With work priority on, tasks run on YYWorkTask- threads, one after another in submit
        // order.
        serial.setUseWorkPriority(true);
        CountDownLatch done = new CountDownLatch(3);
        List<String> threads = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < 3; i++) {
            final int n = i;
            serial.execute(() -> {
                threads.add(Thread.currentThread().getName());
                order.add(10 + n);
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(0, 10, 11, 12), order);
        assertTrue(threads.get(0).startsWith("YYWorkTask-"));
        serial.shutdown();
        // Sent after shutdown and never run, so order keeps its 4 entries.
        serial.execute(() -> order.add(99));
        Thread.sleep(100);
        assertEquals(4, order.size());
    }

    @Test
    public void proxyScheduledExecutorRunsScheduledWorkOnItsQueue() throws Exception {
        YYProxySingleScheduledExecutor executor = new YYProxySingleScheduledExecutor("sched");
        long start = System.nanoTime();
        String thread = YYTaskExecutorTest.runAndGetThreadName(r -> executor.schedule(r, 150, TimeUnit.MILLISECONDS));
        // The task ran no sooner than its 150 ms delay, on a YYTask- thread.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(150));
        assertTrue(thread.startsWith("YYTask-"));

        CountDownLatch called = new CountDownLatch(1);
        executor.schedule(() -> {
            called.countDown();
            return null;
        }, 10, TimeUnit.MILLISECONDS);
        assertTrue(called.await(5, TimeUnit.SECONDS));
        // Futures give the callable's own value, also through submit.
        assertEquals("value", executor.schedule(() -> "value", 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
        assertEquals(42, (int) executor.submit(() -> 42).get(5, TimeUnit.SECONDS));

        AtomicInteger ticks = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        // Ticks every 30 ms until the executor shuts down.
        ScheduledFuture<?> rate = executor.scheduleAtFixedRate(() -> {
            ticks.incrementAndGet();
            three.countDown();
        }, 0, 30, TimeUnit.MILLISECONDS);
        assertTrue(three.await(5, TimeUnit.SECONDS));
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The blocking task occupies the executor, so it cannot terminate until release is counted
        // down.
        executor.execute(() -> {
            running.countDown();
            awaitQuietly(release);
        });
        assertTrue(running.await(5, TimeUnit.SECONDS));
        executor.shutdown();
        // shutdown cancels the periodic future; the two sleeps check that the tick count stops
        // rising.
        assertTrue(rate.isCancelled());
        Thread.sleep(60);
        int afterShutdown = ticks.get();
        Thread.sleep(150);
        assertEquals(afterShutdown, ticks.get());
        assertTrue(executor.isShutdown());
        // Shut down but not terminated while the blocking task still runs.
        assertFalse(executor.isTerminated());
        release.countDown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void yyThreadRunsAsQueueTaskOnlyWhenHooked() throws Exception {
        setHookOneThread(true);
        // "fast" is on the high-priority list, so its target runs on a YYWorkTask- thread, not a
        // YYTask- one.
        SettingFlags.setStringValue(ThreadHookHelper.KEY_HIGH_PRIORITY_THREADS, "fast, other");
        // Hooked: a named thread runs its target on the shared pool instead of its own thread.
        assertTrue(startAndGetThreadName(r -> new YYThread(r, "hooked")).startsWith("YYTask-"));
        assertTrue(startAndGetThreadName(r -> new YYThread(r, "fast")).startsWith("YYWorkTask-"));
        // A subclass's own run() is what runs when hooked.
        assertTrue(startAndGetThreadName(r -> new YYThread("sub") {
            @Override
            public void run() {
                r.run();
            }
        }).startsWith("YYTask-"));
        // Without a name, a real thread.
        assertTrue(startAndGetThreadName(YYThread::new).startsWith("Thread-"));

        setHookOneThread(false);
        // With the hook off, the YYThread is a real thread that keeps the name it was given.
        assertEquals("named", startAndGetThreadName(r -> new YYThread(r, "named")));
    }

    /**
     * Builds a thread around the test's runnable without starting it.
     */
    interface ThreadMaker {
        Thread make(Runnable r);
    }

    /**
     * The name returned is that of whichever thread actually ran r, which may not be the Thread
     * that was started.
     */
    private static String startAndGetThreadName(ThreadMaker maker) throws InterruptedException {
        return YYTaskExecutorTest.runAndGetThreadName(r -> maker.make(r).start());
    }

    @Test
    public void glideExecutorsRunOnSharedPoolsAtMostThreadCountAtOnce() throws Exception {
        // A source executor allowing 2 threads; six 50 ms tasks must never run more than 2 at a
        // time.
        ExecutorService source = GlideExecutorAdapter.newSourceExecutor(2, "source", null);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        List<String> threads = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(6);
        for (int i = 0; i < 6; i++) {
            source.execute(() -> {
                // Records the highest number of tasks running at the same time.
                maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                threads.add(Thread.currentThread().getName());
                YYTaskExecutorTest.sleepQuietly(50);
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(maxRunning.get() <= 2);
        assertTrue(threads.get(0).startsWith("YYWorkTask-"));

        // Shut down: waiting work is given back, new work is refused, it terminates once idle.
        CountDownLatch release = new CountDownLatch(1);
        ExecutorService disk = GlideExecutorAdapter.newDiskCacheExecutor(1, "disk", null);
        // The first task takes the executor's single slot, so the next one stays queued and
        // shutdownNow can return it.
        disk.execute(() -> awaitQuietly(release));
        Runnable waiting = () -> { };
        disk.execute(waiting);
        assertEquals(Collections.singletonList(waiting), disk.shutdownNow());
        assertFalse(disk.isTerminated());
        release.countDown();
        assertTrue(disk.awaitTermination(5, TimeUnit.SECONDS));
        // Once terminated, execute must throw RejectedExecutionException.
        try {
            disk.execute(waiting);
            throw new AssertionError("accepted after shutdown");
        } catch (java.util.concurrent.RejectedExecutionException expected) {
        }

        // Priority type 3 puts Glide's work on the plain shared pool.
        SettingFlags.setIntValue(YYTaskExecutor.KEY_THREAD_PRIORITY_TYPE, 3);
        ExecutorService animation = GlideExecutorAdapter.newAnimationExecutor(1, null);
        assertTrue(YYTaskExecutorTest.runAndGetThreadName(animation::execute).startsWith("YYTask-"));
        // Under priority type 3, useDelegate reports false.
        assertFalse(GlideExecutorAdapter.useDelegate());
    }
}
