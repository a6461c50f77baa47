/*
 * Follows two users at the server, then checks the profile screen's following count, the following
 * list with name and username per row, unfollowing from a row's button, and the profile popup that
 * a row tap opens, which offers to follow again.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FollowingTest extends AppTestCase {

    @Test
    public void listsFollowedUsersUnfollowsAndOpensTheirProfile() throws Exception {
        final String key = signInApp("alice");
        // Each user is signed in at the server before the follow is made.
        for (String whom : new String[]{"bob", "carol"}) {
            signInAtServer(whom);
            follow(key, "alice", whom);
        }
        MeActivity me = openMe();
        final TextView count = (TextView) me.findViewById(R.id.following_button_text);
        // The count is fetched after the screen opens, hence the wait for "2 following".
        waitFor("the following count", () -> count.getText().toString().equals("2 following"));
        me.findViewById(R.id.me_following_button).performClick();
        FollowingActivity following = next(me, FollowingActivity.class);
        final ListView list = (ListView) following.findViewById(android.R.id.list);
        waitFor("the following list", () -> list.getCount() == 2);
        // texts joins a row's view texts with |, giving the display name and then the @ username.
        assertEquals("Bob Brook|@bob", texts(row(list, 0)));
        assertEquals("Carol Crane|@carol", texts(row(list, 1)));

        // The row's button undoes the follow. The server's following list then holds only the
        // other user.
        row(list, 0).findViewById(R.id.following_follow_button).performClick();
        waitFor("bob unfollowed", () -> following("alice", key).equals("[carol]"));

        // A tap on the row opens bob's profile, offering to follow him again.
        list.performItemClick(row(list, 0), 0, 0);
        // The popup appears asynchronously, and its fields fill in later still. Follow is offered
        // because the follow was just undone.
        waitFor("the profile popup", () -> ShadowDialog.getLatestDialog() != null);
        final Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        waitFor("bob's profile", () -> texts(popup.findViewById(R.id.profile_popup_name)).equals("Bob Brook"));
        assertEquals("@bob", texts(popup.findViewById(R.id.profile_popup_username)));
        assertEquals("Follow", texts(popup.findViewById(R.id.profile_popup_follow_button_text)));
    }
}
