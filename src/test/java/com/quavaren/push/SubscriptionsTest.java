/*
 * Checks the subscription round trip. A topic list is loaded from the server, an update is queued
 * as UpdateSubscriptionsWorker work, and the server then holds the subscriptions. Meanwhile the
 * status LiveData moves to LOADING and then to NONE or ERROR. setUp adds two topics for this
 * package and keeps an observer on the status, so getValue stays current while tests poll it.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;

import com.quavaren.push.model.Status;
import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.Topic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    private TestHost host;
    private Jacapush jacapush;
    private LiveData<Status> status;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        host.server.addTopic(host.context.getPackageName(), 1, "News", 0);
        host.server.addTopic(host.context.getPackageName(), 2, "Sports", 1);
        jacapush = host.start(host.builder(TestHost.CLIENT_SECRET));
        status = jacapush.getSubscriptionStatus();
        // Without an active observer, the status value might not follow the work's progress.
        status.observeForever(s -> { });
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void updateSubscriptionsMakesTheServerHoldThemAndLocalRowsFollow() throws Exception {
        LiveData<List<Topic>> topics = jacapush.getTopics();
        List<Topic> loaded = TestHost.loaded(topics, 2);

        // Both topics are asked to be subscribed in one update.
        jacapush.updateSubscriptions(host.context,
                List.of(loaded.get(0).withSubscribed(true), loaded.get(1).withSubscribed(true)));
        TestHost.await(() -> status.getValue() == Status.LOADING);
        assertEquals(WorkInfo.State.SUCCEEDED, host.runWork(UpdateSubscriptionsWorker.class).get(0).getState());

        assertEquals(Set.of(1, 2), host.server.subscriptions(TestHost.deviceId(jacapush)));
        TestHost.await(() -> status.getValue() == Status.NONE);
        // After success the local rows follow the server: each is subscribed and no longer
        // pending.
        TestHost.await(() -> topics.getValue().stream().allMatch(t -> t.isSubscribed() && !t.isPendingSubscribe()));
    }

    @Test
    public void emptyListQueuesNothingAndRejectedUpdateEndsInError() throws Exception {
        jacapush.updateSubscriptions(host.context, Collections.emptyList());
        // An empty list enqueues no worker at all.
        assertTrue(host.workInfos(UpdateSubscriptionsWorker.class).isEmpty());

        // The server has no topic 99, so the update is rejected. The work ends FAILED, the status
        // becomes ERROR, and the server holds no subscription.
        jacapush.updateSubscriptions(host.context, List.of(new Topic(99, "Gone", 0, true, true)));
        assertEquals(WorkInfo.State.FAILED, host.runWork(UpdateSubscriptionsWorker.class).get(0).getState());
        TestHost.await(() -> status.getValue() == Status.ERROR);
        assertTrue(host.server.subscriptions(TestHost.deviceId(jacapush)).isEmpty());
    }

    @Test
    public void subscriptionUpdateSurvivesWorkDataAndWorkerSkipsMissingDevice() {
        SubscriptionUpdate update = new SubscriptionUpdate("device", List.of(new Subscription(4, true), new Subscription(5, false)));
        // toWorkData and fromWorkData must round-trip the device id and every subscription,
        // including unsubscribed ones.
        assertEquals(update, SubscriptionUpdate.Companion.fromWorkData(update.toWorkData()));
        // Empty input names no device, so the worker calls nothing and still succeeds.
        assertEquals(ListenableWorker.Result.success(), host.attempt(UpdateSubscriptionsWorker.class, Data.EMPTY, 0));
    }
}
