package com.garrovel;

/**
 * Hosts BlockListActivityFragment.
 */
public class BlockListActivity extends FragmentHostActivity {

    public BlockListActivity() {
        super(R.layout.activity_block_list);
    }
}
