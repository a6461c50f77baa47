/*
 * Tests of the chat screens run against the test server, with the other party's actions sent as
 * direct calls. Before each test alice is signed in at the server and bob's live session is
 * started there; the two key fields authorize those calls. Helpers open alice's new chat, or bob's
 * chat through his session tab, and send text through the fragment's input. Others read rows,
 * status icons, the other side's channel and the ActiveAndroid tables. Server answers reach the
 * app asynchronously, so checks poll with waitFor rather than asserting at once.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * alice's anonymous chat with bob's live session (AnonChatActivity), and bob's chat with an
 * anonymous writer of his session (ChatActivity). The other side is driven through the server.
 */
public class ChatTest extends AppTestCase {

    /**
     * Auth keys from the server, passed as user_auth_key whenever a test acts as alice or bob.
     */
    String aliceKey;
    String bobKey;

    @Before
    public void startBobsSession() throws Exception {
        aliceKey = signInAtServer("alice");
        bobKey = startSessionAtServer("bob", "Ask me", true);
    }

    /** alice's app opens a new chat with bob's session, as the home and global tabs do. */
    ActivityController<AnonChatActivity> openNewChat() throws Exception {
        signInApp("alice");
        Intent intent = new Intent(app(), AnonChatActivity.class)
                .putExtra("chat_nick_key", "bob")
                .putExtra("session_name_key", "Ask me")
                .putExtra("session_profile_image_key", "http://api.backend.example/images/bob.png")
                .putExtra("conversation_id_key", -1L);
        // The controller, not the activity, is returned so a test can later pause and resume the
        // chat, as the tone test does.
        ActivityController<AnonChatActivity> controller = Robolectric.buildActivity(AnonChatActivity.class, intent).setup();
        waitForCatchUp();
        return controller;
    }

    /** alice's new chat after her first message has been sent. */
    ChatActivityFragment chatAfterHello(AnonChatActivity activity) throws Exception {
        final ChatActivityFragment chat = fragment(activity);
        send(chat, "hello");
        // Waiting for the delivered-to-server icon means the server holds the conversation before
        // a test opens a menu on it.
        waitFor("sent status", () -> statusIcon(row(chat, 0)) == R.drawable.status_icon_delivered_to_server);
        return chat;
    }

    /** bob's app: the session tab lists alice's conversation ("Red - 1"); its row opens the chat. */
    ChatActivity openOwnerChat() throws Exception {
        signInApp("bob");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        waitForCatchUp();
        // alice's message to bob's session, sent through the server, is what makes her
        // conversation, Red - 1, appear in bob's app.
        call("POST", API + "s_msg", "username", "alice", "to", "bob", "msg", "hello", "user_auth_key", aliceKey);
        // The session tab is clicked only once the app has stored the session name; the next wait
        // covers both the fragment swap and its single row.
        waitFor("session status", () -> PreferenceManager.getDefaultSharedPreferences(app())
                .contains(ConversationsFragment.SESSION_NAME_KEY));
        main.findViewById(R.id.tab_session).performClick();
        waitFor("conversation row", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_container)
                instanceof ConversationsFragment && ((ConversationsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_container)).getListView().getCount() == 1);
        ListView list = ((ConversationsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container)).getListView();
        list.performItemClick(row(list, 0), 0, 0);
        // Robolectric records the started intent instead of launching it, so the chat is built
        // from that intent, with main paused first.
        Intent next = shadowOf(main).getNextStartedActivity();
        controller.pause();
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        waitForCatchUp();
        return activity;
    }

    static ChatActivityFragment fragment(ActionBarActivity activity) {
        return (ChatActivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
    }

    /**
     * Sets the input text and clicks send, as a user would; the fragment must already have its
     * view.
     */
    static void send(ChatActivityFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.messageEditText)).setText(text);
        chat.getView().findViewById(R.id.sendButton).performClick();
    }

    /** The row of the chat list at this position, as the list shows it. */
    static View row(ChatActivityFragment chat, int position) {
        return row(chat.getListView(), position);
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.chat_message_text)).getText().toString();
    }

    /** The status icon the row shows, 0 for none. */
    static int statusIcon(View row) {
        ImageView icon = (ImageView) row.findViewById(R.id.status_icon);
        // A hidden icon counts as 0; a shown one gives the drawable resource it was made from, so
        // it compares with R.drawable values.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    static int count(Class<? extends com.activeandroid.Model> table) {
        // Loads every row of the table and counts them.
        return new Select().from(table).execute().size();
    }

    /** A chat message as the other side's channel holds it. */
    static String message(String type, String from, String body) {
        // Fields go in unescaped, so bodies must hold no quote or backslash; chat_close messages
        // use an empty body.
        return "{\"type\":\"" + type + "\",\"from\":\"" + from + "\",\"body\":\"" + body + "\"}";
    }

    @Test
    public void firstMessageReachesSessionAndAnswerComesBack() throws Exception {
        final ChatActivityFragment chat = fragment(openNewChat().get());
        send(chat, "hello");
        // The progress bar shows straight after the click, before any server answer.
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.progress_bar).getVisibility());

        waitFor("sent status", () -> statusIcon(row(chat, 0)) == R.drawable.status_icon_delivered_to_server);
        assertEquals("hello", text(row(chat, 0)));
        // bob's channel holds exactly this one message, under alice's anonymous nick Red - 1.
        assertEquals("[" + message("s_msg", "Red - 1", "hello") + "]", channel("bob"));
        final TextView infoBar = (TextView) chat.getView().findViewById(R.id.chat_info_bar);
        waitFor("info bar", () -> infoBar.getText().length() > 0);
        assertEquals("You are writing as Red - 1\nYour place in the queue: 1", infoBar.getText().toString());

        // bob answers; the open chat shows it and alice's app sends its receipt.
        call("POST", API + "msg", "username", "bob", "to", "Red - 1", "msg", "hi alice", "user_auth_key", bobKey);
        waitFor("bob's answer", () -> chat.getListView().getAdapter().getCount() == 2);
        assertEquals("hi alice", text(row(chat, 1)));
        // The receipt carries the body of the message it answers.
        waitFor("alice's receipt", () -> channel("bob").contains(message("receipt", "Red - 1", "hi alice")));

        // bob's receipt marks alice's message delivered.
        call("POST", API + "receipt", "username", "bob", "to", "Red - 1", "msg", "hello", "type", "n", "user_auth_key", bobKey);
        // The icon changes from the delivered-to-server drawable to the delivered-to-client one.
        waitFor("delivered status", () -> statusIcon(row(chat, 0)) == R.drawable.status_icon_delivered_to_client);
    }

    @Test
    public void failedMessageIsResentOnceTheSessionIsLive() throws Exception {
        // With bob's session finished the send fails, leaving the error icon and a resend button
        // on the row.
        call("GET", API + "finish_session", "username", "bob", "user_auth_key", bobKey);
        final ChatActivityFragment chat = fragment(openNewChat().get());
        send(chat, "hello");
        waitFor("failed status", () -> statusIcon(row(chat, 0)) == R.drawable.status_icon_delivery_error);
        View resend = row(chat, 0).findViewById(R.id.resend_button);
        assertEquals(View.VISIBLE, resend.getVisibility());

        // A new session for bob, under another title, lets the resend go through.
        startSessionAtServer("bob", "Again", true);
        resend.performClick();
        waitFor("sent status", () -> statusIcon(row(chat, 0)) == R.drawable.status_icon_delivered_to_server);
        // The resend reuses the row rather than adding one, and the failed attempt put nothing in
        // bob's channel, so it holds a single message.
        assertEquals(1, chat.getListView().getAdapter().getCount());
        assertEquals("[" + message("s_msg", "Red - 1", "hello") + "]", channel("bob"));
    }

    @Test
    public void blockedWriterSeesTheBlockedBar() throws Exception {
        final ChatActivityFragment chat = fragment(openNewChat().get());
        send(chat, "hello");
        final TextView infoBar = (TextView) chat.getView().findViewById(R.id.chat_info_bar);
        // Waiting for queue place 1 makes sure the first message went through before bob blocks
        // Red - 1.
        waitFor("info bar", () -> infoBar.getText().toString().endsWith("queue: 1"));
        call("GET", API + "block", "username", "bob", "nick", "Red - 1", "user_auth_key", bobKey);

        send(chat, "still there?");
        waitFor("blocked bar", () -> infoBar.getText().toString().equals(
                "You can no longer send messages in this conversation."));
        // The message sent after the block, at row 1, fails, and the input and send button are
        // then disabled.
        assertEquals(R.drawable.status_icon_delivery_error, statusIcon(row(chat, 1)));
        assertFalse(chat.getView().findViewById(R.id.messageEditText).isEnabled());
        assertFalse(chat.getView().findViewById(R.id.sendButton).isEnabled());
    }

    @Test
    public void followButtonFollows() throws Exception {
        final ChatActivityFragment chat = fragment(openNewChat().get());
        final View button = chat.getView().findViewById(R.id.chat_follow_button);
        // The follow button appears only after a wait, so its visibility is polled.
        waitFor("follow button", () -> button.getVisibility() == View.VISIBLE);
        TextView label = (TextView) button.findViewById(R.id.chat_follow_text);
        assertEquals("Follow", label.getText().toString());
        button.performClick();
        // The label changes at the click, before the server answers; the follow itself is then
        // awaited at the server.
        assertEquals("Unfollow", label.getText().toString());
        waitFor("followed", () -> following("alice", aliceKey).equals("[bob]"));
    }

    @Test
    public void archiveMenuArchivesAndLeavesTheChat() throws Exception {
        AnonChatActivity activity = openNewChat().get();
        chatAfterHello(activity);
        shadowOf(activity).clickMenuItem(R.id.action_archive);
        // Archiving finishes the chat at once and moves it: the live conversation is gone and an
        // archived one holds bob, the session title and the message.
        assertTrue(activity.isFinishing());
        assertEquals(0, count(Conversation.class));
        ArchiveConversation archived = new Select().from(ArchiveConversation.class).executeSingle();
        assertEquals("bob", archived.fromNick);
        assertEquals("Ask me", archived.session.sessionTitle);
        assertEquals("hello", new Select().from(ArchiveMessage.class).<ArchiveMessage>executeSingle().body);
        // bob's side is told the chat closed, with an empty body.
        waitFor("close message", () -> channel("bob").contains(message("chat_close", "Red - 1", "")));
    }

    @Test
    public void deleteMenuDeletesAfterConfirmation() throws Exception {
        AnonChatActivity activity = openNewChat().get();
        chatAfterHello(activity);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm();
        // Unlike archive, delete finishes only after the confirmation, so the finish is awaited.
        waitFor("chat left", activity::isFinishing);
        // Nothing is kept in any of the three tables, the archive included.
        assertEquals(0, count(Conversation.class) + count(Message.class) + count(ArchiveConversation.class));
        waitFor("close message", () -> channel("bob").contains(message("chat_close", "Red - 1", "")));
    }

    @Test
    public void blockMenuClosesTheChatAndBlocksTheOwner() throws Exception {
        AnonChatActivity activity = openNewChat().get();
        chatAfterHello(activity);
        shadowOf(activity).clickMenuItem(R.id.action_block);
        confirm();
        waitFor("chat left", activity::isFinishing);
        // Blocking keeps the conversation but marks it closed; bob's later message to Red - 1 is
        // refused by the server with err_blocked.
        assertTrue(new Select().from(Conversation.class).<Conversation>executeSingle().isClosed);
        waitFor("close message", () -> channel("bob").contains(message("chat_close", "Red - 1", "")));
        assertEquals("err_blocked", ((JSONObject) call("POST", API + "msg", "username", "bob", "to", "Red - 1",
                "msg", "still there?", "user_auth_key", bobKey)).getString("status"));
    }

    @Test
    public void copyPutsTheMessageOnTheClipboard() throws Exception {
        final ChatActivityFragment chat = fragment(openNewChat().get());
        send(chat, "first");
        // The chat orders messages by the server's time of arrival: the second goes once the first is there.
        waitFor("first sent", () -> statusIcon(row(chat, 0)) == R.drawable.status_icon_delivered_to_server);
        send(chat, "second");
        // Both reach the server before the next test resets it.
        waitFor("sent status", () -> statusIcon(row(chat, 0)) == R.drawable.status_icon_delivered_to_server
                && statusIcon(row(chat, 1)) == R.drawable.status_icon_delivered_to_server);
        // Copy reports the item as handled and copies the body at position 1.
        assertTrue(chat.onContextItemSelected(contextItem(R.id.menu_item_copy, 1)));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("second", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void abandonedChatOffersArchiveInsteadOfSend() throws Exception {
        AnonChatActivity activity = openNewChat().get();
        ChatActivityFragment chat = chatAfterHello(activity);
        // bob leaves with a chat_close message carrying no msg field.
        call("POST", API + "msg", "username", "bob", "to", "Red - 1", "type", "chat_close", "user_auth_key", bobKey);
        final EditText input = (EditText) chat.getView().findViewById(R.id.messageEditText);
        waitFor("left notice", () -> input.getText().toString().equals("This user has left the conversation."));
        // The input turns into the notice and stops accepting text.
        assertFalse(input.isEnabled());

        // The send button now archives: the chat finishes and its conversation moves to the
        // archive under bob's nick.
        chat.getView().findViewById(R.id.sendButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, count(Conversation.class));
        assertEquals("bob", new Select().from(ArchiveConversation.class).<ArchiveConversation>executeSingle().fromNick);
    }

    @Test
    public void receiveToneFollowsTheSoundSetting() throws Exception {
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Uri pop = Uri.parse("android.resource://com.garrovel/" + R.raw.pop);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), pop), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<AnonChatActivity> controller = openNewChat();
        final ChatActivityFragment chat = chatAfterHello(controller.get());
        call("POST", API + "msg", "username", "bob", "to", "Red - 1", "msg", "one", "user_auth_key", bobKey);
        waitFor("first answer", () -> chat.getListView().getAdapter().getCount() == 2);
        assertTrue(PubnubHandler.mReceiveTone.isPlaying());

        // With sound turned off, the chat is paused and resumed so the app reads the setting again
        // before the next answer.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("settings_sound_key", false).commit();
        controller.pause().resume();
        waitForCatchUp();
        call("POST", API + "msg", "username", "bob", "to", "Red - 1", "msg", "two", "user_auth_key", bobKey);
        waitFor("second answer", () -> chat.getListView().getAdapter().getCount() == 3);
        assertFalse(PubnubHandler.mReceiveTone.isPlaying());
    }

    // The session owner's side.

    @Test
    public void ownerRepliesFromTheSessionList() throws Exception {
        ChatActivity activity = openOwnerChat();
        final ChatActivityFragment chat = fragment(activity);
        // bob's chat is titled with the writer's anonymous nick.
        assertEquals("Red - 1", activity.getSupportActionBar().getTitle().toString());
        assertEquals("hello", text(row(chat, 0)));

        send(chat, "hi alice");
        waitFor("sent status", () -> statusIcon(row(chat, 1)) == R.drawable.status_icon_delivered_to_server);
        // bob's reply reaches alice's channel under his own name, not a nick.
        assertTrue(channel("alice").contains(message("msg", "bob", "hi alice")));
    }

    @Test
    public void notificationOpensTheChatBeforeItsFirstMessage() throws Exception {
        signInApp("bob");
        // The chat is opened as from a notification, with conversation id -2, before any
        // conversation exists in the app.
        Intent intent = new Intent(app(), ChatActivity.class).putExtra("chat_nick_key", "Red - 1")
                .putExtra("conversation_id_key", -2L);
        final ChatActivityFragment chat = fragment(Robolectric.buildActivity(ChatActivity.class, intent).setup().get());
        waitForCatchUp();
        call("POST", API + "s_msg", "username", "alice", "to", "bob", "msg", "hello", "user_auth_key", aliceKey);
        // alice's first message arrives after the chat is already open and shows in it.
        waitFor("alice's message", () -> chat.getListView().getAdapter().getCount() == 1);

        send(chat, "hi alice");
        waitFor("sent status", () -> statusIcon(row(chat, 1)) == R.drawable.status_icon_delivered_to_server);
        // The reply leaves a single Conversation row, not a second one for the chat opened early.
        assertEquals(1, count(Conversation.class));
        assertTrue(channel("alice").contains(message("msg", "bob", "hi alice")));
    }

    @Test
    public void closeMenuClosesTheConversation() throws Exception {
        ChatActivity activity = openOwnerChat();
        shadowOf(activity).clickMenuItem(R.id.action_close);
        assertTrue(activity.isFinishing());
        // Closing finishes the chat at once, keeps the conversation marked closed and sends
        // chat_close to alice from bob.
        assertTrue(new Select().from(Conversation.class).<Conversation>executeSingle().isClosed);
        waitFor("close message", () -> channel("alice").contains(message("chat_close", "bob", "")));
    }

    @Test
    public void closeMenuLeavesANotifiedChatWithoutConversation() throws Exception {
        signInApp("bob");
        Intent intent = new Intent(app(), ChatActivity.class).putExtra("chat_nick_key", "Red - 1")
                .putExtra("conversation_id_key", -2L);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // With no conversation behind this chat, close still finishes the activity.
        shadowOf(activity).clickMenuItem(R.id.action_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blockMenuBlocksTheWriter() throws Exception {
        ChatActivity activity = openOwnerChat();
        shadowOf(activity).clickMenuItem(R.id.action_block);
        confirm();
        waitFor("chat left", activity::isFinishing);
        assertTrue(new Select().from(Conversation.class).<Conversation>executeSingle().isClosed);
        // The server's block list for bob now names Red - 1, and alice's next message to his
        // session is refused.
        assertTrue(call("GET", API + "block_list", "username", "bob", "user_auth_key", bobKey)
                .toString().contains("\"anon_nick\":\"Red - 1\""));
        assertEquals("{\"status\":\"err_blocked\"}", call("POST", API + "s_msg", "username", "alice", "to", "bob",
                "msg", "again", "user_auth_key", aliceKey).toString());
    }

    @Test
    public void abandonedChatOffersClose() throws Exception {
        ChatActivity activity = openOwnerChat();
        ChatActivityFragment chat = fragment(activity);
        // alice leaves with a chat_close message and no msg field.
        call("POST", API + "s_msg", "username", "alice", "to", "bob", "type", "chat_close", "user_auth_key", aliceKey);
        final EditText input = (EditText) chat.getView().findViewById(R.id.messageEditText);
        waitFor("left notice", () -> input.getText().toString().equals("This user has left the conversation."));

        // On the owner's side the send button closes the conversation rather than archiving it.
        chat.getView().findViewById(R.id.sendButton).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(new Select().from(Conversation.class).<Conversation>executeSingle().isClosed);
    }
}
