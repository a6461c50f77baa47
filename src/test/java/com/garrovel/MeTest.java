/*
 * Checks the profile screen reached from the people screen: the profile fields and counts, which
 * button opens which screen, and sign-out. Sign-out must archive each stored chat, with its
 * messages, under its own session title, empty the live tables, clear the stored username and drop
 * the device's push registration. archived renders an archive session as one line of text for
 * these checks.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MeTest extends AppTestCase {

    @Test
    public void showsOwnProfileAndOpensItsScreens() throws Exception {
        String key = signInApp("alice");
        // bob follows alice, so the profile shows 1 follower and 0 following.
        follow(signInAtServer("bob"), "bob", "alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_people);
        PeopleActivity people = next(main, PeopleActivity.class);
        shadowOf(people).clickMenuItem(R.id.action_me);
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<MeActivity> controller = Robolectric.buildActivity(MeActivity.class,
                started(people, MeActivity.class)).setup();
        MeActivity me = controller.get();
        final TextView following = (TextView) me.findViewById(R.id.following_button_text);
        waitFor("profile", () -> following.getText().toString().equals("0 following"));
        // texts joins every text in the profile layout, in order, with |.
        assertEquals("Alice Archer|@alice|Night owl, tea drinker.|Lisbon|0 following|1 follower|"
                + "Blocked users|Settings|Help and FAQ|Sign out", texts(me.findViewById(R.id.me_fragment)));

        // Nobody followed: no following list to open. Once there is one, it opens on the next visit.
        me.findViewById(R.id.me_following_button).performClick();
        assertNull(shadowOf(me).getNextStartedActivity());
        follow(key, "alice", "bob");
        // Pausing and resuming makes the screen fetch the counts again, which picks up the new
        // follow.
        controller.pause().resume();
        waitFor("new following count", () -> following.getText().toString().equals("1 following"));
        me.findViewById(R.id.me_following_button).performClick();
        started(me, FollowingActivity.class);

        me.findViewById(R.id.me_block_list_button).performClick();
        started(me, BlockListActivity.class);
        me.findViewById(R.id.me_settings_button).performClick();
        started(me, SettingsActivity.class);
        me.findViewById(R.id.me_followers_button).performClick();
        // The followers button starts no screen and only shows this toast.
        assertEquals("The list of your followers is not available yet.", ShadowToast.getTextOfLatestToast());
        me.findViewById(R.id.me_help_faq_button).performClick();
        Intent help = shadowOf(me).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://site.example/faq.html", help.getDataString());
    }

    /**
     * Builds "owner / title:" and then, for each archived conversation, its nick followed by each
     * message body in quotes; for example: bob / Bob live: bob "hello".
     */
    static String archived(ArchiveSession session) {
        StringBuilder archived = new StringBuilder(session.owner + " / " + session.sessionTitle + ":");
        for (ArchiveConversation conversation : ArchiveConversation.getAllConversationsInSession(session)) {
            archived.append(' ').append(conversation.fromNick);
            for (ArchiveMessage message : ArchiveMessage.getAllMessagesInArchiveConversation(conversation.getId())) {
                archived.append(" \"").append(message.body).append('"');
            }
        }
        return archived.toString();
    }

    @Test
    public void signOutArchivesClearsAndUnregisters() throws Exception {
        signInApp("alice");
        final String token = registerDevice();
        startSessionAtServer("alice", "Night talk", false);
        Conversation bob = conversation("bob", false, "hello", 1);
        // The anonymous chat carries a session name of its own, which its archive session takes as
        // title.
        bob.sessionName = "Bob live";
        bob.save();
        conversation("Red - 1", true, "hi", 2);

        MeActivity me = openMe();
        // The session title must be in preferences before sign-out. The archive of the chat with
        // the user's own session then carries that title.
        waitFor("the session's title", () -> "Night talk".equals(
                PreferenceManager.getDefaultSharedPreferences(app()).getString("session_name_key", null)));
        me.findViewById(R.id.signout_button).performClick();
        confirm("Sign out of Garrovel?");

        started(me, SigninActivity.class);
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString(PubnubHandler.USERNAME_KEY, null));
        assertEquals(0, new Select().from(Conversation.class).execute().size());
        assertEquals(0, new Select().from(Message.class).execute().size());
        // Ordered by Id, the anonymous chat's archive comes first and the own session's archive
        // second.
        List<ArchiveSession> sessions = new Select().from(ArchiveSession.class).where("localUser = ?", "alice")
                .orderBy("Id").execute();
        assertEquals(2, sessions.size());
        assertEquals("bob / Bob live: bob \"hello\"", archived(sessions.get(0)));
        assertEquals("alice / Night talk: Red - 1 \"hi\"", archived(sessions.get(1)));
        // Unregistration finishes after the sign-in screen starts, so the test waits until the
        // token's push channels no longer list the username.
        waitFor("device unregistered", () -> !pushChannels(token).contains("\"alice\""));
    }
}
