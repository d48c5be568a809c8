/*
 * Checks setup. getInstance throws before initialize and returns the started instance after it.
 * The notification channel takes its id, name and description from the library's string resources.
 * A new instance started after a reset gets the same device id.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.quavaren.jacapush.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private TestHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void initializeGivesTheInstanceWithChannelAndStableDeviceId() throws Exception {
        host = new TestHost();
        assertThrows(IllegalStateException.class, Jacapush::getInstance);

        Jacapush jacapush = host.start(host.builder(TestHost.CLIENT_SECRET));
        assertSame(jacapush, Jacapush.getInstance());

        NotificationChannel channel = host.context.getSystemService(NotificationManager.class)
                .getNotificationChannel(host.context.getString(R.string.push_notification_channel_id));
        assertEquals(host.context.getString(R.string.push_notification_channel_name), channel.getName().toString());
        assertEquals(host.context.getString(R.string.push_notification_channel_description), channel.getDescription());

        // The reset acts as a new process would. The device id must persist across instances
        // rather than being drawn again.
        TestHost.reset();
        Jacapush restarted = host.start(host.builder(TestHost.CLIENT_SECRET));
        assertNotSame(jacapush, restarted);
        assertEquals(TestHost.deviceId(jacapush), TestHost.deviceId(restarted));
    }
}
