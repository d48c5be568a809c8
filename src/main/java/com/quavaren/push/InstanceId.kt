package com.quavaren.push

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * A random device id, written once to the app's files folder and read back on every start.
 */
object InstanceId {

    private const val FILE_NAME = "com.quavaren.push.INSTANCE_ID"

    @JvmStatic
    @Synchronized
    @Throws(IOException::class)
    fun get(context: Context): String {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) {
            file.writeText(UUID.randomUUID().toString())
        }
        return file.readText()
    }
}
