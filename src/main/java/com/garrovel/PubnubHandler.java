/*
 * Keeps one PubNub subscription on the signed-in user's own channel and turns each incoming
 * message into local database changes; it also makes the HTTP calls the chat needs.
 * initializePubnubConnection reads the username and auth key from default SharedPreferences and
 * subscribes. On connect or reconnect it calls getMessageHistory, which replays missed messages
 * through processPubnubMessage, the same path live messages take. processPubnubMessage saves each
 * message's timetoken as the new catch-up point, updates Conversation and Message rows, and
 * broadcasts INCOMING_CHAT_MESSAGE_EVENT locally. All state is static, so channel and
 * authTokenSecretKey hold the values sent by the HTTP helpers only after
 * initializePubnubConnection has run.
 */
package com.garrovel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubnubHandler {
    static final String TAG = "PubnubHandler";
    public static String INCOMING_CHAT_MESSAGE_EVENT = "wondr_incoming_chat_message_event";

    /**
     * The sign-in screen writes these keys. LAST_MESSAGE_TIME_KEY is only a prefix: the channel
     * name is appended, which gives one stored time per user.
     */
    public static String USERNAME_KEY = "wondr_username_key";
    public static String AUTH_TOKEN_SECRET_KEY = "wondr_auth_token_secret_key";
    public static String LAST_MESSAGE_TIME_KEY = "wondr_last_message_time_key";

    /**
     * Read from preferences at each initialization and sent as user_auth_key by the HTTP helpers
     * here.
     */
    static String authTokenSecretKey = null;
    /**
     * Holds the username, used both as the subscribed channel and as the username parameter of
     * outgoing requests.
     */
    static String channel = null;
    static Pubnub pubnub = null;
    static Ringtone mReceiveTone;
    /**
     * Read only at initialization, so a changed sound setting takes effect after the next
     * initializePubnubConnection.
     */
    static boolean mPlaySoundSetting;

    /**
     * Forces a fresh subscription on each network change. It is registered after a successful
     * subscribe and unregistered in deinitializePubnubConnection.
     */
    static BroadcastReceiver connectivityBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Connectivity change");
            pubnub.disconnectAndResubscribe();
        }
    };

    /**
     * Without a stored username, that is before sign-in, it only reads preferences. Calling it
     * again replaces any live subscription, because the old one is torn down first.
     */
    public static void initializePubnubConnection(final Context context) {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String username = sharedPref.getString(USERNAME_KEY, null);

        String auth_key = sharedPref.getString(AUTH_TOKEN_SECRET_KEY, null);
        authTokenSecretKey = auth_key;

        mPlaySoundSetting = sharedPref.getBoolean("settings_sound_key", true);

        if (username != null) {

            Uri notification = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.pop);
            mReceiveTone = RingtoneManager.getRingtone(context, notification);

            channel = username;

            // Tears down the old subscription and its connectivity receiver so they do not stay
            // active beside the new ones.
            if (pubnub != null) {
                deinitializePubnubConnection(context);
            }

            pubnub = new Pubnub("",
                    "YOUR_PUBNUB_SUBSCRIBE_KEY",
                    "",
                    "",
                    true);
            pubnub.setAuthKey(auth_key);
            // Resuming is off; instead, the connect and reconnect callbacks replay missed messages
            // through getMessageHistory from the stored time.
            pubnub.setResumeOnReconnect(false);

            Log.d(TAG, "Pubnub initialized");

            try {

                // On the first run for a user nothing is stored, so the current time is saved. It
                // is multiplied by 10000 to turn milliseconds into timetoken units of 100
                // nanoseconds (1000 ms becomes 10000000), so the first history request starts from
                // now.
                long lastMessageTime = sharedPref.getLong(LAST_MESSAGE_TIME_KEY + channel, -1);
                if (lastMessageTime == -1) {
                    // Set current time to the last message time
                    sharedPref.edit().putLong(LAST_MESSAGE_TIME_KEY + channel, 10000 * (System.currentTimeMillis())).apply();
                }

                pubnub.subscribe(channel, new Callback() {

                    @Override
                    public void errorCallback(String channel, PubnubError error) {

                        Log.d(TAG, channel + " " + error.toString());
                    }

                    @Override
                    public void connectCallback(final String channel, Object message) {

                        Log.d(TAG, "connectCallback " + channel + " " + message.toString());

                        // Get the lastMessageTime from SharedPreferences
                        long lastMessageTime = sharedPref.getLong(LAST_MESSAGE_TIME_KEY + channel, -1);

                        // By this point a time is stored, either by the first-run step above or by
                        // an earlier processPubnubMessage.
                        if (lastMessageTime != -1) {
                            getMessageHistory(context, lastMessageTime);
                        }
                    }

                    @Override
                    public void reconnectCallback(String channel, Object message) {

                        // Does the same catch-up as connectCallback; it is needed because resuming
                        // on reconnect is off.
                        Log.d(TAG, "reconnectCallback " + channel + " " + message.toString());

                        // Get the lastMessageTime from SharedPreferences
                        long lastMessageTime = sharedPref.getLong(LAST_MESSAGE_TIME_KEY + channel, -1);

                        if (lastMessageTime != -1) {
                            getMessageHistory(context, lastMessageTime);
                        }
                    }

                    @Override
                    public void disconnectCallback(String channel, Object message) {

                        Log.d(TAG, channel + " " + message.toString());
                    }

                    @Override
                    public void successCallback(String channel, Object message, String timetoken) {

                        Log.d(TAG, channel + " " + message.toString() + " " + timetoken);

                        // Live messages take the same path as replayed history, and that path also
                        // moves the stored time forward.
                        processPubnubMessage(context, message, timetoken);
                    }
                });

                // Registered only if subscribe did not throw. If it threw,
                // deinitializePubnubConnection's catch absorbs the failed unregister.
                context.registerReceiver(connectivityBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            } catch (PubnubException e) {

                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Can be called whether or not initialization ran: unregisterReceiver throws for a receiver
     * that was never registered, and the catch logs that. Setting pubnub to null lets the next
     * initialization skip this teardown.
     */
    public static void deinitializePubnubConnection(Context context) {

        try {
            context.unregisterReceiver(connectivityBroadcastReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }

        if (pubnub != null) {
            pubnub.unsubscribeAll();
        }

        pubnub = null;

        Log.d(TAG, "Pubnub deinitialized");
    }


    // Get message history from lastMessageTime and process it
    public static void getMessageHistory(final Context context, long lastMessageTime) {

        // Needs a live pubnub instance, which is why the subscription callbacks call it. The
        // result's first element is an array of entries, each holding message and timetoken.
        pubnub.history(channel, lastMessageTime, -1, -1, true, true, new Callback() {

            @Override
            public void successCallback(String channel, Object message) {

                Log.d(TAG, "history: " + channel + " " + message.toString());
                try {
                    // Process the history
                    JSONArray messages = ((JSONArray) message).getJSONArray(0);

                    for (int i = 0; i < messages.length(); ++i) {

                        // Entries are processed in array order, so the stored time ends at the
                        // last entry's timetoken.
                        processPubnubMessage(context, messages.getJSONObject(i).getJSONObject("message"),
                                messages.getJSONObject(i).getString("timetoken"));
                    }
                } catch (JSONException e) {
                    // A malformed entry stops the loop; entries before it stay processed.
                    Log.d(TAG, e.toString());
                }
            }
        });
    }


    // Process a single pubnub message
    public static void processPubnubMessage(Context context, Object message, String timetoken) {

        // The three type checks below are separate ifs, and each compares against a different type
        // string.
        JSONObject jsonObject = (JSONObject) message;

        try {
            long time = Long.valueOf(timetoken);

            // Save lastMessageTime to SharedPreferences
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Saved before the type is read, so a message of unknown type, or with missing fields,
            // still moves the catch-up point past it.
            sharedPref.edit().putLong(LAST_MESSAGE_TIME_KEY + channel, time).apply();

            // A chat_close marks the existing conversation with that nick as abandoned. A close
            // from an unknown nick changes nothing and broadcasts nothing.
            if (jsonObject.getString("type").equals("chat_close")) {

                String from = jsonObject.getString("from");

                Conversation c = new Select().from(Conversation.class).where("fromNick = ?", from).executeSingle();

                if (c != null) {

                    c.isAbandoned = true;
                    c.save();

                    // Notify local listeners that the conversations changed
                    Intent intent = new Intent(INCOMING_CHAT_MESSAGE_EVENT);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

            // s_msg is stored as in-session and msg as not; the flag only counts when this message
            // creates the conversation.
            if (jsonObject.getString("type").equals("s_msg") || jsonObject.getString("type").equals("msg")) {

                String from = jsonObject.getString("from");
                String body = jsonObject.getString("body");

                if (jsonObject.getString("type").equals("s_msg")) {

                    processIncomingChatMessage(from, body, time, true);

                } else {

                    processIncomingChatMessage(from, body, time, false);
                }

                // Notify local listeners that the conversations changed
                Intent intent = new Intent(INCOMING_CHAT_MESSAGE_EVENT);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            if (jsonObject.getString("type").equals("receipt")) {

                String from = jsonObject.getString("from");
                final String body = jsonObject.getString("body");

                Conversation c = new Select().from(Conversation.class).where("fromNick = ?", from).executeSingle();

                if (c != null) {
                    // Sets status 2, the received status, on every message in that conversation
                    // whose body equals the receipt's body, so identical bodies are all marked
                    // together.
                    new Update(Message.class).set("status = 2").where("conversation = ?", c.getId()).where("body = ?", body).execute();

                    // Notify local listeners that the conversations changed
                    Intent intent = new Intent(INCOMING_CHAT_MESSAGE_EVENT);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

        } catch (JSONException e) {

            Log.d(TAG, e.toString());
        }
    }

    /**
     * Finds the conversation by sender nick, or creates one with unreadCount 0 and the given
     * inSession; an existing conversation keeps its own inSession. For a closed conversation
     * nothing is stored, no tone plays and no receipt is sent. Otherwise unreadCount grows by one
     * (2 becomes 3), and the conversation is saved before the Message that references it.
     */
    public static void processIncomingChatMessage(String from, final String body, final long time, final boolean inSession) {

        Conversation c = new Select().from(Conversation.class).where("fromNick = ?", from).executeSingle();

        if (c == null) {
            c = new Conversation();
            c.fromNick = from;
            c.unreadCount = 0;
            c.inSession = inSession;
        }

        if (!c.isClosed) {
            c.unreadCount += 1;
            c.lastMessageBody = body;
            c.lastMessageTime = time;
            c.lastMessageFromMe = false;
            c.save();

            Message m = new Message();
            m.fromMe = false;
            m.body = body;
            m.time = time;
            m.status = 2; // received
            m.conversation = c;
            m.save();

            if (mPlaySoundSetting) {

                // The tone plays only when sound is on and the sender equals
                // WondrGcmListenerService.DISCARD_NOTIFICATIONS_NICK.
                if (WondrGcmListenerService.DISCARD_NOTIFICATIONS_NICK != null && WondrGcmListenerService.DISCARD_NOTIFICATIONS_NICK.equals(c.fromNick)) {

                    if (mReceiveTone != null) {
                        mReceiveTone.play();
                    }
                }
            }

            // Send the receipt to the server

            AsyncHttpClient client = new AsyncHttpClient();

            String url = Uri.parse("https://api.backend.example/receipt").toString();

            RequestParams params = new RequestParams();
            params.add("username", channel);
            params.add("to", from);
            params.add("msg", m.body);
            params.add("user_auth_key", authTokenSecretKey);

            // The receipt type is n for an in-session conversation and s otherwise.
            if (c.inSession) {
                params.add("type", "n");
            } else {
                params.add("type", "s");
            }

            client.post(url, params, new AsyncHttpResponseHandler() {

                // Returning false keeps the handler asynchronous, so its callbacks are posted back
                // through a handler instead of running on the request thread.
                @Override
                public boolean getUseSynchronousMode() {
                    return false;
                }

                // The outcome is ignored, and a failed receipt is not retried.
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }
            });
        }
    }

    /**
     * Sends username, whom and the stored auth key as GET query parameters; the caller's handler
     * receives the JSON reply.
     */
    public static void followUser(String username, String whom, JsonHttpResponseHandler responseHandler) {

        // Send the follow request to the server
        AsyncHttpClient client = new AsyncHttpClient();

        String followUrl = Uri.parse("https://api.backend.example/follow_user").buildUpon()
                .appendQueryParameter("username", username)
                .appendQueryParameter("whom", whom)
                .appendQueryParameter("user_auth_key", PubnubHandler.authTokenSecretKey)
                .build().toString();

        client.get(followUrl, responseHandler);
    }

    public static void followUser(String username, String whom) {

        followUser(username, whom, new JsonHttpResponseHandler() {});
    }

    /**
     * Builds the same request as followUser but sends it to the unfollow endpoint, and the reply
     * is ignored.
     */
    public static void unfollowUser(String username, String whom) {

        // Send the unfollow request to the server
        AsyncHttpClient client = new AsyncHttpClient();

        String followUrl = Uri.parse("https://api.backend.example/unfollow_user").buildUpon()
                .appendQueryParameter("username", username)
                .appendQueryParameter("whom", whom)
                .appendQueryParameter("user_auth_key", PubnubHandler.authTokenSecretKey)
                .build().toString();

        client.get(followUrl, new JsonHttpResponseHandler() {});
    }

    /**
     * Notifies c.fromNick with type chat_close. The endpoint is msg for an in-session conversation
     * and s_msg otherwise.
     */
    public static void sendCloseMessage(Conversation c) {

        AsyncHttpClient client = new AsyncHttpClient();

        String url;

        if (c.inSession) {

            url = Uri.parse("https://api.backend.example/msg").toString();
        } else {
            url = Uri.parse("https://api.backend.example/s_msg").toString();
        }

        RequestParams params = new RequestParams();
        params.add("username", channel);
        params.add("to", c.fromNick);
        params.add("type", "chat_close");
        params.add("user_auth_key", PubnubHandler.authTokenSecretKey);

        client.post(url, params, new JsonHttpResponseHandler() {});
    }

    /**
     * Turns push delivery of the user's channel to this device's GCM token on or off. It does
     * nothing unless both a username and a token are stored. It builds its own Pubnub instance
     * with the auth key taken from preferences, so it works whether or not a subscription is live.
     */
    public static void handleDeviceToken(Context context, boolean enable) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String username = sharedPref.getString(PubnubHandler.USERNAME_KEY, null);

        String auth_key = sharedPref.getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, null);

        String token = sharedPref.getString("gcm_token_key", null);

        if (username != null && token != null) {

            // Create one pubnub instance for the purposes of registering the GCM device token
            Pubnub gcmTokenPubnubInstance = new Pubnub("",
                    "YOUR_PUBNUB_SUBSCRIBE_KEY",
                    "",
                    "",
                    true);
            gcmTokenPubnubInstance.setAuthKey(auth_key);

            if (enable) {
                gcmTokenPubnubInstance.enablePushNotificationsOnChannel(username, token);
            } else {
                gcmTokenPubnubInstance.disablePushNotificationsOnChannel(username, token);
            }
        }
    }

    public static void registerDeviceToken(Context context) {

        handleDeviceToken(context, true);
    }

    public static void unregisterDeviceToken(Context context) {

        handleDeviceToken(context, false);
    }

}
