/*
 * Checks the stored-conversation queries against four rows: two session chats and two anonymous
 * ones, with one of each closed. findConversationByNick finds only the open session chat.
 * findAnonConversationByNick finds anonymous chats, closed or not, but never a session chat. The
 * unread total leaves out the closed row.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules of the stored conversations that the chat screens and the unread badges rest on. */
public class ConversationTest extends AppTestCase {

    /**
     * Stores the row with its kind and unread count, then sets the closed flag and saves again, so
     * each row has the last message "hi" and a known closed state.
     */
    static Conversation stored(String nick, boolean inSession, boolean closed, int unread) {
        Conversation conversation = storeConversation(nick, inSession, unread, "hi");
        conversation.isClosed = closed;
        conversation.save();
        return conversation;
    }

    @Test
    public void nickLookupsAndUnreadCountKeepToOpenConversationsOfTheirKind() {
        Conversation red = stored("Red - 1", true, false, 3);
        stored("Blue - 2", true, true, 4);
        Conversation bob = stored("bob", false, false, 2);
        stored("carol", false, true, 0);

        assertEquals(red.getId(), Conversation.findConversationByNick("Red - 1").getId());
        assertNull(Conversation.findConversationByNick("Blue - 2"));
        assertNull(Conversation.findConversationByNick("bob"));
        assertEquals(bob.getId(), Conversation.findAnonConversationByNick("bob").getId());
        assertEquals("carol", Conversation.findAnonConversationByNick("carol").fromNick);
        assertNull(Conversation.findAnonConversationByNick("Red - 1"));
        // The open rows hold 3 and 2 unread and the closed session row holds 4. The total is 3 + 2
        // = 5, so closed rows are not counted, and open rows of either kind are.
        assertEquals(5, Conversation.getTotalUnreadCount());
    }
}
