package com.garrovel;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Screen whose layout holds one fragment, with an up button in the action bar. The fragment
 * handles the up button itself.
 */
public abstract class FragmentHostActivity extends ActionBarActivity {
    private final int mLayoutId;

    protected FragmentHostActivity(int layoutId) {
        mLayoutId = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(mLayoutId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
