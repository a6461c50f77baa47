/*
 * Exercises the people screen opened from the launcher's menu: suggestions listed in sections, and
 * following, inviting, dismissing and searching from those rows. Other users are signed in at the
 * server first so there is someone to suggest. Each step waits until the row count changes,
 * because the list is refreshed in the background. rows turns the list into one line per row so a
 * whole list can be compared at once.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PeopleTest extends AppTestCase {

    static PeopleActivity openPeople() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_people);
        return next(main, PeopleActivity.class);
    }

    static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (String row : rowTexts(list)) {
            rows.append(row).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void suggestionsFollowInviteAndDismiss() throws Exception {
        final String key = signInApp("alice");
        signInAtServer("bob");
        signInAtServer("carol");
        PeopleActivity people = openPeople();
        final ListView list = (ListView) people.findViewById(android.R.id.list);
        // Six rows: two section headers, two app users and two followed contacts.
        waitFor("suggestions", () -> list.getCount() == 6);
        assertEquals("People on Garrovel\nBob Brook|@bob|0 followers\nCarol Crane|@carol|0 followers\n"
                + "People you follow on Twitter\nErin Elm|@erin\nFrank Fern|@frank\n", rows(list));

        // Follow bob: the server records it, and the suggestions come back without him.
        row(list, 1).findViewById(R.id.people_action_button).performClick();
        // Row 1 is bob; once he is followed, the refreshed list has five rows.
        waitFor("bob followed", () -> list.getCount() == 5);
        assertEquals("[bob]", following("alice", key));

        // Invite erin, after confirming.
        list.performItemClick(row(list, 3), 3, 3);
        confirm("Invite this user to Garrovel?");
        waitFor("erin invited", () -> list.getCount() == 4);

        // Dismiss carol: no app user is left to suggest.
        row(list, 1).findViewById(R.id.people_dismiss_button).performClick();
        // With carol gone the app-user section is empty, so its header goes too and only two rows
        // remain.
        waitFor("carol dismissed", () -> list.getCount() == 2);
        assertEquals("People you follow on Twitter\nFrank Fern|@frank\n", rows(list));
    }

    @Test
    public void searchShowsResultsOrNoResultText() throws Exception {
        signInApp("alice");
        signInAtServer("carol");
        PeopleActivity people = openPeople();
        final ListView list = (ListView) people.findViewById(android.R.id.list);
        waitFor("suggestions", () -> list.getCount() > 0);

        EditText searchBox = (EditText) people.findViewById(R.id.search_people);
        searchBox.setText("car");
        searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Two rows: the results header and carol.
        waitFor("search results", () -> list.getCount() == 2);
        assertEquals("Results for car\nCarol Crane|@carol|0 followers\n", rows(list));

        searchBox.setText("zed");
        searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final View info = people.findViewById(R.id.people_info_layout);
        // A search with no match empties the list and shows the info layout instead, so the test
        // waits on that layout's visibility.
        waitFor("no result", () -> info.getVisibility() == View.VISIBLE);
        assertEquals("No results for zed", ((TextView) info.findViewById(R.id.people_info_text)).getText().toString());
        assertEquals(0, list.getCount());
    }
}
