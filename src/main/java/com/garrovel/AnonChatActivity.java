/*
 * Hosts a chat screen whose action bar shows the chat partner's nick, session name and avatar, all
 * read from the launching intent's extras. onCreate builds that header once into a field, wires
 * its tap areas, then picks one of two action-bar styles from the conversation id extra. Tapping
 * the header opens a profile popup seeded with the chat fragment's follow state at tap time. The
 * messaging connection is opened in onResume and closed in onPause, so it is live only while the
 * screen is in the foreground.
 */
package com.garrovel;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fabric.sdk.android.Fabric;

public class AnonChatActivity extends ActionBarActivity {

    /**
     * Custom header filled in onCreate; getAnonChatActionBar attaches this same view, so it must
     * be filled before that call.
     */
    View actionbarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_chat);
        actionbarView = LayoutInflater.from(this).inflate(R.layout.action_bar_anon_chat, null);
        TextView usernameTextView = (TextView) actionbarView.findViewById(R.id.action_bar_username);
        Bundle extras = getIntent().getExtras();
        final String nick = extras.getString("chat_nick_key");
        String sessionName = extras.getString("session_name_key");
        String profileImage = extras.getString("session_profile_image_key");
        usernameTextView.setText("@" + nick);
        TextView sessionNameTextView = (TextView) actionbarView.findViewById(R.id.action_bar_session_name);
        sessionNameTextView.setText(sessionName);
        CircleImageView profileImageView = (CircleImageView) actionbarView.findViewById(R.id.action_bar_profile_image);
        // Loads the avatar URL, showing the placeholder until it arrives, resized to the square
        // avatar dimension and center-cropped to fill it.
        Picasso.with(this).load(profileImage).placeholder(R.drawable.profile_picture_placeholder).resizeDimen(R.dimen.action_bar_avatar_size, R.dimen.action_bar_avatar_size).centerCrop().noFade().into(profileImageView);

        View.OnClickListener popupListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("profile_popup_username_key", nick);
                // Follow state is read from the chat fragment on each click rather than captured
                // once, so the popup reflects follows changed since the screen opened.
                boolean isFollowing = ((ChatActivityFragment) getSupportFragmentManager().findFragmentById(R.id.chat_fragment)).isFollowing;
                bundle.putBoolean("profile_popup_follow_key", isFollowing);
                ProfilePopupFragment profilePopupFragment = ProfilePopupFragment.newInstance(bundle);
                // The nick doubles as the dialog fragment's tag.
                profilePopupFragment.show(getSupportFragmentManager(), nick);
            }
        };

        LinearLayout popupArea = (LinearLayout) actionbarView.findViewById(R.id.action_bar_popup_area);
        popupArea.setOnClickListener(popupListener);

        LinearLayout backButton = (LinearLayout) actionbarView.findViewById(R.id.action_bar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getLong returns 0 when the key is absent, so a missing id selects the styled bar; only
        // an explicit -1 selects the transparent one.
        if(getIntent().getExtras().getLong("conversation_id_key") == -1){
            getTransparentActionBar();
        }else{
            getAnonChatActionBar();
        }
    }

    public void getAnonChatActionBar(){
        ActionBar mActionBar = getSupportActionBar();
        if(mActionBar != null){
            mActionBar.setDisplayShowTitleEnabled(false);
            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#18B1BB"));
            mActionBar.setBackgroundDrawable(colorDrawable);
            mActionBar.setCustomView(actionbarView);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            // The header's parent is the Toolbar only after setCustomView has attached it, so this
            // must follow that call; zero insets let the header reach both edges.
            Toolbar toolbar = (Toolbar) actionbarView.getParent();
            toolbar.setContentInsetsAbsolute(0, 0);
            // Fades from fully transparent to opaque over the configured duration; fill-after
            // keeps the opaque end state once the animation finishes.
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(getResources().getInteger(R.integer.animation_duration));
            anim.setFillAfter(true);
            actionbarView.startAnimation(anim);
            mActionBar.setElevation(0);
        }
    }

    public void getTransparentActionBar(){
        ActionBar mActionBar = getSupportActionBar();
        if(mActionBar != null){
            mActionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            // This local shadows the field, so the nick and avatar header built in onCreate is not
            // shown in this mode; the up arrow is enabled instead of the custom back button.
            View actionbarView = inflater.inflate(R.layout.action_bar_transparent, null);
            mActionBar.setCustomView(actionbarView);
            mActionBar.setDisplayShowCustomEnabled(true);
            Toolbar toolbar = (Toolbar) actionbarView.getParent();
            toolbar.setContentInsetsAbsolute(0,0);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            mActionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            mActionBar.setElevation(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so each resume opens the connection and each pause
        // closes it.
        PubnubHandler.initializePubnubConnection(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PubnubHandler.deinitializePubnubConnection(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_anon_chat, menu);
        return true;
    }
}
