/*
 * Checks how PubnubHandler stores incoming chat messages in conversations while MainActivity is
 * resumed. Before each test alice signs in and opens her own session, bob opens his, carol signs
 * in, and alice sends bob a first message. One test sends messages while the activity is paused
 * and expects them stored once on resume, with receipts on the senders' channels. The other marks
 * a conversation closed and expects its later messages dropped, while another conversation still
 * receives.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * PubnubHandler, while an activity is resumed. alice has her own session (carol writes to it
 * as "Red - 1") and writes to bob's session as "Red - 1" herself.
 */
public class RealtimeTest extends AppTestCase {

    String bobKey;
    String carolKey;

    @Before
    public void startSessions() throws Exception {
        String aliceKey = signInApp("alice");
        startSessionAtServer("alice", "Mine", true);
        bobKey = startSessionAtServer("bob", "His", true);
        carolKey = signInAtServer("carol");
        call("POST", API + "s_msg", "username", "alice", "to", "bob", "msg", "hello bob", "user_auth_key", aliceKey);
    }

    /**
     * Counts the stored messages of the conversation whose fromNick is nick, so a conversation
     * with that nick must already be stored.
     */
    static int messages(String nick) {
        return new Select().from(Message.class).where("conversation = ?",
                new Select().from(Conversation.class).where("fromNick = ?", nick).<Conversation>executeSingle().getId())
                .execute().size();
    }

    @Test
    public void messagesSentWhilePausedArriveOnResumeOnce() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForCatchUp();
        main.pause();
        call("POST", API + "s_msg", "username", "carol", "to", "alice", "msg", "hello alice", "user_auth_key", carolKey);
        call("POST", API + "msg", "username", "bob", "to", "Red - 1", "msg", "hi there", "user_auth_key", bobKey);

        main.resume();
        waitForCatchUp();
        // The receipts go out once each message is stored.
        waitFor("receipts", () -> channel("carol").contains("{\"type\":\"receipt\",\"from\":\"alice\",\"body\":\"hello alice\"}")
                && channel("bob").contains("{\"type\":\"receipt\",\"from\":\"Red - 1\",\"body\":\"hi there\"}"));
        Conversation writer = Conversation.findConversationByNick("Red - 1");
        assertEquals("hello alice", writer.lastMessageBody);
        // carol's message lands in alice's session conversation under the colour nick, with one
        // unread.
        assertEquals(1, writer.unreadCount);
        Conversation owner = Conversation.findAnonConversationByNick("bob");
        assertEquals("hi there", owner.lastMessageBody);
        assertFalse(owner.lastMessageFromMe);
        // Two unread across both conversations.
        assertEquals(2, Conversation.getTotalUnreadCount());

        // A later resume does not bring them again.
        main.pause().resume();
        waitForCatchUp();
        call("POST", API + "s_msg", "username", "carol", "to", "alice", "msg", "again", "user_auth_key", carolKey);
        waitFor("carol's next message", () -> messages("Red - 1") >= 2);
        // Exactly two, carol's first and this one, so the message sent while paused was not stored
        // twice; bob's conversation keeps its single message.
        assertEquals(2, messages("Red - 1"));
        assertEquals(1, messages("bob"));
    }

    @Test
    public void closedConversationTakesNoMoreMessages() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForCatchUp();
        call("POST", API + "s_msg", "username", "carol", "to", "alice", "msg", "hello alice", "user_auth_key", carolKey);
        waitFor("carol's message", () -> Conversation.findConversationByNick("Red - 1") != null);
        Conversation conversation = Conversation.findConversationByNick("Red - 1");
        conversation.isClosed = true;
        // Saving with isClosed set updates the existing row, since it already has an id.
        conversation.save();

        call("POST", API + "s_msg", "username", "carol", "to", "alice", "msg", "again", "user_auth_key", carolKey);
        call("POST", API + "msg", "username", "bob", "to", "Red - 1", "msg", "hi there", "user_auth_key", bobKey);
        // Waiting until bob's reply is stored shows that delivery kept running after the close.
        waitFor("bob's message", () -> Conversation.findAnonConversationByNick("bob") != null);
        // Still one message and the first body, so carol's second message was not stored in the
        // closed conversation.
        assertEquals(1, messages("Red - 1"));
        assertEquals("hello alice", new Select().from(Conversation.class).where("fromNick = ?", "Red - 1")
                .<Conversation>executeSingle().lastMessageBody);
    }
}
