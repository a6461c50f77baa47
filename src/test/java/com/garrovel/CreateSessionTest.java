/*
 * Covers the create-session form on the session tab. Other live sessions' hashtags are offered as
 * title suggestions, a session made with the global switch off stays out of another user's global
 * timeline, a blank title only warns, and a refused request returns the form to its editable
 * state. openSessionTab waits for the launcher's own session check before opening the tab, so the
 * tab is not rebuilt while a test works with it.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CreateSessionTest extends AppTestCase {

    /**
     * Returns the launcher with the create-session form shown. The disappearance of a stored
     * banner image key is the sign that the session check has finished.
     */
    static MainActivity openSessionTab() throws Exception {
        // An image left from an earlier session: the launcher's own session check removes it. The
        // tab opens once the check has answered, which would otherwise rebuild the tab under the test.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // commit writes synchronously, so the key is in place before the launcher starts and reads
        // it.
        prefs.edit().putString(ConversationsFragment.SESSION_BANNER_IMAGE_KEY, "old").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the session check", () -> !prefs.contains(ConversationsFragment.SESSION_BANNER_IMAGE_KEY));
        main.findViewById(R.id.tab_session).performClick();
        assertTrue(shownTab(main) instanceof CreateSessionFragment);
        return main;
    }

    @Test
    public void trendJoinsTheTitleAndAPrivateSessionOpens() throws Exception {
        signInApp("alice");
        // The other user's live session title contains one hashtag, which becomes the only trend
        // row.
        String bobKey = startSessionAtServer("bob", "Sourdough #baking", true);
        final MainActivity main = openSessionTab();

        final ListView trends = (ListView) main.findViewById(R.id.create_session_tt_list);
        waitFor("the trends", () -> rowTexts(trends).size() == 1);
        assertEquals("#baking", rowTexts(trends).get(0));
        EditText title = (EditText) main.findViewById(R.id.session_name);
        // Focusing the title shows the suggestion list.
        title.requestFocus();
        assertEquals(View.VISIBLE, trends.getVisibility());
        // Closing the keyboard with Back ends the editing and hides the suggestions.
        title.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, trends.getVisibility());
        title.setText("Bread ");
        // Two clicks on the same trend add it once. "Bread " becomes "Bread #baking ", with a
        // trailing space and no repeated tag.
        trends.performItemClick(null, 0, 0);
        trends.performItemClick(null, 0, 0);
        assertEquals("Bread #baking ", title.getText().toString());

        ((CompoundButton) main.findViewById(R.id.global_list_setting_switch)).setChecked(false);
        main.findViewById(R.id.create_session_button).performClick();
        waitFor("the running session", () -> shownTab(main) instanceof ConversationsFragment);
        // The shown title is trimmed: the trailing space that the suggestion left is gone.
        assertEquals("Bread #baking", ((TextView) main.findViewById(R.id.session_title)).getText().toString());
        // With the global switch off, the other user's global timeline does not mention the new
        // session's owner.
        assertFalse(call("GET", "http://api.backend.example/get_global_timeline", "username", "bob",
                "user_auth_key", bobKey).toString().contains("alice"));
    }

    @Test
    public void emptyTitleOnlyWarns() throws Exception {
        String key = signInApp("alice");
        MainActivity main = openSessionTab();
        ((EditText) main.findViewById(R.id.session_name)).setText("   ");
        // A title of only spaces counts as empty, so nothing is sent.
        main.findViewById(R.id.create_session_button).performClick();

        assertEquals(app().getString(R.string.session_name_warn), ShadowToast.getTextOfLatestToast());
        // The button stays enabled and the server still reports no live session, so the warning
        // blocks only this attempt.
        assertTrue(main.findViewById(R.id.create_session_button).isEnabled());
        assertTrue(call("GET", "http://api.backend.example/get_session", "username", "alice",
                "user_auth_key", key).toString().contains("\"live\":false"));
    }

    /** The server refuses the session (alice signed in elsewhere since): the form comes back. */
    @Test
    public void refusedSessionGivesTheFormBack() throws Exception {
        String key = signInApp("alice");
        final MainActivity main = openSessionTab();
        // A fresh sign-in at the server with other credentials leaves the app's key out of date,
        // so the create request fails.
        call("GET", "https://api.backend.example/twitter_login", "token", "alice", "secret", "elsewhere");
        ((EditText) main.findViewById(R.id.session_name)).setText("Night talk");
        main.findViewById(R.id.create_session_button).performClick();

        // The button becoming enabled again marks the end of the failed request. The checks after
        // it expect every part of the form back in its idle state.
        waitFor("the form back", () -> main.findViewById(R.id.create_session_button).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.create_session_button).getVisibility());
        assertTrue(main.findViewById(R.id.session_name).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.create_session_progress_bar).getVisibility());
        assertEquals(app().getString(R.string.connection_error_message), ShadowToast.getTextOfLatestToast());
    }
}
