package com.quavaren.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.Message

class NotificationWithMediaWorker(context : Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    override fun doWork(): Result {
        // showNotification loads the image synchronously, which is why it runs here and not on
        // the main thread.
        val message = Message(
            inputData.getInt(Jacapush.MESSAGE_ID, -1),
            inputData.getString(Jacapush.MESSAGE_BODY),
            inputData.getString(Jacapush.MESSAGE_LINK_URL),
            inputData.getString(Jacapush.MESSAGE_MEDIA_URL))
        Jacapush.getInstance().showNotification(applicationContext, message)
        return Result.success()
    }
}
