package com.quavaren.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quavaren.push.model.Topic;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import pushapi.PushApiServer;

/**
 * Plays the host of a test: the push API stand-in, WorkManager as the testing artifact sets it
 * up, and a Jacapush started the way an app starts it.
 */
final class TestHost implements AutoCloseable {

    static final String CLIENT_ID = "client-id";
    static final String CLIENT_SECRET = "client-secret";

    final Application context = RuntimeEnvironment.getApplication();
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final PushApiServer server;

    TestHost() throws Exception {
        server = new PushApiServer(CLIENT_ID, CLIENT_SECRET);
        // Workers touch Room, which refuses the main thread, so they run on a background thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        reset();
    }

    Jacapush.Builder builder(String clientSecret) {
        return new Jacapush.Builder(context, CLIENT_ID, clientSecret)
                .baseUrl(server.baseUrl())
                .executor(executor);
    }

    Jacapush start(Jacapush.Builder builder) {
        Jacapush.initialize(builder);
        return Jacapush.getInstance();
    }

    /** Drops the process-wide instance, as a new process would. */
    static void reset() throws Exception {
        Field instance = Jacapush.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static String deviceId(Jacapush jacapush) throws Exception {
        Field field = Jacapush.class.getDeclaredField("deviceId");
        field.setAccessible(true);
        return (String) field.get(jacapush);
    }

    /** Registers the app's launch activity, which is the app's part. */
    ComponentName registerLauncher() throws Exception {
        ComponentName launcher = new ComponentName(context, "com.quavaren.jacapush.MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    /** Waits until the executor has run everything handed to it so far. */
    void drainExecutor() throws Exception {
        executor.submit(() -> { }).get();
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Observes the topics as an app would and waits until they hold SIZE rows. */
    static List<Topic> loaded(LiveData<List<Topic>> topics, int size) throws InterruptedException {
        topics.observeForever(list -> { });
        await(() -> topics.getValue() != null && topics.getValue().size() == size);
        return topics.getValue();
    }

    List<WorkInfo> workInfos(Class<?> workerClass) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosByTag(workerClass.getName()).get();
    }

    /**
     * Lets the enqueued work of a worker class run, its network constraint and delays met, retries
     * included, until all of it has finished; returns its final infos.
     */
    List<WorkInfo> runWork(Class<?> workerClass) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        List<WorkInfo>[] infos = new List[1];
        await(() -> {
            try {
                infos[0] = workInfos(workerClass);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            boolean finished = true;
            for (WorkInfo info : infos[0]) {
                if (!info.getState().isFinished()) {
                    finished = false;
                    driver.setAllConstraintsMet(info.getId());
                    driver.setInitialDelayMet(info.getId());
                }
            }
            return finished;
        });
        return infos[0];
    }

    /** Runs one attempt of a worker on INPUT directly, as its RUN_ATTEMPT_COUNT-th run. */
    <W extends Worker> ListenableWorker.Result attempt(Class<W> workerClass, Data input, int runAttemptCount) {
        return TestWorkerBuilder.from(context, workerClass, executor)
                .setInputData(input).setRunAttemptCount(runAttemptCount).build().doWork();
    }

    @Override
    public void close() throws Exception {
        // The executor stays up: observers of this instance may still hand it work in a later test.
        server.close();
        reset();
    }
}
