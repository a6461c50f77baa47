package com.garrovel;

/**
 * Hosts MeActivityFragment.
 */
public class MeActivity extends FragmentHostActivity {

    public MeActivity() {
        super(R.layout.activity_me);
    }
}
