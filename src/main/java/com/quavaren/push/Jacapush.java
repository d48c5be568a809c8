/*
 * Singleton client for a push-notification service on Android. A Builder fills in defaults and
 * wires the shared pieces: an OkHttp client that sends Basic auth, a Moshi-backed Retrofit
 * PushApi, Picasso and an executor. The constructor then sets up the Room topic store, the device
 * ID, the app version and the LiveData streams, and asks Firebase for a token so the device can
 * register. Network work that must outlive the caller (registration, subscription changes, receive
 * and click events, pushes with images) is queued with WorkManager, and the call* methods make the
 * blocking request and map the outcome to success, retry or failure. initialize must run once
 * before getInstance.
 */
package com.quavaren.push;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.room.Room;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.quavaren.jacapush.R;
import com.quavaren.push.model.DeviceRegistration;
import com.quavaren.push.model.Event;
import com.quavaren.push.model.Message;
import com.quavaren.push.model.PushResponse;
import com.quavaren.push.model.Status;
import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.Topic;
import com.quavaren.push.model.TopicList;
import com.quavaren.push.repository.PushDatabase;
import com.quavaren.push.repository.TopicDao;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Holds one shared client in a static field. Its state is spread across SharedPreferences (enabled
 * flag, last sync time, accepted token), the Room topic DAO and several LiveData values that UI
 * code observes.
 */
@SuppressWarnings("deprecation")
public class Jacapush {

    /**
     * Consulted by onMessageReceived only while push is enabled. Returning true stops both the
     * direct notification and the image work, but the receive event for the message has already
     * been queued by then.
     */
    public interface MessageHandler {

        /**
         * Called when a push message is received.
         *
         * @param message The {@link Message} object.
         * @return true if the message was handled. The message will not
         * be shown by the notification system tray.
         */
        boolean onMessageReceived(Message message);
    }

    /**
     * Receives the link URL that handleIntent pulls from a push message carried in a launch
     * intent; it is called only when that URL is non-empty.
     */
    public interface PushLinkHandler {
        void openPushLink(String url);
    }

    /**
     * Builder to configure the Jacapush instance.
     */
    public static final class Builder {

        /**
         * Used only inside build, to read the default package name and to create the default
         * Picasso.
         */
        private final Context context;
        /**
         * Base64 of "clientId:clientSecret", which AuthenticationInterceptor later prefixes with
         * "Basic ".
         */
        private final String token;
        private OkHttpClient okHttpClient;
        private Moshi moshi;
        private Picasso picasso;
        private Executor executor;
        private String baseUrl;
        private String packageName;
        private MessageHandler messageHandler;
        /**
         * Stays false unless set, so full request and response logging is opt-in.
         */
        private boolean extraLoggingEnabled;

        /**
         * Constructor with required client credentials.
         *
         * @param context      The {@code Context}.
         * @param clientId     Your client ID.
         * @param clientSecret Your client secret.
         */
        public Builder(Context context, String clientId, String clientSecret) {
            this.context = context;
            String authString = clientId + ":" + clientSecret;
            // NO_WRAP keeps the encoded credentials on a single line; a line break inside the
            // value would corrupt the Authorization header.
            token = Base64.encodeToString(authString.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }

        /**
         * Setter for the package name.
         *
         * @param packageName Optional custom package name. This defaults
         *                    to the application's package name. You should
         *                    only set this to a custom value if directed
         *                    to do so.
         * @return Builder instance for fluent chaining.
         */
        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        /**
         * @param okHttpClient Optional client for API calls and image downloads.
         * @return Builder instance for fluent chaining.
         */
        public Builder okHttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        /**
         * @param moshi Optional Moshi for the API's JSON; it must read Kotlin classes.
         * @return Builder instance for fluent chaining.
         */
        public Builder moshi(Moshi moshi) {
            this.moshi = moshi;
            return this;
        }

        /**
         * @param picasso Optional Picasso that loads the images of pushes with media.
         * @return Builder instance for fluent chaining.
         */
        public Builder picasso(Picasso picasso) {
            this.picasso = picasso;
            return this;
        }

        /**
         * @param executor Optional executor for topic loading and database writes.
         * @return Builder instance for fluent chaining.
         */
        public Builder executor(Executor executor) {
            this.executor = executor;
            return this;
        }

        /**
         * @param baseUrl Optional base URL of the push API, ending in '/'.
         * @return Builder instance for fluent chaining.
         */
        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * @param messageHandler Optional handler that sees each push before it is shown.
         * @return Builder instance for fluent chaining.
         */
        public Builder messageHandler(MessageHandler messageHandler) {
            this.messageHandler = messageHandler;
            return this;
        }

        /**
         * @param extraLoggingEnabled Whether API requests and responses are logged in full.
         * @return Builder instance for fluent chaining.
         */
        public Builder extraLoggingEnabled(boolean extraLoggingEnabled) {
            this.extraLoggingEnabled = extraLoggingEnabled;
            return this;
        }

        /**
         * Package-private and reached through initialize, which keeps a single instance. Every
         * field the caller left null gets a default here, and the order of the steps matters.
         */
        Jacapush build() {
            if (packageName == null) {
                packageName =  context.getPackageName();
            }

            if (okHttpClient == null) {
                okHttpClient = new OkHttpClient.Builder().build();
            }

            // The default Picasso is built from the caller's client before the auth interceptor is
            // added below, so image downloads go out without the Authorization header.
            if (picasso == null) {
                picasso = new Picasso.Builder(context)
                        .downloader(new OkHttp3Downloader(okHttpClient))
                        .build();
            }

            // newBuilder derives a client from the supplied one, adds the auth interceptor and
            // sets all three timeouts to 60 seconds. Any timeouts the caller configured are
            // replaced.
            okHttpClient = okHttpClient.newBuilder()
                    .addInterceptor(new AuthenticationInterceptor(token))
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            // Added after the authentication interceptor. Application interceptors run in the
            // order they are added, so the logged request is the one actually sent, headers
            // included.
            if (extraLoggingEnabled) {
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                okHttpClient = okHttpClient.newBuilder()
                        .addInterceptor(loggingInterceptor)
                        .build();
            }

            if (moshi == null) {
                // The default includes KotlinJsonAdapterFactory, which matches the builder's rule
                // that a supplied Moshi must be able to read Kotlin classes.
                moshi = new Moshi.Builder().add(new KotlinJsonAdapterFactory()).build();
            }

            if (executor == null) {
                // A cached pool creates threads on demand, so topic fetches and DAO writes queued
                // by getTopics and updateSubscriptions can run at the same time.
                executor = Executors.newCachedThreadPool();
            }

            if (baseUrl == null) {
                // Retrofit rejects a base URL whose path does not end in '/', which is why the
                // setter asks for one.
                baseUrl = "https://push-api.example/";
            }

            return new Jacapush(context, packageName, okHttpClient, moshi, picasso, executor, baseUrl, messageHandler);
        }
    }

    /**
     * Attached to the API client in build, so every Retrofit call carries the client credentials.
     */
    private static class AuthenticationInterceptor implements Interceptor {

        private final String authenticationHeader;

        AuthenticationInterceptor(String token) {
            authenticationHeader = "Basic " + token;
        }

        @NonNull
        @Override
        public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // addHeader appends rather than replaces, so a request that already has an
            // Authorization header would send both values.
            Request newRequest = originalRequest.newBuilder()
                    .addHeader("Authorization", authenticationHeader)
                    .build();
            return chain.proceed(newRequest);
        }
    }

    private static final String TAG = Jacapush.class.getSimpleName();
    /**
     * Evaluated once at class load from the OS release and device model, and sent with every
     * device registration.
     */
    private static final String DEVICE_TYPE = "Android " + Build.VERSION.RELEASE + " - " + Build.MODEL;

    private static final String SHARED_PREFERENCES_NAME = "com.quavaren.push.settings";
    private static final String DATABASE_NAME = "com.quavaren.push.database";
    private static final String PREF_PUSH_ENABLED = "PUSH_ENABLED";
    private static final String PREF_LAST_TOPIC_SYNC = "LAST_TOPIC_SYNC";
    /**
     * Written with the device token each time the server accepts a registration.
     */
    private static final String PREF_REGISTERED_TOKEN = "REGISTERED_TOKEN";
    /**
     * Unique-work names: subscription updates use REPLACE or APPEND_OR_REPLACE under one name, and
     * registrations use KEEP under the other.
     */
    private static final String SUBSCRIPTION_WORK = "com.quavaren.push.SUBSCRIPTION_WORK";
    private static final String REGISTER_WORK = "com.quavaren.push.REGISTER_WORK";
    /**
     * One hour. getTopicsRunnable skips the network while the last successful fetch is newer than
     * this and the table has rows.
     */
    private static final long TOPIC_POLL_FREQUENCY = DateUtils.HOUR_IN_MILLIS;

    /**
     * Intent extra key for the Parcelable Message placed in the launch intent by
     * onNotificationClicked and read back by handleIntent.
     */
    static final String EXTRA_PUSH_MESSAGE = "com.quavaren.push.EXTRA_PUSH_MESSAGE";
    /**
     * Keys for the Data that enqueueMessage builds for NotificationWithMediaWorker.
     */
    static final String MESSAGE_ID = "MESSAGE_ID";
    static final String MESSAGE_BODY = "MESSAGE_BODY";
    static final String MESSAGE_LINK_URL = "MESSAGE_LINK_URL";
    static final String MESSAGE_MEDIA_URL = "MESSAGE_MEDIA_URL";

    /**
     * Volatile, so a thread calling getInstance sees the fully built object once initialize has
     * published it under the class lock.
     */
    @SuppressWarnings("StaticFieldLeak")
    private static volatile Jacapush instance;

    /**
     * Initializes the static instance. Must be called exactly once before
     * calling {@link #getInstance()}.
     * @param builder A configured {@link Builder} instance.
     */
    public static void initialize(Builder builder) {
        // The lock makes the null check and the assignment atomic, so two concurrent initialize
        // calls cannot both build; the second one throws.
        synchronized (Jacapush.class) {
            if (instance != null) {
                throw new IllegalStateException("Already initialized.");
            }
            instance = builder.build();
        }
    }

    /**
     * Gets the singleton instance of Jacapush. Must be called after {@link #initialize(Builder)}.
     */
    public static Jacapush getInstance() {
        // Throws IllegalStateException when called before initialize instead of returning null.
        if (instance == null) {
            synchronized (Jacapush.class) {
                if (instance == null) {
                    throw new IllegalStateException("Jacapush.getInstance() called before initialized.");
                }
            }
        }
        return instance;
    }

    private final MessageHandler messageHandler;
    private final TopicDao topicDao;
    private final PushApi pushApi;
    private final Executor executor;
    /**
     * Starts at NONE. getTopicsRunnable posts LOADING before a fetch, then NONE on success or skip
     * and ERROR on failure.
     */
    private final MutableLiveData<Status> topicStatus;
    /**
     * Has no value until a sync time exists, either loaded from preferences in the constructor or
     * posted by maybeUpdateTopicSyncTime.
     */
    private final MutableLiveData<Long> lastTopicSync;
    private final String packageName;
    private final String versionName;
    /**
     * Sent with topic requests, subscription updates, registrations and events to identify this
     * install.
     */
    private final String deviceId;
    private final SharedPreferences sharedPreferences;
    /**
     * Derived from the WorkManager state of the unique subscription work, not set directly.
     */
    private final LiveData<Status> subscriptionStatus;
    /**
     * Picks the random delay before a receive event is reported.
     */
    private final Random random = new Random();
    private final Picasso picasso;
    private final MutableLiveData<String> lastLogMessage;

    /**
     * Kept in memory only and starts at 0, so the first getTopics after process start always hits
     * the network.
     */
    private long topicTimestamp;
    /**
     * Next notification ID to hand out, advanced by getNextNotificationId.
     */
    private int notificationId = 10;

    private Jacapush(Context context, String packageName, OkHttpClient okHttpClient, Moshi moshi,
            Picasso picasso, Executor executor, String baseUrl, MessageHandler messageHandler) {
        this.sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.executor = executor;
        this.messageHandler = messageHandler;

        // Built with the application context, so the database does not keep the caller's Activity
        // alive.
        PushDatabase database = Room.databaseBuilder(context.getApplicationContext(), PushDatabase.class, DATABASE_NAME).build();
        topicDao = database.topicDao();

        // Uses the authenticated client, so every PushApi call gets the Basic auth header and the
        // 60-second timeouts.
        pushApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .client(okHttpClient)
                .build()
                .create(PushApi.class);

        this.picasso = picasso;

        this.packageName = packageName;
        String deviceId;
        try {
            deviceId = InstanceId.get(context);
        } catch (IOException ioe) {
            Log.w(TAG, "IOException getting device ID: " + ioe.getMessage(), ioe);
            // The fallback UUID is held only in this field, so a run that falls back reports a
            // different ID on each process start.
            deviceId = UUID.randomUUID().toString();
        }
        this.deviceId = deviceId;
        PackageInfo packageInfo;
        try {
            // Looks up the real app package, not the packageName field, so a custom package name
            // does not change the reported version.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.w(TAG, "NameNotFoundException getting package info for version name: " + nnfe.getMessage(), nnfe);
            packageInfo = null;
        }
        this.versionName = packageInfo != null ? packageInfo.versionName : "unknown";

        this.topicStatus = new MutableLiveData<>(Status.NONE);
        this.lastTopicSync = new MutableLiveData<>();
        // 0 means no sync has been recorded yet; in that case the LiveData is left without a
        // value.
        long lastSync = sharedPreferences.getLong(PREF_LAST_TOPIC_SYNC, 0L);
        if (lastSync > 0L) {
            // setValue must run on the main thread, so initialize, which reaches this constructor,
            // has to be called there too.
            this.lastTopicSync.setValue(lastSync);
        }

        // Transformations.map evaluates only while the result has an active observer. The topic
        // DAO's pending state below is therefore cleared only while someone observes
        // getSubscriptionStatus.
        subscriptionStatus = Transformations.map(WorkManager.getInstance(context)
                .getWorkInfosForUniqueWorkLiveData(SUBSCRIPTION_WORK), workInfos -> {

            Status status = Status.NONE;
            boolean hasPending = false;
            if (workInfos == null || workInfos.isEmpty()) {
                Log.d(TAG, "observed work infos: null or empty");
            } else {
                // The first work entry that is neither SUCCEEDED nor CANCELLED fixes the status,
                // ERROR if FAILED and LOADING otherwise. For example, [SUCCEEDED, ENQUEUED] gives
                // LOADING with hasPending true, and [FAILED] gives ERROR with hasPending false.
                for (WorkInfo workInfo : workInfos) {
                    final WorkInfo.State state = workInfo.getState();

                    Log.d(TAG, "observed work info " + workInfo.getId() + " (" + workInfo.getRunAttemptCount() + "): " + state);

                    if (state == WorkInfo.State.SUCCEEDED || state == WorkInfo.State.CANCELLED) {
                        continue;
                    }

                    hasPending = hasPending || state != WorkInfo.State.FAILED;
                    if (status == Status.NONE) {
                        status = state == WorkInfo.State.FAILED ? Status.ERROR : Status.LOADING;
                    }
                }
            }

            if (!hasPending) {
                Log.d(TAG, "no pending subscriptions in progress");
                // Runs whenever no unfinished subscription work is left, including when the list
                // is empty. It goes through the executor because the map function runs on the main
                // thread.
                executor.execute(topicDao::clearPendingSubscriptions);
            }

            return status;
        });

        lastLogMessage = new MutableLiveData<>();
        // Starts as an empty string so observers receive a value before any message arrives.
        lastLogMessage.setValue("");

        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only on Android O and later; older versions show
            // notifications without one.
            createNotificationChannel(context);
        }

        Log.d(TAG, "initialized: " + packageName + " " + versionName + " " + deviceId);

        // Runs last because the token callback calls registerDevice, which needs the fields above
        // to be set.
        updateRegistration(context);
    }

    public boolean isEnabled() {
        // Defaults to true, so push stays on until setEnabled(false) is stored.
        return sharedPreferences.getBoolean(PREF_PUSH_ENABLED, true);
    }

    public void setEnabled(boolean enabled) {
        sharedPreferences.edit().putBoolean(PREF_PUSH_ENABLED, enabled).apply();
    }

    /**
     * Queues a refresh and returns the DAO's LiveData at once, so observers see the stored rows
     * now and again after the runnable writes new ones. Each call queues another run of the
     * refresh.
     */
    public LiveData<List<Topic>> getTopics() {
        executor.execute(getTopicsRunnable);
        return topicDao.getAll();
    }

    public LiveData<Status> getTopicStatus() {
        return topicStatus;
    }

    public LiveData<String> getLastLogMessage() {
        return lastLogMessage;
    }

    public LiveData<Long> getLastTopicSync() {
        return lastTopicSync;
    }

    public LiveData<Status> getSubscriptionStatus() {
        return subscriptionStatus;
    }

    /**
     * Does nothing for an empty list. Otherwise it marks the topics as pending in the database on
     * the executor and sends a single SubscriptionUpdate, with one entry per topic, through unique
     * work that replaces any unfinished earlier update.
     */
    public void updateSubscriptions(Context context, List<Topic> updatedTopics) {
        if (updatedTopics.isEmpty()) {
            return;
        }

        executor.execute(() -> topicDao.updatePendingTopics(updatedTopics));

        List<Subscription> subscriptions = new ArrayList<>(updatedTopics.size());
        for (Topic topic : updatedTopics) {
            subscriptions.add(new Subscription(topic.getTopicId(), topic.isSubscribed()));
        }

        final SubscriptionUpdate update = new SubscriptionUpdate(deviceId, subscriptions);
        Log.d(TAG, "updateSubscriptions: " + update);
        enqueueSubscriptionUpdate(context, update, true);
    }

    /**
     * Runs on the executor because both the DAO count and call.execute block.
     */
    private final Runnable getTopicsRunnable = new Runnable() {

        @Override
        public void run() {
            // Skips the network only if a fetch succeeded within the last hour and rows exist. For
            // example, topicTimestamp 1,000,000 plus 3,600,000 is 4,600,000, which is at least now
            // = 4,000,000, so it skips. An empty table forces a fetch anyway.
            if (topicTimestamp + TOPIC_POLL_FREQUENCY >= System.currentTimeMillis() && topicDao.getCount() != 0) {
                Log.d(TAG, "getTopics up to date");
                topicStatus.postValue(Status.NONE);
                return;
            }

            Call<TopicList> call = pushApi.getTopics(packageName, deviceId);
            try {
                topicStatus.postValue(Status.LOADING);
                Response<TopicList> response = call.execute();
                if (response.isSuccessful()) {
                    TopicList topicList = response.body();
                    // A missing body or a list without topics is replaced by an empty TopicList,
                    // so updateAll and the sync time still run as on any success.
                    if (topicList == null) {
                        Log.w(TAG, "getTopics returned null");
                        topicList = new TopicList(Collections.emptyList());
                    } else if (!topicList.hasTopics()) {
                        Log.w(TAG, "getTopics internal null");
                        topicList = new TopicList(Collections.emptyList());
                    }
                    Log.d(TAG, "updating topics: " + topicList.size());
                    // Set only on success, so after an error the next getTopics call tries the
                    // network again at once.
                    topicTimestamp = System.currentTimeMillis();
                    topicDao.updateAll(topicList);
                    topicStatus.postValue(Status.NONE);
                    maybeUpdateTopicSyncTime();
                } else {
                    Log.w(TAG, "Error getting topics: " + response.code() + " " + response.message());
                    topicStatus.postValue(Status.ERROR);
                }
            } catch (IOException ioe) {
                Log.w(TAG, "Error getting topics: " + ioe.getMessage(), ioe);
                topicStatus.postValue(Status.ERROR);
            }
        }
    };

    /**
     * Returns a ListenableWorker.Result that tells WorkManager to finish, retry or give up. It
     * succeeds only when HTTP succeeded and the body reports success; only then is the new
     * subscription state written to the DAO.
     */
    ListenableWorker.Result callUpdateSubscriptions(SubscriptionUpdate subscriptionUpdate, int runAttemptCount) {
        Log.d(TAG, "callUpdateSubscriptions (" + runAttemptCount + "): " + subscriptionUpdate);

        Call<PushResponse> call = pushApi.updateSubscriptions(subscriptionUpdate);
        try {
            final Response<PushResponse> response = call.execute();
            if (response.isSuccessful()) {
                final PushResponse pushResponse = response.body();
                if (pushResponse != null) {
                    if (pushResponse.isSuccess()) {
                        Log.d(TAG, "subscriptions update success");
                        topicDao.updateSubscriptions(subscriptionUpdate.getSubscriptions());
                        maybeUpdateTopicSyncTime();
                        return ListenableWorker.Result.success();
                    } else {
                        Log.w(TAG, "subscription update failed: " + pushResponse.getMessage());
                    }
                } else {
                    Log.w(TAG, "subscription update missing body");
                }
            } else {
                Log.w(TAG, "subscription update failed: " + response.code() + " " + response.message());
            }
        } catch (IOException ioe) {
            Log.w(TAG, "subscription update failed", ioe);
        }

        // WorkManager counts runs from 0, so counts 0 through 9 retry and the eleventh run gives
        // up if it fails. Waits start at 10 s and grow exponentially.
        if (runAttemptCount >= 10) {
            return ListenableWorker.Result.failure();
        } else {
            return ListenableWorker.Result.retry();
        }
    }

    /**
     * Returns true only when the intent carries a Message with a non-empty link URL, after passing
     * that URL to the handler. Every other case returns false and leaves the intent to the caller.
     */
    public boolean handleIntent(Intent intent, PushLinkHandler pushLinkHandler) {
        if (intent.hasExtra(EXTRA_PUSH_MESSAGE)) {
            Bundle intentExtras = intent.getExtras();
            if (intentExtras != null) {
                // The Bundle needs a class loader that can find Message before getParcelable can
                // rebuild it.
                intentExtras.setClassLoader(Message.class.getClassLoader());
                final Message message = intentExtras.getParcelable(EXTRA_PUSH_MESSAGE);
                if (message != null && message.getLinkUrl() != null && !message.getLinkUrl().isEmpty()) {
                    pushLinkHandler.openPushLink(message.getLinkUrl());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only queues the work, so the request happens later, once the device has a network
     * connection.
     */
    void registerDevice(Context context, String deviceToken) {
        enqueueDeviceRegistration(context, deviceToken);
    }

    /**
     * Rebuilds the registration on every attempt from the current fields. On success it stores the
     * token in preferences; on failure it retries until runAttemptCount reaches 5, allowing up to
     * six runs.
     */
    ListenableWorker.Result callRegisterDevice(String deviceToken, int runAttemptCount) {
        final DeviceRegistration registration = new DeviceRegistration(packageName, versionName, deviceToken, deviceId, DEVICE_TYPE);
        Log.d(TAG, "register device (" + runAttemptCount + "): " + registration);

        final Call<PushResponse> call = pushApi.registerDevice(registration);
        try {
            final Response<PushResponse> response = call.execute();
            if (response.isSuccessful()) {
                final PushResponse body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        Log.d(TAG, "register device success");
                        sharedPreferences.edit().putString(PREF_REGISTERED_TOKEN, deviceToken).apply();
                        return ListenableWorker.Result.success();
                    } else {
                        Log.w(TAG, "register device failed: " + body.getMessage());
                    }
                } else {
                    Log.w(TAG, "register device missing body");
                }
            } else {
                Log.w(TAG, "register device failed: " + response.code() + " " + response.message());
            }
        } catch (IOException ioe) {
            Log.w(TAG, "register device failed", ioe);
        }

        if (runAttemptCount >= 5) {
            return ListenableWorker.Result.failure();
        } else {
            return ListenableWorker.Result.retry();
        }
    }

    /**
     * Always records the message for getLastLogMessage and queues a receive event, even when push
     * is disabled or a handler takes the message. The random delay of 0 to 119,999 ms spreads
     * those reports out over time.
     */
    void onMessageReceived(Context context, Message message) {
        lastLogMessage.postValue(message.toString());
        long randomMillis = random.nextInt(120000);
        Log.d(TAG, "onMessageReceived: " + message + ", initial delay = " + randomMillis);
        enqueueReceiveEvent(context, message.getId(), randomMillis);
        if (isEnabled()) {
            if (messageHandler == null || !messageHandler.onMessageReceived(message)) {
                // Without an image the notification is shown on this thread. With one, the message
                // is queued as network-bound work, because the image has to be downloaded.
                if (message.getMediaUrl() == null || message.getMediaUrl().isEmpty()) {
                    showNotification(context, message);
                } else {
                    enqueueMessage(context, message);
                }
                return;
            }
        }
        // Reached when push is disabled or when the handler returned true.
        Log.d(TAG, "message received while not enabled");
    }

    private static void enqueueMessage(Context context, Message message) {
        // Flattens the message into WorkManager Data using the MESSAGE_* keys; the ID travels as
        // an int.
        final Data messageData = new Data.Builder()
                    .putInt(MESSAGE_ID, message.getId())
                    .putString(MESSAGE_BODY, message.getBody())
                    .putString(MESSAGE_LINK_URL, message.getLinkUrl())
                    .putString(MESSAGE_MEDIA_URL, message.getMediaUrl())
                    .build();
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWithMediaWorker.class)
                .setConstraints(constraints)
                .setInputData(messageData)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * When replace is true, REPLACE cancels any unfinished subscription work. When false,
     * APPEND_OR_REPLACE chains after it, or replaces it if it failed or was cancelled.
     */
    private static void enqueueSubscriptionUpdate(Context context, SubscriptionUpdate subscriptionUpdate, boolean replace) {
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateSubscriptionsWorker.class)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(subscriptionUpdate.toWorkData())
                .build();
        WorkManager.getInstance(context)
                .enqueueUniqueWork(SUBSCRIPTION_WORK,
                        replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND_OR_REPLACE,
                        request);
    }

    private static void enqueueDeviceRegistration(Context context, String token) {
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RegisterDeviceWorker.class)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(RegisterDeviceWorker.dataForToken(token))
                .build();
        // KEEP leaves any unfinished registration work in place, so a token passed while one is
        // pending or running is dropped.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(REGISTER_WORK, ExistingWorkPolicy.KEEP, request);
    }

    private static void enqueueReceiveEvent(Context context, int messageId, long initialDelay) {
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Not unique work, so every received message gets its own delayed request.
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EventWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setInputData(EventWorker.dataForReceiveId(messageId))
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    private static void enqueueClickEvent(Context context, int messageId) {
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Queued without an initial delay, unlike receive events.
        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EventWorker.class)
                .setConstraints(constraints)
                .setInputData(EventWorker.dataForClickId(messageId))
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    void showNotification(Context context, Message message) {
        int notificationId = getNextNotificationId();

        // The request code is the notification ID, so each notification keeps its own
        // PendingIntent. FLAG_UPDATE_CURRENT would otherwise overwrite an earlier notification's
        // extras.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationId,
                NotificationReceiver.create(context, message),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel ID must match the one registered in createNotificationChannel for the
        // notification to show on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.push_notification_channel_id))
                .setAutoCancel(true)
                .setContentText(message.getBody())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_push_notification)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message.getBody()))
                .setContentIntent(contentIntent)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // The trim check skips URLs that contain only whitespace.
        if (message.getMediaUrl() != null && !message.getMediaUrl().isEmpty() && !message.getMediaUrl().trim().isEmpty()) {
            try {
                // Picasso's get() downloads synchronously and refuses to run on the main thread. A
                // message with an image must therefore reach this method from a background thread.
                Bitmap bitmap = picasso.load(message.getMediaUrl()).get();
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap));
            } catch (IOException | IllegalArgumentException ioException) {
                Log.w(TAG, "Error loading push image: <" + message.getMediaUrl() + ">", ioException);
            }
        }

        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    /**
     * Reports the click and opens the app's launcher activity with the message attached, so that
     * activity can pass its intent to handleIntent. If the app has no launch intent, only the
     * click event is sent.
     */
    void onNotificationClicked(Context context, Message message) {
        Log.d(TAG, "onNotificationClicked: " + message);
        enqueueClickEvent(context, message.getId());
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {

            // NEW_TASK is needed when the context is not an Activity. CLEAR_TOP reuses an existing
            // instance of the activity instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_PUSH_MESSAGE, message);

            context.startActivity(intent);
        }
    }

    /**
     * Posts a clicked event for the message. It follows the same result rules as callReceiveEvent,
     * with failure once runAttemptCount reaches 10.
     */
    ListenableWorker.Result callClickEvent(int messageId, int runAttemptCount) {
        final Event event = Event.newClicked(messageId, deviceId);
        Log.d(TAG, "clicked event (" + runAttemptCount + "): " + event);

        final Call<PushResponse> call = pushApi.logEvent(event);
        try {
            final Response<PushResponse> response = call.execute();
            if (response.isSuccessful()) {
                final PushResponse body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        Log.d(TAG, "click event success");
                        return ListenableWorker.Result.success();
                    } else {
                        Log.w(TAG, "click event failed: " + body.getMessage());
                    }
                } else {
                    Log.w(TAG, "click event missing body");
                }
            } else {
                Log.w(TAG, "click event failed: " + response.code() + " " + response.message());
            }
        } catch (IOException ioe) {
            Log.w(TAG, "click event failed", ioe);
        }

        if (runAttemptCount >= 10) {
            return ListenableWorker.Result.failure();
        } else {
            return ListenableWorker.Result.retry();
        }
    }

    /**
     * Succeeds only on an HTTP success whose body reports success. Any other outcome retries until
     * runAttemptCount reaches 10.
     */
    ListenableWorker.Result callReceiveEvent(int messageId, int runAttemptCount) {
        final Event event = Event.newReceived(messageId, deviceId);
        Log.d(TAG, "receive event (" + runAttemptCount + "): " + event);

        final Call<PushResponse> call = pushApi.logEvent(event);
        try {
            final Response<PushResponse> response = call.execute();
            if (response.isSuccessful()) {
                final PushResponse body = response.body();
                if (body != null) {
                    if (body.isSuccess()) {
                        Log.d(TAG, "receive event success");
                        return ListenableWorker.Result.success();
                    } else {
                        Log.w(TAG, "receive event failed: " + body.getMessage());
                    }
                } else {
                    Log.w(TAG, "receive event missing body");
                }
            } else {
                Log.w(TAG, "receive event failed: " + response.code() + " " + response.message());
            }
        } catch (IOException ioe) {
            Log.w(TAG, "receive event failed", ioe);
        }

        if (runAttemptCount >= 10) {
            return ListenableWorker.Result.failure();
        } else {
            return ListenableWorker.Result.retry();
        }
    }

    private void updateRegistration(Context context) {
        // The token arrives asynchronously. If the task fails or yields no token, nothing retries
        // from here.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "getInstanceId failed", task.getException());
                return;
            }
            // Get the messaging registration token
            String token = task.getResult();
            if (token != null) {
                registerDevice(context, token);
            } else {
                Log.w(TAG, "null token");
            }
        });
    }

    private void maybeUpdateTopicSyncTime() {
        // Records a sync time only when no subscription changes are pending. It queries the DAO on
        // the calling thread, so callers must be off the main thread; postValue makes the LiveData
        // update safe from there.
        if (topicDao.getPendingCount() == 0) {
            long now = System.currentTimeMillis();
            sharedPreferences.edit().putLong(PREF_LAST_TOPIC_SYNC, now).apply();
            lastTopicSync.postValue(now);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.push_notification_channel_id),
                    context.getString(R.string.push_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.push_notification_channel_description));
            channel.setShowBadge(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // Notification IDs cycle from 10 up to 1024
    private int getNextNotificationId() {
        // Traced: 1023 is returned and the counter becomes 1024, which the next call sees as over
        // 1023, so it resets and returns 10. The class lock keeps concurrent callers from getting
        // the same ID.
        synchronized (Jacapush.class) {
            if (notificationId > 1023) {
                notificationId = 10;
            }
            return notificationId++;
        }
    }
}
