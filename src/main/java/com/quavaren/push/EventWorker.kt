/*
 * Background job that reports a push event for a numeric id to Jacapush, as a click or as a
 * receipt depending on the CLICK flag in its input. The companion builders produce that input, and
 * the job returns whatever result Jacapush gives.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

class EventWorker(context : Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    override fun doWork(): Result {
        // A missing ID reads as -1, and the job then succeeds without calling Jacapush, so it is
        // not retried.
        return inputData.getInt("ID", -1).let { id ->
            if (id != -1) {
                val jacapush = Jacapush.getInstance()
                if (inputData.getBoolean("CLICK", false)) {
                    jacapush.callClickEvent(id, runAttemptCount)
                } else {
                    jacapush.callReceiveEvent(id, runAttemptCount)
                }
            } else {
                Result.success()
            }
        }
    }

    companion object {
        @JvmStatic
        fun dataForReceiveId(id : Int): Data = Data.Builder()
            .putInt("ID", id)
            .putBoolean("CLICK", false)
            .build()

        @JvmStatic
        fun dataForClickId(id : Int): Data = Data.Builder()
            .putInt("ID", id)
            .putBoolean("CLICK", true)
            .build()
    }
}
