package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Shared set-up of the app's tests: the stand-in server, users signed in at it, calls to it for
 * the other side of a chat, and waiting for network answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The app's chat calls go to this host; the stand-in server answers any host alike. */
    static final String API = "http://api.chatservice.example/";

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

    /**
     * Screens left open keep their receivers in the LocalBroadcastManager singleton, which outlives
     * the test, and would act on the next test's database: each test starts with a fresh one. The
     * open chat's nick would discard the next test's pushes.
     */
    @After
    public void forgetReceivers() throws Exception {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WondrGcmListenerService.DISCARD_NOTIFICATIONS_NICK = null;
    }

    /**
     * Waits until the app's PubNub connection, opened by an activity's onResume, has caught up
     * through history: from then on each message published on its channel arrives once.
     */
    static void waitForCatchUp() throws Exception {
        waitFor("PubNub catch-up", () -> {
            boolean caughtUp = false;
            for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("PubnubHandler")) {
                caughtUp = log.msg.startsWith("history: ") || caughtUp && !log.msg.equals("Pubnub initialized");
            }
            return caughtUp;
        });
    }

    /** The messages published on a PubNub channel, oldest first, as JSON text. */
    static String channel(String name) throws Exception {
        return ((JSONArray) call("GET", "https://pubsub.pubnub.com/v2/history/sub-key/YOUR_PUBNUB_SUBSCRIBE_KEY/channel/"
                + name, "reverse", "true")).getJSONArray(0).toString();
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

    /** The intent of the activity that the screen started last, checked to open the given type. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Brings up, as the host would, the activity of the given type that the screen started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** MeActivity, opened from the launcher's People menu item and then People's Me item. */
    static MeActivity openMe() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_people);
        PeopleActivity people = next(main, PeopleActivity.class);
        shadowOf(people).clickMenuItem(R.id.action_me);
        return next(people, MeActivity.class);
    }

    /** The view of a list's row, as its adapter gives it to the list. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of the visible text views in the view, in layout order, joined by "|". */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = texts(((ViewGroup) view).getChildAt(i));
            texts.append(texts.length() > 0 && !child.isEmpty() ? "|" : "").append(child);
        }
        return texts.toString();
    }

    /** Runs the GCM registration service as the host would; returns the device token once registered. */
    static String registerDevice() throws Exception {
        Intent intent = new Intent(app(), GCMRegistrationIntentService.class);
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
        final String token = PreferenceManager.getDefaultSharedPreferences(app())
                .getString(GCMRegistrationIntentService.GCM_TOKEN_KEY, null);
        final String user = PreferenceManager.getDefaultSharedPreferences(app()).getString(PubnubHandler.USERNAME_KEY, null);
        waitFor("device registration", () -> pushChannels(token).contains("\"" + user + "\""));
        return token;
    }

    /** The channels that PubNub pushes to the device token for, as the PubNub server lists them. */
    static String pushChannels(String token) throws Exception {
        return call("GET", "https://pubsub.pubnub.com/v1/push/sub-key/YOUR_PUBNUB_SUBSCRIBE_KEY/devices/" + token,
                "type", "gcm").toString();
    }

    /** The account follows whom at the server, as another user's app would. */
    static void follow(String key, String account, String whom) throws Exception {
        call("GET", "http://api.backend.example/follow_user", "username", account, "whom", whom, "user_auth_key", key);
    }

    /** The usernames that the user follows, as the server lists them. */
    static String following(String user, String key) throws Exception {
        JSONArray following = (JSONArray) call("GET", "http://backend.example/get_following",
                "username", user, "user_auth_key", key);
        StringBuilder names = new StringBuilder("[");
        for (int i = 0; i < following.length(); i++) {
            names.append(i == 0 ? "" : ", ").append(following.getJSONObject(i).getString("username"));
        }
        return names.append(']').toString();
    }

    /** Answers yes to the confirmation dialog shown last, checking its message. */
    static void confirm(String message) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        confirm();
    }

    /** A conversation stored as the chats store one, with messages given as "body", minute of June 15 2015, ... */
    static Conversation conversation(String nick, boolean inSession, Object... messages) {
        Conversation conversation = new Conversation();
        conversation.fromNick = nick;
        conversation.inSession = inSession;
        conversation.save();
        for (int i = 0; i < messages.length; i += 2) {
            Message message = new Message();
            message.body = (String) messages[i];
            message.time = 10000L * (1434369600000L + 60000L * (Integer) messages[i + 1]);
            message.conversation = conversation;
            message.save();
            if (message.time > conversation.lastMessageTime) {
                conversation.lastMessageBody = message.body;
                conversation.lastMessageTime = message.time;
            }
        }
        conversation.save();
        return conversation;
    }

    /** Signs the account in at the server and opens a live session with the title; returns its key. */
    static String startSessionAtServer(String account, String title, boolean global) throws Exception {
        String key = signInAtServer(account);
        call("GET", "http://api.backend.example/create_session", "username", account, "title", title,
                "global", global ? "on" : "off", "user_auth_key", key);
        return key;
    }

    /** Marks the app's user as last online now: the app catches up on later messages when it opens. */
    static void lastOnlineNow(String account) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong(PubnubHandler.LAST_MESSAGE_TIME_KEY + account, System.currentTimeMillis() * 10000 - 1).commit();
    }

    /** Stores a conversation with one received message, as an arrived chat leaves it. */
    static Conversation storeConversation(String nick, boolean inSession, int unread, String body) {
        Conversation c = new Conversation();
        c.fromNick = nick;
        c.inSession = inSession;
        c.unreadCount = unread;
        c.lastMessageBody = body;
        c.lastMessageTime = System.currentTimeMillis() * 10000;
        c.save();
        Message m = new Message();
        m.body = body;
        m.time = c.lastMessageTime;
        m.status = 2;
        m.conversation = c;
        m.save();
        return c;
    }

    /** The fragment the main screen's open tab shows, after pending transactions ran. */
    static Fragment shownTab(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Each row of the list as its adapter draws it: the texts of its visible TextViews joined by "|". */
    static List<String> rowTexts(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(texts(row(list, i)));
        }
        return rows;
    }

    /** The position of the first row whose texts contain the text, or -1. */
    static int rowWith(ListView list, String text) {
        List<String> rows = rowTexts(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** A context menu item as a long press on the list row at the position gives it. */
    static MenuItem contextItem(int id, int position) {
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** Answers yes to the dialog shown last. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
