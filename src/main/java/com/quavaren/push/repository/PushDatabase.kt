/*
 * Version 1 Room database whose single entity is Topic, reached through topicDao; no schema file
 * is exported.
 */
package com.quavaren.push.repository

import androidx.room.Database
import androidx.room.RoomDatabase
import com.quavaren.push.model.Topic

@Database(entities = [Topic::class], version = 1, exportSchema = false)
abstract class PushDatabase : RoomDatabase() {
    abstract fun topicDao(): TopicDao
}
