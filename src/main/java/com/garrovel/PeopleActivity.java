package com.garrovel;

import android.view.Menu;

/**
 * Hosts PeopleActivityFragment, whose Me item opens MeActivity.
 */
public class PeopleActivity extends FragmentHostActivity {

    public PeopleActivity() {
        super(R.layout.activity_people);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_people, menu);
        return true;
    }
}
