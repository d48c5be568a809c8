/*
 * A topic serves both as a row of the Room topics table, keyed by topicId, and as a JSON object in
 * the server's list. isPendingSubscribe marks a subscription value that was changed locally.
 */
package com.quavaren.push.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.Json

/**
 * withSubscribed compares the new value with the receiver's value. On an unsubscribed topic,
 * withSubscribed(true) gives subscribed and pending. Calling withSubscribed(true) again on that
 * copy gives subscribed and not pending.
 */
@Entity(tableName = "topics")
data class Topic(
    @PrimaryKey @ColumnInfo(name = "topic_id") @Json(name = "topic_id") val topicId: Int,
    val name: String?,
    @ColumnInfo(name = "display_index") @Json(name = "display_index") val displayIndex: Int,
    @ColumnInfo(name = "subscribed") @Json(name = "subscribed") val isSubscribed: Boolean,
    @ColumnInfo(name = "pending_subscribe") @Json(name = "pending_subscribe") val isPendingSubscribe: Boolean = false
) {
    /**
     * A copy subscribed or not, marked pending when that differs from this topic's own value.
     */
    fun withSubscribed(subscribed: Boolean): Topic =
        copy(isSubscribed = subscribed, isPendingSubscribe = subscribed != isSubscribed)
}
