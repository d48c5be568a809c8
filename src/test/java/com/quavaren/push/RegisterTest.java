/*
 * Checks that the Firebase token reaches the server through RegisterDeviceWorker and is stored in
 * the settings preferences only after the server accepts it. setUp sets the package's version name
 * so that version_name can be compared. registeredToken reads the preference file and key the
 * library is expected to write.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        // Robolectric's package info is changed in place before any instance starts, so
        // registration reads "2.4".
        shadowOf(host.context.getPackageManager())
                .getInternalMutablePackageInfo(host.context.getPackageName()).versionName = "2.4";
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private String registeredToken() {
        SharedPreferences preferences = host.context.getSharedPreferences("com.quavaren.push.settings", 0);
        return preferences.getString("REGISTERED_TOKEN", null);
    }

    @Test
    public void setupRegistersTheFirebaseTokenAndStoresItAfterSuccess() throws Exception {
        String deviceId = TestHost.deviceId(host.start(host.builder(TestHost.CLIENT_SECRET)));
        // Starting alone stores nothing; the token is kept only once the worker has succeeded.
        assertNull(registeredToken());

        assertEquals(WorkInfo.State.SUCCEEDED, host.runWork(RegisterDeviceWorker.class).get(0).getState());
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Map<String, Object> registration = host.server.registration(deviceId);
        assertEquals(host.context.getPackageName(), registration.get("package_name"));
        assertEquals("2.4", registration.get("version_name"));
        assertEquals(token, registration.get("device_token"));
        // Only the "Android " prefix of the device type is checked.
        assertTrue(((String) registration.get("device_type")).startsWith("Android "));
        assertEquals(token, registeredToken());

        // A new token from Firebase is expected to queue another registration. That registration
        // replaces the token both on the server and in the preferences.
        Robolectric.setupService(PushMessagingService.class).onNewToken("new-token");
        host.runWork(RegisterDeviceWorker.class);
        assertEquals("new-token", host.server.registration(deviceId).get("device_token"));
        assertEquals("new-token", registeredToken());
    }

    @Test
    public void wrongCredentialsRetryThenFailAfterTheLastAttempt() throws Exception {
        host.start(host.builder("wrong-secret"));
        // With a wrong secret, run count 4 retries and run count 5 fails, and no token is stored.
        // Empty input succeeds without any call.
        assertEquals(ListenableWorker.Result.retry(), host.attempt(RegisterDeviceWorker.class, RegisterDeviceWorker.dataForToken("token"), 4));
        assertEquals(ListenableWorker.Result.failure(), host.attempt(RegisterDeviceWorker.class, RegisterDeviceWorker.dataForToken("token"), 5));
        assertNull(registeredToken());
        assertEquals(ListenableWorker.Result.success(), host.attempt(RegisterDeviceWorker.class, Data.EMPTY, 0));
    }
}
