/*
 * Shows one archived chat with the partner's nick as the action bar title and a bar color derived
 * from that nick. On Lollipop and later the status bar gets a darker shade of the same color.
 */
package com.garrovel;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class ArchiveChatActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_archive_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            String nick = getIntent().getExtras().getString(ArchiveChatActivityFragment.nickKey);
            actionBar.setTitle(nick);
            // WondrColor.getColorOfNick maps the nick to a color string that Color.parseColor
            // reads.
            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(WondrColor.getColorOfNick(nick)));
            actionBar.setBackgroundDrawable(colorDrawable);
            float[] hsv = new float[3];
            int color = Color.parseColor(WondrColor.getColorOfNick(nick));
            Color.colorToHSV(color, hsv);
            // Scaling the HSV value by 0.8 darkens the color while keeping hue and saturation,
            // e.g. a value of 1.0 becomes 0.8.
            hsv[2] *= 0.8f;
            color = Color.HSVToColor(hsv);
            // setStatusBarColor exists only from Lollipop on, and the system-bar background flag
            // must be set for the color to apply.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Window window = this.getWindow();

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                window.setStatusBarColor(color);
            }
            actionBar.setElevation(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_archive_chat, menu);
        return true;
    }
}
