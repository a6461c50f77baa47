/*
 * Opens an anonymous chat with bob and checks his profile popup, opened from the session header's
 * avatar or from the action bar, including follow and unfollow. Setup signs alice in on the device
 * and bob and carol at the server, and makes carol and bob follow each other so bob's counts are
 * known. popup waits for the dialog fragment tagged with bob's nick, then for his name to load, so
 * callers can read its fields right away. A follow change in the popup shows at once in the popup
 * and in the chat's own button, and reaches the server later.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The profile popup of a chat's session owner: profile, follow / unfollow. */
public class ProfilePopupTest extends AppTestCase {

    /**
     * alice's key, kept so each test can query her following list at its end.
     */
    String aliceKey;

    @Before
    public void signIn() throws Exception {
        aliceKey = signInApp("alice");
        String bobKey = signInAtServer("bob");
        String carolKey = signInAtServer("carol");
        // bob has one follower (carol) and follows one user (carol).
        follow(carolKey, "carol", "bob");
        follow(bobKey, "bob", "carol");
    }

    static AnonChatActivity openChat(long conversationId) {
        Intent intent = new Intent(app(), AnonChatActivity.class).putExtra("chat_nick_key", "bob")
                .putExtra("session_name_key", "Ask me").putExtra("conversation_id_key", conversationId)
                .putExtra("session_profile_image_key", "http://api.backend.example/images/bob.png");
        return Robolectric.buildActivity(AnonChatActivity.class, intent).setup().get();
    }

    static Dialog popup(final AnonChatActivity activity) throws Exception {
        // The popup is a DialogFragment tagged with the nick and appears later, so the tag is
        // polled before the dialog is read.
        waitFor("profile popup", () -> activity.getSupportFragmentManager().findFragmentByTag("bob") != null);
        final Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bob")).getDialog();
        // The name reads Bob Brook only once the profile has been fetched, which tells the callers
        // the fetch has answered.
        waitFor("profile", () -> text(dialog, R.id.profile_popup_name).equals("Bob Brook"));
        return dialog;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void headerAvatarShowsTheProfileAndUnfollows() throws Exception {
        // With alice following too, bob has two followers and the popup offers Unfollow.
        follow(aliceKey, "alice", "bob");
        AnonChatActivity activity = openChat(-1);
        final View chat = activity.findViewById(R.id.chat_fragment);
        waitFor("follow button", () -> chat.findViewById(R.id.chat_follow_button).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.session_header_profile_image).performClick();

        Dialog dialog = popup(activity);
        assertEquals("@bob", text(dialog, R.id.profile_popup_username));
        assertEquals("Cyclist and amateur baker.", text(dialog, R.id.profile_popup_description));
        assertEquals("Ghent", text(dialog, R.id.profile_popup_location));
        assertEquals("2 followers", text(dialog, R.id.profile_popup_followers));
        assertEquals("1 following", text(dialog, R.id.profile_popup_following));
        assertEquals("Unfollow", text(dialog, R.id.profile_popup_follow_button_text));

        dialog.findViewById(R.id.profile_popup_follow_button).performClick();
        assertEquals("Follow", text(dialog, R.id.profile_popup_follow_button_text));
        // Unfollowing drops the count from 2 followers to 1, and the wording turns singular.
        assertEquals("1 follower", text(dialog, R.id.profile_popup_followers));
        assertEquals("Follow", text(chat, R.id.chat_follow_text));
        // The popup and the chat are asserted right away, but the server's following list is
        // polled, since it changes later.
        waitFor("unfollowed", () -> following("alice", aliceKey).equals("[]"));
    }

    /** The action bar's popup starts from the chat's own follow state: bob is not followed. */
    @Test
    public void actionBarOpensThePopupToFollow() throws Exception {
        Conversation conversation = new Conversation();
        conversation.fromNick = "bob";
        conversation.save();
        // A saved conversation gives a real row id to open the chat with.
        AnonChatActivity activity = openChat(conversation.getId());
        final View chat = activity.findViewById(R.id.chat_fragment);
        waitFor("follow button", () -> chat.findViewById(R.id.chat_follow_button).getVisibility() == View.VISIBLE);
        assertEquals("Follow", text(chat, R.id.chat_follow_text));
        activity.actionbarView.findViewById(R.id.action_bar_popup_area).performClick();

        Dialog dialog = popup(activity);
        assertEquals("Follow", text(dialog, R.id.profile_popup_follow_button_text));
        dialog.findViewById(R.id.profile_popup_follow_button).performClick();
        assertEquals("Unfollow", text(dialog, R.id.profile_popup_follow_button_text));
        assertEquals("Unfollow", text(chat, R.id.chat_follow_text));
        waitFor("followed", () -> following("alice", aliceKey).equals("[bob]"));
    }
}
