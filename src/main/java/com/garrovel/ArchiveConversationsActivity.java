/*
 * Opens the conversation list for one archived session and titles the action bar with that
 * session's title. The session id arrives as the archive_session_id extra set by
 * ArchiveActivityFragment and is looked up in the database.
 */
package com.garrovel;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class ArchiveConversationsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_archive_conversations);
        // The extra was stored as a long, so the Object returned by get unboxes here.
        long archiveSessionId = (long) getIntent().getExtras().get("archive_session_id");
        ArchiveSession archiveSession = new Select().from(ArchiveSession.class).where("id = ?", archiveSessionId).executeSingle();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(archiveSession.sessionTitle);
        getSupportActionBar().setElevation(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_archive_conversations, menu);
        return true;
    }
}
