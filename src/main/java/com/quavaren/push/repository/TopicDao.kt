/*
 * Room access object for the topics table. It replaces the stored topic list with a fresh one
 * while keeping each existing topic's subscribed state, and it records pending subscribe changes.
 * It also exposes counts and a live list ordered by display_index. The composite methods run as
 * transactions over the protected queries.
 */
package com.quavaren.push.repository

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.quavaren.push.model.Subscription
import com.quavaren.push.model.Topic

@Dao
abstract class TopicDao {

    @Transaction
    open fun updateAll(topics : List<Topic>) {
        if (topics.isNotEmpty()) {
            val ids = topics.map { it.topicId }
            // Incoming topics that already have a row take over the stored isSubscribed value,
            // while new topics keep their own. The REPLACE insert then overwrites rows by key.
            topicsById(ids).associateBy { it.topicId }.let { existing ->
                topics.map { topic -> existing[topic.topicId]?.let { topic.withSubscribed(it.isSubscribed) } ?: topic }
            }.also { insertAll(it) }

            // Rows whose ids are absent from the incoming list are removed. An empty list instead
            // clears the whole table.
            deleteMissing(ids)
        } else deleteAll()
    }

    @Transaction
    open fun updateSubscriptions(subscriptions: List<Subscription>) {
        for (sub in subscriptions) {
            // Stores the flag as 1 or 0 in pending_subscribe. A topic id with no matching row
            // changes nothing.
            updateSubscription(sub.topicId, if (sub.isSubscribed) 1 else 0)
        }
    }

    @Query("SELECT * FROM topics ORDER BY display_index")
    abstract fun getAll(): LiveData<List<Topic>>

    @Query("SELECT * FROM topics WHERE topic_id IN (:ids)")
    protected abstract fun topicsById(ids: List<Int>): List<Topic>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract fun insertAll(topics: List<Topic>)

    @Query("DELETE FROM topics WHERE topic_id NOT IN (:ids)")
    protected abstract fun deleteMissing(ids: List<Int>)

    @Query("DELETE FROM topics")
    protected abstract fun deleteAll()

    @Query("SELECT COUNT(*) FROM topics")
    abstract fun getCount(): Int

    @Query("UPDATE topics SET pending_subscribe = :subscribed WHERE topic_id = :topicId")
    protected abstract fun updateSubscription(topicId: Int, subscribed: Int)

    @Query("SELECT COUNT(*) FROM topics WHERE pending_subscribe != 0")
    abstract fun getPendingCount(): Int

    @Query("UPDATE topics SET pending_subscribe = 0 WHERE pending_subscribe != 0")
    abstract fun clearPendingSubscriptions()

    @Update
    abstract fun updatePendingTopics(topics: List<Topic>)

}
