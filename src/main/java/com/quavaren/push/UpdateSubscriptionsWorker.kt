/*
 * Background job that rebuilds a SubscriptionUpdate from its input and hands it, with the attempt
 * count, to Jacapush, returning Jacapush's result.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.SubscriptionUpdate

class UpdateSubscriptionsWorker(context : Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    override fun doWork(): Result {
        // A missing DEVICE_ID decodes as an empty string.
        val update = SubscriptionUpdate.fromWorkData(inputData)
        return if (update.deviceId.isEmpty()) {
            // Nothing to send without a device id
            Result.success()
        } else Jacapush.getInstance().callUpdateSubscriptions(update, runAttemptCount)
    }
}
