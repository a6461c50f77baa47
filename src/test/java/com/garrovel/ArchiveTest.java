/*
 * Robolectric tests of the archive screens, run with the app signed in as alice. The archive
 * helper stores sessions directly through ArchiveHandler, each under the user name it first writes
 * to the preferences. openArchive reaches ArchiveActivity from the main menu. From there the tests
 * follow the app's own path from session list to a session's conversations to one conversation's
 * messages. They check which rows appear and in what order, what a tap opens, and that a delete
 * also clears the dependent conversations and messages from the tables.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class ArchiveTest extends AppTestCase {

    /** Archives as the app does for the signed-in user, one clock tick after the last archive. */
    static void archive(String user, String owner, String title, Conversation... conversations) {
        // The user name written here is the owner the archive is filed under, whoever is signed in
        // to the app; the first test relies on carol's archive staying hidden from alice.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(PubnubHandler.USERNAME_KEY, user).commit();
        long now = System.currentTimeMillis();
        // Spin until the millisecond clock moves on, so two archives made back to back never share
        // a timestamp and the newest-first order checked below is decided.
        while (System.currentTimeMillis() == now) {
            Thread.yield();
        }
        ArchiveHandler.archiveSession(app(), owner, title, "http://api.backend.example/images/" + owner + ".png",
                List.of(conversations));
    }

    static ArchiveActivity openArchive() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The archive screen is reached as a user reaches it, through the main menu item, rather
        // than built directly.
        shadowOf(main).clickMenuItem(R.id.action_archive);
        return next(main, ArchiveActivity.class);
    }

    @Test
    public void listsOwnArchivesNewestFirstOpensAndDeletes() throws Exception {
        signInApp("alice");
        archive("carol", "carol", "Carol's talk", conversation("Red - 1", true, "x", 1));
        archive("alice", "alice", "Night talk", conversation("Red - 1", true, "hi", 1),
                conversation("Blue - 2", true, "hey", 2));
        archive("alice", "bob", "Bob live", conversation("bob", false, "yo", 3));

        ArchiveActivity archive = openArchive();
        ListView list = (ListView) archive.findViewById(android.R.id.list);
        // Three archives exist but only alice's two are listed, since carol's was filed under
        // carol; Bob live, archived last, comes first.
        assertEquals(2, list.getCount());
        // Rows are read as their texts joined by '|': a session of another owner shows "by @bob",
        // while one of alice's own shows its conversation count instead.
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).startsWith("Bob live|by @bob|"));
        assertTrue(texts(row(list, 1)), texts(row(list, 1)).startsWith("Night talk|2 conversations|"));

        // Another's session opens its chat (own ones open their conversations, below).
        list.performItemClick(row(list, 0), 0, 0);
        ArchiveChatActivity chat = next(archive, ArchiveChatActivity.class);
        assertEquals("@bob", chat.getSupportActionBar().getTitle());
        assertEquals("yo", texts(row((ListView) chat.findViewById(R.id.chat_listview), 0)));

        // The session and its conversations are read before the delete, since afterwards position
        // 1 is gone from the list and its rows from the tables.
        ArchiveSession night = (ArchiveSession) list.getItemAtPosition(1);
        List<ArchiveConversation> archived = ArchiveConversation.getAllConversationsInSession(night);
        ArchiveActivityFragment fragment = (ArchiveActivityFragment) archive.getSupportFragmentManager()
                .findFragmentById(R.id.archive_fragment);
        // The context menu is driven directly through the fragment, with a menu item for position
        // 1, the Night talk row.
        fragment.onContextItemSelected(contextItem(R.id.menu_item_delete, 1));
        confirm("Delete this conversation?");
        assertEquals(1, list.getCount());
        assertTrue(texts(row(list, 0)).startsWith("Bob live|"));
        // Deleting a session also deletes its conversations and, through them, every one of their
        // messages.
        assertEquals(0, ArchiveConversation.getAllConversationsInSession(night).size());
        for (ArchiveConversation conversation : archived) {
            assertEquals(0, ArchiveMessage.getAllMessagesInArchiveConversation(conversation.getId()).size());
        }
    }

    @Test
    public void archivedConversationsOpenShowTimesCopyAndDelete() throws Exception {
        signInApp("alice");
        archive("alice", "alice", "Night talk", conversation("Blue - 2", true, "hey", 1),
                conversation("Red - 1", true, "second", 7, "first", 5));
        ArchiveActivity archive = openArchive();
        ListView sessions = (ListView) archive.findViewById(android.R.id.list);
        sessions.performItemClick(row(sessions, 0), 0, 0);
        ArchiveConversationsActivity conversations = next(archive, ArchiveConversationsActivity.class);
        assertEquals("Night talk", conversations.getSupportActionBar().getTitle());
        ListView list = (ListView) conversations.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        // Red - 1 is listed above Blue - 2 although given after it, and its row previews "second",
        // its message with the larger number.
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).startsWith("Red - 1|second|"));
        assertTrue(texts(row(list, 1)), texts(row(list, 1)).startsWith("Blue - 2|hey|"));

        list.performItemClick(row(list, 0), 0, 0);
        ArchiveChatActivity chat = next(conversations, ArchiveChatActivity.class);
        assertEquals("Red - 1", chat.getSupportActionBar().getTitle());
        ListView messages = (ListView) chat.findViewById(R.id.chat_listview);
        View first = row(messages, 0);
        View second = row(messages, 1);
        assertEquals("first", texts(first));
        assertEquals("second", texts(second));

        // A tap shows the message's time, and hides the one shown before.
        messages.performItemClick(first, 0, 0);
        // The shown time is checked loosely, by its year only.
        assertTrue(texts(first), texts(first).startsWith("first|") && texts(first).contains("2015"));
        messages.performItemClick(second, 1, 1);
        // Only one row shows its time at once: tapping the second returns the first to its bare
        // text.
        assertEquals("first", texts(first));
        assertTrue(texts(second), texts(second).startsWith("second|") && texts(second).contains("2015"));

        // Copy on position 1 puts that row's body, "second", on the clipboard.
        chat.getSupportFragmentManager().findFragmentById(R.id.archive_chat_fragment)
                .onContextItemSelected(contextItem(R.id.menu_item_copy, 1));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("second", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Blue - 2 is read before the delete, which removes its row at position 1 and, as checked
        // below, its messages.
        ArchiveConversation blue = (ArchiveConversation) list.getItemAtPosition(1);
        conversations.getSupportFragmentManager().findFragmentById(R.id.archive_conversations_fragment)
                .onContextItemSelected(contextItem(R.id.menu_item_delete, 1));
        confirm("Delete this conversation?");
        assertEquals(1, list.getCount());
        assertTrue(texts(row(list, 0)).startsWith("Red - 1|"));
        assertEquals(0, ArchiveMessage.getAllMessagesInArchiveConversation(blue.getId()).size());
    }
}
