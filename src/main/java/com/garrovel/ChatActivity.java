package com.garrovel;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * The session owner's chat with one anonymous writer, titled with the writer's colour nick.
 */
public class ChatActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_chat);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String nick = getIntent().getExtras().getString(ChatActivityFragment.nickKey);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(nick);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(WondrColor.getColorOfNick(nick))));
            actionBar.setElevation(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PubnubHandler.initializePubnubConnection(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PubnubHandler.deinitializePubnubConnection(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }
}
