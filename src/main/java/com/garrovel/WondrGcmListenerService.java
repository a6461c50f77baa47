/*
 * Turns incoming GCM push messages into system notifications. onMessageReceived branches on the
 * "type" extra. "msg" and "s_msg" open a chat screen for the nick carried in "summary", and they
 * also raise a launcher badge count kept in default shared preferences. A chat message is skipped
 * when its nick equals the static DISCARD_NOTIFICATIONS_NICK. Any other type opens MainActivity
 * with the summary as its text. Every notification uses the summary as its tag and 0 as its id, so
 * a later message with the same summary replaces the earlier one.
 */
package com.garrovel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

public class WondrGcmListenerService extends GcmListenerService {
    public static final String TAG = "GcmListenerService";
    /**
     * When set, a chat message whose "summary" equals this value produces neither a notification
     * nor a badge increment; null lets every chat message through.
     */
    public static String DISCARD_NOTIFICATIONS_NICK = null;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        Log.e("GcmListener", "from: " + from + ", data: " + data);
        Random random = new Random();

        String type = data.getString("type");
        // Only these two types take the chat path; every other type goes to the generic branch at
        // the end of the method.
        if (type.equals("msg") || type.equals("s_msg")) {
            if (DISCARD_NOTIFICATIONS_NICK == null || !DISCARD_NOTIFICATIONS_NICK.equals(data.getString("summary"))) {
                String tickerText = data.getString("summary");
                // Title and content are the same string: the localized prefix, a space, then the
                // nick.
                String title = getString(R.string.new_msg_notification) + " " + tickerText;
                String content = getString(R.string.new_msg_notification) + " " + tickerText;
                Intent intent;
                PendingIntent pendingIntent;
                switch (type) {
                    case "msg":
                        intent = new Intent(getApplicationContext(), AnonChatActivity.class);
                        intent.putExtra("chat_nick_key", tickerText);
                        // For "msg" a local anonymous conversation must exist for the nick; if
                        // none matches, the method returns before building anything, so there is
                        // no notification and no badge increment.
                        Conversation conversation = Conversation.findAnonConversationByNick(tickerText);

                        if (conversation != null) {
                            intent.putExtra("conversation_id_key", conversation.getId());
                            intent.putExtra("session_name_key", conversation.sessionName);
                            intent.putExtra("session_profile_image_key", conversation.sessionProfileImage);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // A random request code keeps this PendingIntent distinct from earlier
                            // ones for the same activity, so its extras are not merged into an
                            // existing one; FLAG_ONE_SHOT lets it fire once.
                            pendingIntent = PendingIntent.getActivity(getApplicationContext(), random.nextInt(), intent, PendingIntent.FLAG_ONE_SHOT);

                        } else {
                            return;
                        }

                        break;
                    case "s_msg":
                        intent = new Intent(getApplicationContext(), ChatActivity.class);
                        intent.putExtra("chat_nick_key", tickerText);
                        Conversation sConversation = Conversation.findConversationByNick(tickerText);

                        if (sConversation != null) {
                            intent.putExtra("conversation_id_key", sConversation.getId());

                        } else {
                            // Unlike "msg", a missing conversation does not abort here; -2L is
                            // passed as the conversation id instead.
                            intent.putExtra("conversation_id_key", -2L);
                        }

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        pendingIntent = PendingIntent.getActivity(getApplicationContext(), random.nextInt(), intent, PendingIntent.FLAG_ONE_SHOT);

                        break;
                    default:
                        intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        pendingIntent = PendingIntent.getActivity(getApplicationContext(), random.nextInt() /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

                        break;
                }

                Notification notification = new NotificationCompat.Builder(this)
                        .setTicker(title)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle("Wondr")
                        .setContentText(content)
                        .setContentIntent(pendingIntent)
                        .setColor(Color.parseColor(WondrColor.getColorOfNick(tickerText)))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .build();

                // Sound, vibration and lights are OR'd into the built notification's defaults,
                // since the builder chain above does not set them.
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.defaults |= Notification.DEFAULT_LIGHTS;

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                try {
                    // Tagging with the nick and a fixed id of 0 makes a new message from the same
                    // nick replace its previous notification. A failure is only logged, and the
                    // badge update below still runs.
                    notificationManager.notify(tickerText, 0, notification);

                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e);
                }

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The badge count starts at 0 when absent, is raised by one, pushed to the
                // launcher, then stored; a stored 3 becomes 4 in both places.
                int badgeCount = sp.getInt("shortcut_badge_count", 0);
                ShortcutBadger badger = ShortcutBadger.with(getApplicationContext());
                badgeCount++;
                badger.count(badgeCount);
                sp.edit().putInt("shortcut_badge_count", badgeCount).apply();
            }

        } else {
            // For non-chat types, a tap opens MainActivity, the summary is both ticker and
            // content, the app's fixed color is used, and the badge count is left unchanged.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), random.nextInt() /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);
            String tickerText = data.getString("summary");
            String title = "Wondr";
            Notification notification = new NotificationCompat.Builder(this)
                    .setTicker(tickerText)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(title)
                    .setContentText(tickerText)
                    .setColor(getResources().getColor(R.color.wondr_color))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build();

            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            try {
                // Same tag scheme as the chat path, with the summary as tag and 0 as id, so a
                // repeated summary text replaces its earlier notification.
                notificationManager.notify(tickerText, 0, notification);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
            }
        }
    }
}
