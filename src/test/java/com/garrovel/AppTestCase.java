package com.garrovel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Shared set-up of the app's tests: the stand-in server, users signed in at it, calls to it for
 * the other side of a chat, and waiting for network answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void resetServer() {
        StandInServer.reset();
    }

    @After
    public void disconnect() {
        PubnubHandler.deinitializePubnubConnection(app());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Signs the account in at the server and returns its auth key, "token:secret". */
    static String signInAtServer(String account) throws Exception {
        String secret = "secret-" + account;
        JSONObject answer = (JSONObject) call("GET", "https://api.backend.example/twitter_login",
                "token", account, "secret", secret);
        if (!answer.getString("status").equals("OK")) {
            fail("Sign-in of " + account + " refused: " + answer);
        }
        return account + ":" + secret;
    }

    /** Signs the account in at the server and stores it as the app's user, as sign-in does. */
    static String signInApp(String account) throws Exception {
        String key = signInAtServer(account);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(PubnubHandler.USERNAME_KEY, account)
                .putString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, key)
                .commit();
        return key;
    }

    /** Calls the server, as another user's app would, with name / value pairs as parameters. */
    static Object call(String method, String url, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        boolean post = method.equals("POST");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                post || query.length() == 0 ? url : url + "?" + query).openConnection(java.net.Proxy.NO_PROXY);
        connection.setRequestMethod(method);
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        return new JSONTokener(body.toString("UTF-8")).nextValue();
    }
}
