package com.taltevik.sale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.taltevik.sale.activity.MainActivity;
import com.taltevik.sale.stubs.ApiServer;
import com.taltevik.sale.stubs.MqttBroker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Helpers for Robolectric tests that drive the app's screens against the stand-in API server
 * (stubs/). ServiceAdapter and image downloads run on real background threads, so wait with waitFor.
 */
public final class AppTestSupport {
    private static final long TIMEOUT_MS = 10000;
    private static ApiServer server;

    private AppTestSupport() {
    }

    // Starts the stand-in server once, points the app at it (sale.apiEndpoint) and returns it; seed() is its live data.
    public static synchronized ApiServer server() throws Exception {
        if (server == null) {
            server = new ApiServer(new File("stubs"));
            server.start();
        }
        System.setProperty("sale.apiEndpoint", server.apiUrl());
        return server;
    }

    // Starts Mosquitto on 127.0.0.1:1883 unless one listens there and points the app's MQTT host (sale.mqttHost) at it.
    public static void broker() throws Exception {
        MqttBroker.start();
        System.setProperty("sale.mqttHost", MqttBroker.HOST);
    }

    // Like server(), but first reloads stubs/seed.json, undoing data changes of earlier tests; call it in @Before.
    public static ApiServer resetServer() throws Exception {
        server().reload();
        return server;
    }

    // Idles the main looper until the condition holds or 10 s pass; returns whether it held.
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    // Waits until the activity starts another one and returns that intent (taken off the queue), or null after 10 s.
    public static Intent nextStartedActivity(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    // Stores a signed-in user in the prefs as a login does (userId, userToken), so MainActivity skips the login form.
    public static void saveLogin(String userId, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("userId", userId)
                .putString("userToken", AppGlobal.md5(userId + AppGlobal.md5(password)))
                .commit();
    }

    // Starts the app signed in as the user and returns the intent of the screen it opens (HomeActivity, or ChangePasswordActivity when the password expired).
    public static Intent signIn(String userId, String password) throws Exception {
        server();
        saveLogin(userId, password);
        return nextStartedActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
    }
}
