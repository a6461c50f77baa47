/*
 * Robolectric tests of the block list screen against the test server. Each test starts alice's
 * session at the server and has other users write to it, so the server gives them anonymous nicks.
 * It then blocks those nicks by direct calls, opens the list from the Me screen and unblocks rows.
 * The list is fetched from the server, so every check on its rows waits for them.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.ListView;

import org.junit.Test;

public class BlockListTest extends AppTestCase {

    @Test
    public void listsTheServersBlocksAndUnblocks() throws Exception {
        String key = signInApp("alice");
        startSessionAtServer("alice", "Night talk", false);
        // The first writer becomes Red - 1 and the second Orange - 2, the nicks blocked below.
        for (String writer : new String[]{"bob", "carol"}) {
            call("POST", API + "s_msg", "username", writer, "to", "alice", "msg", "hi",
                    "user_auth_key", signInAtServer(writer));
        }
        call("GET", "http://backend.example/block", "username", "alice", "nick", "Red - 1", "user_auth_key", key);
        call("GET", "http://backend.example/block", "username", "alice", "nick", "Orange - 2", "user_auth_key", key);

        MeActivity me = openMe();
        me.findViewById(R.id.me_block_list_button).performClick();
        BlockListActivity blockList = next(me, BlockListActivity.class);
        final ListView list = (ListView) blockList.findViewById(android.R.id.list);
        // The rows come from the server, so the count is polled rather than read at once; they
        // appear in the order the nicks were blocked.
        waitFor("the block list", () -> list.getCount() == 2);
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).startsWith("Red - 1|Night talk|"));
        assertTrue(texts(row(list, 1)), texts(row(list, 1)).startsWith("Orange - 2|Night talk|"));

        row(list, 0).findViewById(R.id.block_list_unblock).performClick();
        // The list, fetched again from the server, no longer holds the row.
        waitFor("the unblocked row to go", () -> list.getCount() == 1);
        assertTrue(texts(row(list, 0)).startsWith("Orange - 2|"));
    }

    /** Two unblocks in a row each fetch the list again; the list then shows each remaining block once. */
    @Test
    public void quickUnblocksListEachBlockOnce() throws Exception {
        String key = signInApp("alice");
        startSessionAtServer("alice", "Night talk", false);
        for (String writer : new String[]{"bob", "carol", "dave"}) {
            call("POST", API + "s_msg", "username", writer, "to", "alice", "msg", "hi",
                    "user_auth_key", signInAtServer(writer));
        }
        for (String nick : new String[]{"Red - 1", "Orange - 2", "Green - 3"}) {
            call("GET", "http://backend.example/block", "username", "alice", "nick", nick, "user_auth_key", key);
        }
        MeActivity me = openMe();
        me.findViewById(R.id.me_block_list_button).performClick();
        final ListView list = (ListView) next(me, BlockListActivity.class).findViewById(android.R.id.list);
        waitFor("the block list", () -> list.getCount() == 3);

        row(list, 0).findViewById(R.id.block_list_unblock).performClick();
        row(list, 1).findViewById(R.id.block_list_unblock).performClick();
        // Both unblocks are answered before the app handles either answer.
        long end = System.currentTimeMillis() + 20000;
        // Poll the server's own block list until it names at most one anon_nick: splitting on that
        // word gives entries plus one pieces, so three blocks give 4 and one gives 2. The wait
        // gives up after 20 seconds either way.
        while (call("GET", API + "block_list", "username", "alice", "user_auth_key", key).toString()
                .split("anon_nick").length > 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Leave time for both refetches to reach the app before the list is checked.
        Thread.sleep(500);
        waitFor("the unblocked rows to go", () -> list.getCount() == 1);
        Thread.sleep(500);
        // Run whatever is still queued on the main thread, then check the adapter itself still has
        // a single row, so the later answer did not add Green - 3 a second time.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(row(list, 0)).startsWith("Green - 3|"));
    }
}
