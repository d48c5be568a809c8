/*
 * Runs one full round against the local push server: register the device, load two topics,
 * subscribe to one, receive a push, tap it, and hand its link on. The server's view is printed
 * after each step. Work that the library enqueues runs only when host.runWork drives it, so each
 * step runs its worker before reading the server.
 */
package com.quavaren.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.push.model.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * Plays the host, the app and Firebase around the library: `mvn test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        try (TestHost host = new TestHost()) {
            // Topics are added under this app's package name, which is the package_name that the
            // topics query sends.
            host.server.addTopic(host.context.getPackageName(), 1, "News", 0);
            host.server.addTopic(host.context.getPackageName(), 2, "Sports", 1);
            // The launcher must be registered before the tap, because the tap's result is read as
            // the next started activity.
            host.registerLauncher();
            Jacapush jacapush = host.start(host.builder(TestHost.CLIENT_SECRET));
            String deviceId = TestHost.deviceId(jacapush);

            host.runWork(RegisterDeviceWorker.class);
            System.out.println("registration: " + host.server.registration(deviceId));

            List<Topic> topics = TestHost.loaded(jacapush.getTopics(), 2);
            System.out.println("topics: " + topics);

            // Only Sports is passed, so the update covers that one topic.
            jacapush.updateSubscriptions(host.context, List.of(topics.get(1).withSubscribed(true)));
            host.runWork(UpdateSubscriptionsWorker.class);
            System.out.println("subscriptions: " + host.server.subscriptions(deviceId));

            Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(
                    Map.of("id", "42", "body", "Kick-off at eight", "link_url", "https://example.com/match/42")));
            Notification notification = shadowOf(host.context.getSystemService(NotificationManager.class))
                    .getAllNotifications().get(0);
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

            // Sending the content intent and then idling the main looper lets the tap be
            // delivered. Only after that are the started activity and the queued events read.
            notification.contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            Intent launch = shadowOf(host.context).getNextStartedActivity();
            host.runWork(EventWorker.class);
            System.out.println("events: " + host.server.events());

            // The launch intent carries the tapped message, whose link is passed to the callback.
            jacapush.handleIntent(launch, url -> System.out.println("link: " + url));
        }
    }
}
