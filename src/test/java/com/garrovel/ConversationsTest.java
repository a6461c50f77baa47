/*
 * Drives the launcher's session tab against the backend. A writer sends to the owner's running
 * session, and the tests check the stored conversation, the list row, the tab badge, the queue
 * line and the chat screen that the row opens. Other tests close or block writers from the
 * long-press menu, finish the session into the archive, and cover a finish that the server refuses
 * while the list keeps receiving writers. The helpers send a message as another user, open the
 * session tab, and launch the app only once its catch-up has broadcast.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ConversationsTest extends AppTestCase {

    /**
     * Signs the writer in at the server, posts the text to the owner, and returns element 3 of the
     * reply array. The tests use that element as the nick under which the owner sees the writer.
     */
    static String writeTo(String owner, String writer, String text) throws Exception {
        JSONArray sent = (JSONArray) call("POST", "http://api.backend.example/s_msg", "username", writer, "to", owner,
                "msg", text, "user_auth_key", signInAtServer(writer));
        return sent.getString(3);
    }

    /** The launcher with the session tab open, once it shows the running session. */
    static ConversationsFragment openSession(final MainActivity main) throws Exception {
        // The cast below comes only after waitFor has seen a ConversationsFragment shown, so it
        // cannot fail on the tab that was shown before.
        main.findViewById(R.id.tab_session).performClick();
        waitFor("the running session", () -> shownTab(main) instanceof ConversationsFragment);
        return (ConversationsFragment) shownTab(main);
    }

    /**
     * The launcher, once its catch-up has stored the waiting writers and told the open screens: a tab
     * opened while that runs could read its list before a writer lands and register its receiver
     * after, or the home tab could be told as it leaves.
     */
    static MainActivity launchCaughtUp() throws Exception {
        // A one-element array lets the anonymous receiver set a flag that the waitFor lambda
        // reads, which a captured local variable cannot do.
        final boolean[] caughtUp = {false};
        // The receiver is registered before the activity is built, so a broadcast sent during
        // setup is not missed.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                caughtUp[0] = true;
            }
        }, new IntentFilter(PubnubHandler.INCOMING_CHAT_MESSAGE_EVENT));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns once any INCOMING_CHAT_MESSAGE_EVENT has been broadcast after registration.
        waitFor("the catch-up", () -> caughtUp[0]);
        return main;
    }

    @Test
    public void writerArrivesAndOpensTheOwnersChat() throws Exception {
        startSessionAtServer("alice", "Night talk", true);
        signInApp("alice");
        // No conversation is stored by hand here, unlike the long-press test. The writer only
        // reaches the list through the launcher itself.
        lastOnlineNow("alice");
        String nick = writeTo("alice", "bob", "anyone here?");
        final MainActivity main = launchCaughtUp();
        final ListView list = openSession(main).getListView();
        assertEquals("Night talk", ((TextView) main.findViewById(R.id.session_title)).getText().toString());

        final TextView badge = (TextView) main.findViewById(R.id.tab_session_badge);
        // Both conditions are awaited together, because the badge and the list row update
        // separately. A badge of 1 matches the one writer.
        waitFor("the session badge", () -> badge.getText().toString().equals("1") && rowTexts(list).size() == 1);
        // The row texts are joined with |, so the nick and the message sit side by side in one
        // string.
        assertTrue(rowTexts(list).get(0), rowTexts(list).get(0).contains(nick + "|anyone here?"));
        waitFor("the queue", () -> ((TextView) main.findViewById(R.id.session_queue)).getText().toString()
                .equals("1 user in queue"));

        // The click must start ChatActivity with the writer's nick and the id that the session
        // lookup returns for that nick.
        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(nick, chat.getStringExtra("chat_nick_key"));
        assertEquals(Conversation.findConversationByNick(nick).getId().longValue(),
                chat.getLongExtra("conversation_id_key", 0));
        // Building the activity from that intent checks that the chat screen takes the nick as its
        // title.
        ChatActivity owner = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        assertEquals(nick, owner.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void longPressClosesOrBlocksAWriter() throws Exception {
        String key = startSessionAtServer("alice", "Night talk", true);
        signInApp("alice");
        String bobNick = writeTo("alice", "bob", "hi");
        String carolNick = writeTo("alice", "carol", "yo");
        // Both conversations are stored directly, each with one unread message, so both rows exist
        // when the tab opens.
        storeConversation(bobNick, true, 1, "hi");
        storeConversation(carolNick, true, 1, "yo");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConversationsFragment session = openSession(main);
        final ListView list = session.getListView();
        // The queue line counts the session's writers, which gives "2 users in queue" here.
        waitFor("the queue", () -> ((TextView) main.findViewById(R.id.session_queue)).getText().toString()
                .equals("2 users in queue"));
        // The header shows open above the first row.
        assertEquals(0f, main.findViewById(R.id.session_text_area).getTranslationY(), 0);
        // The list's top padding equals the banner dimension, so the first row begins below the
        // header instead of under it.
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.conversations_banner_size), list.getPaddingTop());

        // rowWith finds the row position by nick, and contextItem wraps it as a menu selection.
        // Close drops the row and the stored conversation at once. The close notice reaches the
        // writer's channel later, hence the wait.
        session.onContextItemSelected(contextItem(R.id.menu_item_close, rowWith(list, bobNick)));
        assertEquals(1, rowTexts(list).size());
        assertNull(Conversation.findConversationByNick(bobNick));
        waitFor("bob's chat closed", () -> channel("bob").contains("chat_close"));

        // Block asks for confirmation first, and the row goes away asynchronously. The test
        // therefore waits for an empty list before reading the server's block list.
        session.onContextItemSelected(contextItem(R.id.menu_item_block, rowWith(list, carolNick)));
        confirm();
        waitFor("carol's chat closed", () -> rowTexts(list).isEmpty());
        assertTrue(call("GET", "http://api.backend.example/block_list", "username", "alice", "user_auth_key", key)
                .toString().contains(carolNick));
        // With no writers left, the session badge is hidden instead of showing 0.
        assertEquals(View.GONE, main.findViewById(R.id.tab_session_badge).getVisibility());
    }

    @Test
    public void finishArchivesTheSessionAndOffersANewOne() throws Exception {
        String key = startSessionAtServer("alice", "Night talk", true);
        signInApp("alice");
        String nick = writeTo("alice", "bob", "hi");
        storeConversation(nick, true, 0, "hi");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSession(main);

        // A tap where the finish button shows reaches it, above the list.
        View finish = main.findViewById(R.id.finish_session_button);
        // getLocationInWindow gives the button's top-left corner in window coordinates, and adding
        // half its width and half its height aims at its centre.
        int[] at = new int[2];
        finish.getLocationInWindow(at);
        float x = at[0] + finish.getWidth() / 2f, y = at[1] + finish.getHeight() / 2f;
        // A real down/up pair through the decor view, unlike performClick, proves that nothing
        // such as the list covers the button at that spot.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs the posted click, so the confirmation dialog exists before
        // confirm answers it.
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        waitFor("the create session screen", () -> shownTab(main) instanceof CreateSessionFragment);
        // Exactly one archive session exists. It carries the title and owner, and its
        // conversations carry the writer's nick.
        ArchiveSession archived = new Select().from(ArchiveSession.class).executeSingle();
        assertEquals("Night talk", archived.sessionTitle);
        assertEquals("alice", archived.owner);
        List<ArchiveConversation> chats = ArchiveConversation.getAllConversationsInSession(archived);
        assertEquals(nick, chats.get(0).fromNick);
        // After the finish, the live conversation table is empty and the server reports the
        // session as not live.
        assertTrue(new Select().from(Conversation.class).execute().isEmpty());
        assertTrue(call("GET", "http://api.backend.example/get_session", "username", "alice", "user_auth_key", key)
                .toString().contains("\"live\":false"));
    }

    /** The server refuses the finish (alice signed in elsewhere since): the error shows, the list stays live. */
    @Test
    public void refusedFinishShowsTheErrorAndTheListKeepsUp() throws Exception {
        startSessionAtServer("alice", "Night talk", true);
        signInApp("alice");
        lastOnlineNow("alice");
        String bobNick = writeTo("alice", "bob", "hi");
        final MainActivity main = launchCaughtUp();
        final ListView list = openSession(main).getListView();
        waitFor("bob's row", () -> rowTexts(list).size() == 1);
        // Signing the owner in again at the server with other credentials leaves the app's key out
        // of date, so the finish request fails.
        call("GET", "https://api.backend.example/twitter_login", "token", "alice", "secret", "elsewhere");

        main.findViewById(R.id.finish_session_button).performClick();
        confirm();
        final View progress = main.findViewById(R.id.conversations_progress);
        // The progress view hides at the end of the failed request. By then the toast holds the
        // connection error text.
        waitFor("the finish refused", () -> progress.getVisibility() == View.GONE);
        assertEquals(app().getString(R.string.connection_error_message), ShadowToast.getTextOfLatestToast());

        // bob's chat is archived; carol's, arriving now, is the one the list shows.
        String carolNick = writeTo("alice", "carol", "yo");
        // A new writer still appears after the refusal, which shows that the list keeps its
        // receiver.
        waitFor("carol's row", () -> rowTexts(list).size() == 1 && rowTexts(list).get(0).contains(carolNick));
        // rowWith gives -1 when no row contains the text.
        assertEquals(-1, rowWith(list, bobNick));
    }

    @Test
    public void menuOpensPeopleAndArchive() throws Exception {
        signInApp("alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each options-menu item starts its own activity, read back in order from the queue of
        // started activities.
        shadowOf(main).clickMenuItem(R.id.action_people);
        assertEquals(PeopleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_archive);
        assertEquals(ArchiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
