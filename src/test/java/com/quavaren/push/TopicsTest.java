/*
 * Checks, under Robolectric against a local push server, that the library's topic list holds only
 * this app's topics, sorted by display index, and that its topic status moves through LOADING to
 * NONE, or to ERROR when the server is down. setUp seeds the server before each test, and tearDown
 * closes the host after it.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.LiveData;

import com.quavaren.push.model.Status;
import com.quavaren.push.model.Topic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // The display indices run opposite to the ids, so sorting by display index puts Sports (1)
        // before News (2); the other.app topic must be filtered out by package, which is why two
        // topics are expected.
        host.server.addTopic(host.context.getPackageName(), 1, "News", 2);
        host.server.addTopic(host.context.getPackageName(), 2, "Sports", 1);
        host.server.addTopic("other.app", 3, "Other", 0);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void getTopicsLoadsTheServersTopicsInDisplayOrderOncePerHour() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // This interceptor holds each request until the latch opens, so the test can see the
        // status at LOADING before any response arrives.
        OkHttpClient heldClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return chain.proceed(chain.request());
        }).build();
        Jacapush jacapush = host.start(host.builder(TestHost.CLIENT_SECRET).okHttpClient(heldClient));
        LiveData<Status> status = jacapush.getTopicStatus();
        // An empty forever-observer keeps the LiveData active without a lifecycle owner, so its
        // value stays current for polling.
        status.observeForever(s -> { });

        LiveData<List<Topic>> topics = jacapush.getTopics();
        TestHost.await(() -> status.getValue() == Status.LOADING);
        answer.countDown();
        List<Topic> list = TestHost.loaded(topics, 2);
        assertEquals("Sports", list.get(0).getName());
        assertEquals("News", list.get(1).getName());
        TestHost.await(() -> status.getValue() == Status.NONE);
        jacapush.getLastTopicSync().observeForever(time -> { });
        TestHost.await(() -> jacapush.getLastTopicSync().getValue() != null);

        // A second call made right after a finished sync must not reach the server; the executor
        // is drained first so that any request it did queue would be counted.
        jacapush.getTopics();
        host.drainExecutor();
        assertEquals(1, host.server.requests("topics"));
    }

    @Test
    public void refreshDropsRemovedTopicsAndErrorsWhenTheServerIsDown() throws Exception {
        TestHost.loaded(host.start(host.builder(TestHost.CLIENT_SECRET)).getTopics(), 2);
        host.server.removeTopic(2);

        TestHost.reset();
        List<Topic> list = TestHost.loaded(host.start(host.builder(TestHost.CLIENT_SECRET)).getTopics(), 1);
        assertEquals(1, list.get(0).getTopicId());

        // With the server stopped, a fresh instance's load fails and the status must end at ERROR.
        host.server.close();
        TestHost.reset();
        Jacapush jacapush = host.start(host.builder(TestHost.CLIENT_SECRET));
        jacapush.getTopicStatus().observeForever(s -> { });
        jacapush.getTopics();
        TestHost.await(() -> jacapush.getTopicStatus().getValue() == Status.ERROR);
    }
}
