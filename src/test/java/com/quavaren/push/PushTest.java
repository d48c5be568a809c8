/*
 * Feeds pushes through PushMessagingService the way Firebase would, then checks what reaches the
 * notification manager, the app's message handler and the server's event log. setUp starts a
 * Jacapush whose handler records each message it is offered and claims it while appHandles is set.
 * The events helper runs the queued EventWorker jobs before it reads the server's log, so event
 * checks go through that helper. The last test runs the worker directly to check its retry,
 * failure and skip results.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.jacapush.R;
import com.quavaren.push.model.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private TestHost host;
    private Jacapush jacapush;
    private ShadowNotificationManager notifications;
    /**
     * The handler reads this on each call, so a test can change between pushes whether the app
     * claims a message.
     */
    private final AtomicBoolean appHandles = new AtomicBoolean();
    private final List<Message> handled = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        jacapush = host.start(host.builder(TestHost.CLIENT_SECRET).messageHandler(message -> {
            handled.add(message);
            return appHandles.get();
        }));
        notifications = shadowOf(host.context.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Builds the data map as Firebase would deliver it. A null link or media URL leaves its key
     * out rather than storing a null value.
     */
    private void push(String id, String body, String linkUrl, String mediaUrl) {
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("body", body);
        if (linkUrl != null) data.put("link_url", linkUrl);
        if (mediaUrl != null) data.put("media_url", mediaUrl);
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Returns the message ids of one event type as sorted strings, so delivery order does not
     * matter. Every logged event must carry this instance's device id.
     */
    private List<String> events(String type) throws Exception {
        host.runWork(EventWorker.class);
        List<String> found = new ArrayList<>();
        for (Map<String, Object> event : host.server.events()) {
            assertEquals(TestHost.deviceId(jacapush), event.get("device_id"));
            if (type.equals(event.get("event_type"))) {
                // The id is cast to Number and reduced with intValue, so a parsed 7 and a parsed
                // 7.0 both become "7".
                found.add(String.valueOf(((Number) event.get("message_id")).intValue()));
            }
        }
        Collections.sort(found);
        return found;
    }

    @Test
    public void pushBecomesANotificationAndAReceiveEvent() throws Exception {
        push("7", "Hello", null, null);
        push("8", "Again", null, null);

        // Each push gets its own notification, and the first one carries the library's channel,
        // icon and colour.
        assertEquals(2, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(host.context.getString(R.string.push_notification_channel_id), notification.getChannelId());
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_push_notification, notification.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(host.context, R.color.colorPrimary), notification.color);
        assertEquals(List.of("7", "8"), events("receive"));
        // The log message is expected to become the last message's toString. It is set
        // asynchronously, so the test waits for it rather than reading it once.
        TestHost.await(() -> Objects.equals(new Message(8, "Again", null, null).toString(),
                jacapush.getLastLogMessage().getValue()));
    }

    @Test
    public void pushWithMediaShowsThePictureAndFallsBackToText() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        // One push names a served image and the other an address the server lacks. A push with a
        // media URL shows nothing until NotificationWithMediaWorker runs.
        push("1", "Picture", null, host.server.addImage("a.png", png));
        push("2", "Missing", null, host.server.baseUrl() + "images/missing.png");
        assertEquals(0, notifications.size());

        host.runWork(NotificationWithMediaWorker.class);
        assertEquals(2, notifications.size());
        // Only the notification whose image loaded carries a picture; the missing image still
        // yields a text notification.
        for (Notification notification : notifications.getAllNotifications()) {
            boolean picture = "Picture".equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(picture, notification.extras.get(NotificationCompat.EXTRA_PICTURE) != null);
        }
    }

    @Test
    public void displayOffOrAppHandlingShowsNothingButStillReportsTheReceive() throws Exception {
        // With display turned off, the push is not shown, yet its receive event is still reported.
        jacapush.setEnabled(false);
        push("1", "Hidden", null, null);
        assertEquals(0, notifications.size());
        assertEquals(List.of("1"), events("receive"));

        jacapush.setEnabled(true);
        // A handler that returns true takes the message, so nothing is shown. The handler's first
        // message is id 2, which shows it was not offered message 1 while display was off.
        appHandles.set(true);
        push("2", "Handled", null, null);
        assertEquals(0, notifications.size());
        assertEquals(2, handled.get(0).getId());

        appHandles.set(false);
        push("3", "Shown", null, null);
        assertEquals(1, notifications.size());
    }

    @Test
    public void tapReportsAClickAndOpensTheAppWhichHandsOnTheLink() throws Exception {
        // The tap is expected to open exactly this launcher activity.
        ComponentName launcher = host.registerLauncher();

        push("5", "Read more", "https://example.com/story", null);
        notifications.getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent launch = shadowOf(host.context).getNextStartedActivity();
        assertEquals(launcher, launch.getComponent());
        List<String> links = new ArrayList<>();
        // handleIntent returns true and passes the link on only when the intent's message has one.
        assertTrue(jacapush.handleIntent(launch, links::add));
        assertEquals(List.of("https://example.com/story"), links);
        assertEquals(List.of("5"), events("click"));

        // A linkless message in the extra, and an intent with no extra, both return false and add
        // no link.
        launch.putExtra(Jacapush.EXTRA_PUSH_MESSAGE, new Message(6, "No link", null, null));
        assertFalse(jacapush.handleIntent(launch, links::add));
        assertFalse(jacapush.handleIntent(new Intent(), links::add));
        assertEquals(1, links.size());
    }

    @Test
    public void eventCallsRetryThenFailAndSkipMissingInput() throws Exception {
        // Drops the instance from setUp so that one with a rejected secret replaces it.
        TestHost.reset();
        host.start(host.builder("wrong-secret"));
        // With a wrong secret, run count 9 retries and run count 10 fails. Empty input succeeds
        // without any call, so the server logs nothing.
        assertEquals(ListenableWorker.Result.retry(), host.attempt(EventWorker.class, EventWorker.dataForClickId(1), 9));
        assertEquals(ListenableWorker.Result.failure(), host.attempt(EventWorker.class, EventWorker.dataForReceiveId(1), 10));
        assertEquals(ListenableWorker.Result.success(), host.attempt(EventWorker.class, Data.EMPTY, 0));
        assertTrue(host.server.events().isEmpty());
    }
}
