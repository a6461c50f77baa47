/*
 * Checks the home tab. A Recent section lists the user's own anonymous chats, and a Live now
 * section lists followed users' sessions that have no open chat. The tests cover opening rows, the
 * first-run coachmark, archiving a stale chat before a new one starts, archive and delete from the
 * long-press menu, the tab and launcher badges, and an answer that arrives while the app is
 * closed. openHome builds the launcher and waits for a row count, homeList reads the list from the
 * shown tab, and click returns the activity a row starts.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class HomeTest extends AppTestCase {

    static MainActivity openHome(final int rows) throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The count includes section headers, so one chat and one session make 4 rows.
        waitFor(rows + " home rows", () -> rowTexts(homeList(main)).size() == rows);
        return main;
    }

    static ListView homeList(MainActivity main) {
        return ((HomeFragment) shownTab(main)).getListView();
    }

    /**
     * Returns null when the click starts nothing directly, as when a dialog asks first.
     */
    static Intent click(MainActivity main, int position) {
        homeList(main).performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void listsOwnChatsAndFollowedSessionsAndOpensThem() throws Exception {
        String key = signInApp("alice");
        startSessionAtServer("bob", "Bread", false);
        startSessionAtServer("carol", "Birds", false);
        startSessionAtServer("dave", "Maps", true);
        follow(key, "alice", "bob");
        follow(key, "alice", "carol");
        // An open chat with bob stands for his session; dave is not followed.
        Conversation withBob = storeConversation("bob", false, 0, "see you");

        // The 4 rows are two headers, one chat and one followed session.
        MainActivity main = openHome(4);
        List<String> rows = rowTexts(homeList(main));
        assertEquals("Recent", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("@bob|see you"));
        assertEquals("Live now", rows.get(2));
        assertTrue(rows.get(3), rows.get(3).contains("Birds") && rows.get(3).contains("@carol"));

        // Row 1 opens the stored chat by its id. The chat screen built from that intent lists the
        // stored last message.
        Intent chat = click(main, 1);
        assertEquals(AnonChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(withBob.getId().longValue(), chat.getLongExtra("conversation_id_key", 0));
        AnonChatActivity anon = Robolectric.buildActivity(AnonChatActivity.class, chat).setup().get();
        assertTrue(rowTexts((ListView) anon.findViewById(android.R.id.list)).get(0).contains("see you"));

        // Row 3 starts a new chat: the conversation id is -1, and the owner and session name are
        // passed along.
        Intent start = click(main, 3);
        assertEquals("carol", start.getStringExtra("chat_nick_key"));
        assertEquals("Birds", start.getStringExtra("session_name_key"));
        assertEquals(-1, start.getLongExtra("conversation_id_key", 0));
    }

    @Test
    public void coachmarkTakesTheFirstTapOnce() throws Exception {
        signInApp("alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View coachmark = main.findViewById(R.id.coachmark_background);
        // The coachmark shows on the first launch.
        assertEquals(View.VISIBLE, coachmark.getVisibility());

        main.findViewById(R.id.new_session).performClick();
        // The first tap only dismisses the coachmark and leaves the home tab shown. The second tap
        // reaches the button.
        assertEquals(View.GONE, coachmark.getVisibility());
        assertTrue(shownTab(main) instanceof HomeFragment);
        main.findViewById(R.id.new_session).performClick();
        assertTrue(shownTab(main) instanceof CreateSessionFragment);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new launcher keeps the coachmark hidden, so the dismissal outlives the activity.
        assertEquals(View.GONE, again.findViewById(R.id.coachmark_background).getVisibility());
    }

    @Test
    public void sessionOfAnEndedChatOffersToArchiveIt() throws Exception {
        String key = signInApp("alice");
        startSessionAtServer("bob", "Bread", false);
        follow(key, "alice", "bob");
        Conversation old = storeConversation("bob", false, 0, "bye");
        old.sessionName = "Cakes";
        // The stored chat with bob belongs to an earlier session with another name and is marked
        // abandoned.
        old.isAbandoned = true;
        old.save();

        // An abandoned chat does not hide the session.
        MainActivity main = openHome(4);
        // Row 3 is bob's live session. Its click starts nothing until the dialog asking to archive
        // the old chat is confirmed.
        assertNull(click(main, 3));
        confirm();

        // The archive takes the old chat's session name and last message, not the live session's
        // title.
        ArchiveSession archived = new Select().from(ArchiveSession.class).executeSingle();
        assertEquals("bob", archived.owner);
        assertEquals("Cakes", archived.sessionTitle);
        assertEquals("bye", ArchiveConversation.getAllConversationsInSession(archived).get(0).lastMessageBody);
        assertNull(Conversation.findAnonConversationByNick("bob"));
        // Only after archiving does the new chat start, with -1 as its id.
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals("bob", start.getStringExtra("chat_nick_key"));
        assertEquals(-1, start.getLongExtra("conversation_id_key", 0));
    }

    @Test
    public void longPressArchiveAndDeleteCloseTheChats() throws Exception {
        String key = signInApp("alice");
        startSessionAtServer("bob", "Bread", false);
        startSessionAtServer("carol", "Birds", false);
        for (String owner : new String[]{"bob", "carol"}) {
            call("POST", "http://api.backend.example/s_msg", "username", "alice", "to", owner, "msg", "hi",
                    "user_auth_key", key);
            // Each owner gets a real message at the server and a stored chat, which makes 3 home
            // rows: the Recent header and two chats.
            storeConversation(owner, false, 0, "hi from " + owner);
        }
        final MainActivity main = openHome(3);
        HomeFragment home = (HomeFragment) shownTab(main);

        // Archive moves the chat into an archive session and sends a close to the owner's channel.
        home.onContextItemSelected(contextItem(R.id.menu_item_archive, rowWith(homeList(main), "@bob")));
        waitFor("bob's chat closed", () -> channel("bob").contains("chat_close"));
        waitFor("the archived chat gone", () -> rowTexts(homeList(main)).size() == 2);
        assertEquals("bob", new Select().from(ArchiveSession.class).<ArchiveSession>executeSingle().owner);

        home.onContextItemSelected(contextItem(R.id.menu_item_delete, rowWith(homeList(main), "@carol")));
        // Delete asks first and, unlike archive, creates no archive session, so the count stays at
        // 1.
        confirm();
        waitFor("carol's chat closed", () -> channel("carol").contains("chat_close"));
        // With no chats left, the empty-home info replaces the list.
        waitFor("the empty home info", () -> main.findViewById(R.id.home_info_layout).getVisibility() == View.VISIBLE);
        assertEquals(1, new Select().from(ArchiveSession.class).execute().size());
        assertTrue(new Select().from(Conversation.class).execute().isEmpty());
        assertTrue(new Select().from(Message.class).execute().isEmpty());
    }

    @Test
    public void badgesCountUnreadOpenChats() throws Exception {
        signInApp("alice");
        storeConversation("bob", false, 3, "one");
        storeConversation("carol", false, 0, "read");
        Conversation closed = storeConversation("dave", false, 4, "closed");
        closed.isClosed = true;
        closed.save();
        storeConversation("Red - 1", true, 2, "to my session");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab counts anonymous chats with unread messages; the launcher all unread open messages.
        TextView badge = (TextView) main.findViewById(R.id.tab_home_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Only bob's open anonymous chat has unread messages. carol's has none, dave's is closed
        // and the session chat is not anonymous, so the badge shows 1.
        assertEquals("1", badge.getText().toString());
        // 3 from bob plus 2 in the session chat give 5, while the closed chat's 4 are left out.
        // The default of -1 tells a missing count apart from 0.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(app()).getInt("shortcut_badge_count", -1));
    }

    @Test
    public void answerArrivingWhileAwayShowsInRecentWithBadge() throws Exception {
        String key = signInApp("alice");
        String bobKey = startSessionAtServer("bob", "Bread", false);
        // Element 3 of the reply is the anonymous nick that the owner answers to.
        String nick = ((JSONArray) call("POST", "http://api.backend.example/s_msg", "username", "alice", "to", "bob",
                "msg", "hi", "user_auth_key", key)).getString(3);
        lastOnlineNow("alice");
        // The owner answers after the user's last-online mark, while no launcher is running.
        call("POST", "http://api.backend.example/msg", "username", "bob", "to", nick, "msg", "welcome",
                "user_auth_key", bobKey);
        // Waiting for 0 rows succeeds before the answer arrives. The badge wait is what covers the
        // catch-up.
        final MainActivity main = openHome(0);
        final TextView badge = (TextView) main.findViewById(R.id.tab_home_badge);
        waitFor("the badge", () -> badge.getText().toString().equals("1"));
        // Row 1, under the Recent header, now ends with the answer.
        assertTrue(rowTexts(homeList(main)).get(1).startsWith("@bob|welcome"));
    }
}
