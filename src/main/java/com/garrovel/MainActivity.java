package com.garrovel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import io.fabric.sdk.android.Fabric;
import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Launcher. A signed-out user is sent to SigninActivity. Otherwise three tabs: Home, Global and
 * Session, which shows ConversationsFragment while the user has a live session and
 * CreateSessionFragment when not.
 */
public class MainActivity extends ActionBarActivity implements HomeFragment.HomeInterface,
        GlobalFragment.GlobalInterface, ConversationsFragment.ConversationsInterface,
        CreateSessionFragment.CreateSessionInterface {

    static final String TAG = "MainActivity";
    static final int TAB_HOME = 0;
    static final int TAB_GLOBAL = 1;
    static final int TAB_SESSION = 2;

    View[] mTabs;
    TextView mHomeBadge;
    TextView mSessionBadge;
    int mCurrentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getString(PubnubHandler.USERNAME_KEY, null) == null) {
            startActivity(new Intent(this, SigninActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        WondrColor.initColors();

        mTabs = new View[]{findViewById(R.id.tab_home), findViewById(R.id.tab_global), findViewById(R.id.tab_session)};
        for (int i = 0; i < mTabs.length; i++) {
            final int tab = i;
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tab);
                }
            });
        }
        mHomeBadge = (TextView) findViewById(R.id.tab_home_badge);
        mSessionBadge = (TextView) findViewById(R.id.tab_session_badge);

        selectTab(TAB_HOME);
        checkSessionStatus();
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

    void selectTab(int tab) {
        Fragment fragment;
        switch (tab) {
            case TAB_HOME:
                fragment = new HomeFragment();
                break;
            case TAB_GLOBAL:
                fragment = new GlobalFragment();
                break;
            default:
                boolean hasSession = PreferenceManager.getDefaultSharedPreferences(this)
                        .contains(ConversationsFragment.SESSION_NAME_KEY);
                fragment = hasSession ? new ConversationsFragment() : new CreateSessionFragment();
                break;
        }
        for (int i = 0; i < mTabs.length; i++) {
            mTabs[i].setSelected(i == tab);
        }
        mCurrentTab = tab;
        // Answers from the server may arrive after the state is saved; the tab is rebuilt then.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Asks the server for the user's live session, stores its title and images where
     * ConversationsFragment reads them (or removes them when there is none), and shows the
     * matching fragment if the session tab is open.
     */
    void checkSessionStatus() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String url = Uri.parse("https://backend.example/get_session").buildUpon()
                .appendQueryParameter("username", prefs.getString(PubnubHandler.USERNAME_KEY, null))
                .appendQueryParameter("user_auth_key", prefs.getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, ""))
                .build().toString();
        new AsyncHttpClient().get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (!response.getString("status").equals("OK")) {
                        return;
                    }
                    if (response.getBoolean("live")) {
                        String profileImage = response.getString("profile_image").replace("_normal.", ".");
                        String bannerImage = response.getString("banner_image");
                        if (bannerImage.equals("None")) {
                            bannerImage = profileImage;
                        }
                        prefs.edit()
                                .putString(ConversationsFragment.SESSION_NAME_KEY, response.getString("title"))
                                .putString(ConversationsFragment.SESSION_PROFILE_IMAGE_KEY, profileImage)
                                .putString(ConversationsFragment.SESSION_BANNER_IMAGE_KEY, bannerImage)
                                .apply();
                    } else {
                        prefs.edit()
                                .remove(ConversationsFragment.SESSION_NAME_KEY)
                                .remove(ConversationsFragment.SESSION_PROFILE_IMAGE_KEY)
                                .remove(ConversationsFragment.SESSION_BANNER_IMAGE_KEY)
                                .apply();
                    }
                    if (mCurrentTab == TAB_SESSION && !isFinishing()) {
                        selectTab(TAB_SESSION);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e);
                }
            }
        });
    }

    void setBadge(TextView badge, int count) {
        if (count > 0) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the total unread count of open conversations on the launcher icon, and keeps it where
     * the push listener counts on from.
     */
    public static void updateShortcutBadge(Context context) {
        int count = Conversation.getTotalUnreadCount();
        ShortcutBadger.with(context.getApplicationContext()).count(count);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("shortcut_badge_count", count).apply();
    }

    @Override
    public void homeInterfaceGotoGlobalTab() {
        selectTab(TAB_GLOBAL);
    }

    @Override
    public void homeInterfaceGotoSessionTab() {
        selectTab(TAB_SESSION);
    }

    @Override
    public void homeInterfaceUpdateTabView(int count) {
        setBadge(mHomeBadge, count);
    }

    @Override
    public void globalInterfaceGotoSessionTab() {
        selectTab(TAB_SESSION);
    }

    @Override
    public void conversationsInterfaceUpdateTabView(int num) {
        setBadge(mSessionBadge, num);
    }

    @Override
    public void conversationsInterfaceCheckSessionStatus() {
        checkSessionStatus();
    }

    @Override
    public void createSessionInterfaceCheckSessionStatus() {
        checkSessionStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_people:
                startActivity(new Intent(this, PeopleActivity.class));
                return true;
            case R.id.action_archive:
                startActivity(new Intent(this, ArchiveActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
