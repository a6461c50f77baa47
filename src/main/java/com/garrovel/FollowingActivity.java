package com.garrovel;

/**
 * Hosts FollowingActivityFragment.
 */
public class FollowingActivity extends FragmentHostActivity {

    public FollowingActivity() {
        super(R.layout.activity_following);
    }
}
