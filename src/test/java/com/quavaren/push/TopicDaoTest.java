/*
 * Exercises TopicDao on an in-memory Room database that allows main-thread queries, so each call
 * completes directly without any worker.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.Topic;
import com.quavaren.push.model.TopicList;
import com.quavaren.push.repository.PushDatabase;
import com.quavaren.push.repository.TopicDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TopicDaoTest {

    private final TopicDao dao = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PushDatabase.class)
            .allowMainThreadQueries().build().topicDao();

    @Test
    public void updateAllKeepsStoredSubscriptionsDropsMissingRowsAndClearsOnEmpty() throws Exception {
        dao.updateAll(List.of(new Topic(1, "a", 1, true, false), new Topic(2, "b", 0, false, false)));
        // Trace: stored topic 1 is subscribed. The new list gives it a new name and index and
        // sends it unsubscribed, omits topic 2, and adds topic 3.
        dao.updateAll(List.of(new Topic(1, "a2", 0, false, false), new Topic(3, "c", 1, true, false)));

        List<Topic> topics = TestHost.loaded(dao.getAll(), 2);
        assertEquals(2, topics.size());
        // Topic 1 keeps its stored subscribed value and is marked pending, because the incoming
        // value differs. Topic 2 is dropped, and topic 3 is stored as sent.
        assertEquals(new Topic(1, "a2", 0, true, true), topics.get(0));
        assertEquals(new Topic(3, "c", 1, true, false), topics.get(1));

        // A TopicList with null topics reads as an empty list and clears the table.
        dao.updateAll(new TopicList(null));
        assertEquals(0, dao.getCount());
    }

    @Test
    public void pendingRowsCountUntilCleared() throws Exception {
        Topic topic = new Topic(1, "a", 0, false, false);
        dao.updateAll(List.of(topic, new Topic(2, "b", 1, false, false)));
        // Only the row changed through updatePendingTopics counts as pending, and it reads back as
        // subscribed.
        dao.updatePendingTopics(List.of(topic.withSubscribed(true)));
        assertEquals(1, dao.getPendingCount());
        assertTrue(TestHost.loaded(dao.getAll(), 2).get(0).isSubscribed());

        dao.clearPendingSubscriptions();
        assertEquals(0, dao.getPendingCount());
        // After the clear, a subscription for topic 2 makes it the single pending row.
        dao.updateSubscriptions(Collections.singletonList(new Subscription(2, true)));
        assertEquals(1, dao.getPendingCount());
    }
}
