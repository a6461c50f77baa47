package com.garrovel;

/**
 * Hosts ArchiveActivityFragment.
 */
public class ArchiveActivity extends FragmentHostActivity {

    public ArchiveActivity() {
        super(R.layout.activity_archive);
    }
}
