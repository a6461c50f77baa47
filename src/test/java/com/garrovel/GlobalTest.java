/*
 * Checks the global tab, which lists live sessions whose owners started them with the last flag
 * true. A row click starts the anonymous chat screen with conversation id -1 when no chat with
 * that owner is stored, and with the stored id otherwise. The context menu reports an owner, and
 * the new-session button switches to the create-session form.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class GlobalTest extends AppTestCase {

    /**
     * Clicks the global tab and waits for the expected row count, because the sessions arrive
     * after the tab shows.
     */
    static GlobalFragment openGlobal(MainActivity main, final int rows) throws Exception {
        main.findViewById(R.id.tab_global).performClick();
        final GlobalFragment global = (GlobalFragment) shownTab(main);
        waitFor(rows + " global rows", () -> rowTexts(global.getListView()).size() == rows);
        return global;
    }

    @Test
    public void listsGlobalSessionsAndOpensOrStartsChats() throws Exception {
        signInApp("alice");
        startSessionAtServer("bob", "Bread", true);
        startSessionAtServer("carol", "Birds", true);
        // This session is started with the flag false and is not listed, so two rows are expected.
        startSessionAtServer("dave", "Maps", false);
        // The stored anonymous chat makes carol's row reopen it instead of starting a new chat.
        Conversation withCarol = storeConversation("carol", false, 0, "tweet");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openGlobal(main, 2).getListView();
        List<String> rows = rowTexts(list);
        // carol's row comes before bob's, although bob's session was started first.
        assertTrue(rows.toString(), rows.get(0).contains("@carol") && rows.get(0).contains("Birds"));
        assertTrue(rows.toString(), rows.get(1).contains("@bob") && rows.get(1).contains("Bread"));

        list.performItemClick(null, 1, 1);
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(AnonChatActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("bob", start.getStringExtra("chat_nick_key"));
        assertEquals("Bread", start.getStringExtra("session_name_key"));
        // -1 marks a chat not yet stored. The session name travels with the intent for the new
        // chat.
        assertEquals(-1, start.getLongExtra("conversation_id_key", 0));

        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("carol", open.getStringExtra("chat_nick_key"));
        assertEquals(withCarol.getId().longValue(), open.getLongExtra("conversation_id_key", 0));
    }

    @Test
    public void reportAndNewSessionButton() throws Exception {
        signInApp("alice");
        startSessionAtServer("bob", "Bread", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GlobalFragment global = openGlobal(main, 1);

        // Reporting row 0 names that row's owner in the toast.
        global.onContextItemSelected(contextItem(R.id.menu_item_report, 0));
        assertEquals("bob reported.", ShadowToast.getTextOfLatestToast());

        // The button switches the launcher's tab to the create-session form.
        main.findViewById(R.id.new_session).performClick();
        assertTrue(shownTab(main) instanceof CreateSessionFragment);
    }
}
