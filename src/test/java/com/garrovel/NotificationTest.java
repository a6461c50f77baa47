/*
 * Pushes messages into WondrGcmListenerService and checks the notifications it posts, the screen
 * each one opens, and the badge count kept in shared preferences. Each test signs in first. push
 * starts the service with one intent. notification and opens read back what the
 * NotificationManager shadow holds under the summary used as tag. store saves a Conversation for a
 * message to match. The cases cover anonymous messages, which notify only once a matching
 * conversation exists; session messages; other types, which open the launcher; and an open chat,
 * which holds back notifications until it is paused.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Push messages (through the GCM stand-in) become notifications that open the right screen. */
public class NotificationTest extends AppTestCase {

    @Before
    public void signIn() throws Exception {
        signInApp("alice");
    }

    static void push(String type, String summary) {
        Intent intent = new Intent(app(), WondrGcmListenerService.class)
                .putExtra("from", "gcm").putExtra("type", type).putExtra("summary", summary);
        // The tests assert right after push without waiting, so they rely on create and
        // startCommand finishing the handling on this thread.
        Robolectric.buildService(WondrGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    static Notification notification(String tag) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the summary as tag, with id 0; the result is null when
        // nothing was posted under that tag.
        return shadowOf(manager).getNotification(tag, 0);
    }

    /** The screen the notification opens. */
    static Intent opens(String tag) {
        // The saved intent of the content PendingIntent tells which activity a tap would start,
        // and with which extras.
        return shadowOf(notification(tag).contentIntent).getSavedIntent();
    }

    static int badge() {
        // Defaults to 0 when the key was never written, which the tests read as no message
        // counted.
        return PreferenceManager.getDefaultSharedPreferences(app()).getInt("shortcut_badge_count", 0);
    }

    static Conversation store(String nick, boolean inSession) {
        Conversation c = new Conversation();
        c.fromNick = nick;
        c.inSession = inSession;
        c.sessionName = "Ask me";
        c.sessionProfileImage = "http://api.backend.example/images/bob.png";
        // Saving gives the conversation a row id, which the tests later expect in the
        // conversation_id_key extra of the opened intent.
        c.save();
        return c;
    }

    @Test
    public void anonMessageOpensItsStoredChat() throws Exception {
        push("msg", "bob");
        // With no stored conversation for bob, an anonymous message posts nothing and leaves the
        // badge at 0.
        assertNull(notification("bob"));
        assertEquals(0, badge());

        Conversation conversation = store("bob", false);
        push("msg", "bob");
        assertEquals("New message from bob", notification("bob").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, badge());
        Intent intent = opens("bob");
        assertEquals(AnonChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(conversation.getId().longValue(), intent.getLongExtra("conversation_id_key", 0));
        AnonChatActivity chat = Robolectric.buildActivity(AnonChatActivity.class, intent).setup().get();
        assertEquals("Ask me", ((TextView) chat.actionbarView.findViewById(R.id.action_bar_session_name)).getText().toString());
        assertEquals("@bob", ((TextView) chat.actionbarView.findViewById(R.id.action_bar_username)).getText().toString());
    }

    @Test
    public void sessionMessageOpensTheSessionChat() {
        Conversation conversation = store("Red - 1", true);
        push("s_msg", "Red - 1");
        push("s_msg", "Orange - 2");
        assertEquals(ChatActivity.class.getName(), opens("Red - 1").getComponent().getClassName());
        assertEquals(conversation.getId().longValue(), opens("Red - 1").getLongExtra("conversation_id_key", 0));
        assertEquals("Orange - 2", opens("Orange - 2").getStringExtra("chat_nick_key"));
        // A session nick with no stored conversation opens with -2 as its id and is still counted,
        // so two session pushes give a badge of 2.
        assertEquals(-2L, opens("Orange - 2").getLongExtra("conversation_id_key", 0));
        assertEquals(2, badge());
    }

    @Test
    public void otherTypesOpenTheLauncher() {
        push("follow", "carol follows you");
        Notification notification = notification("carol follows you");
        assertEquals("carol follows you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), opens("carol follows you").getComponent().getClassName());
        assertEquals(0, badge());
    }

    @Test
    public void noNotificationForTheOpenChat() throws Exception {
        store("Red - 1", true);
        Intent intent = new Intent(app(), ChatActivity.class).putExtra("chat_nick_key", "Red - 1")
                .putExtra("conversation_id_key", -2L);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // While the chat for Red - 1 is resumed, its messages post no notification and do not
        // raise the badge.
        push("s_msg", "Red - 1");
        assertNull(notification("Red - 1"));
        assertEquals(0, badge());

        chat.pause();
        push("s_msg", "Red - 1");
        assertEquals(ChatActivity.class.getName(), opens("Red - 1").getComponent().getClassName());
        assertEquals(1, badge());
    }
}
