/*
 * Shows the signed-in user's own profile screen and runs sign-out. The username is read from
 * default shared preferences in onCreate, shown at once by onCreateView, and used by fetchUserInfo
 * on every onResume to load the name, description, location, counts and picture into the views
 * found in onCreateView. mFollowingCount, filled by that fetch, controls whether the following
 * button does anything. doSignout is reached only through the confirmation dialog; it removes
 * local conversations, the push registration, stored keys and the Twitter session, then restarts
 * at the sign-in screen.
 */
package com.garrovel;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.Twitter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MeActivityFragment extends Fragment {

    String mUsername;
    TextView mName;
    TextView mDescription;
    TextView mLocation;
    ImageView mLocationPin;
    TextView mFollowers;
    TextView mFollowing;
    CircleImageView mProfileImage;

    /**
     * Following count from the last successful fetch. It stays 0 until a fetch succeeds, so the
     * following button does nothing before then.
     */
    int mFollowingCount;

    public final static String TAG = "MeFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the Up (home) item.
        setHasOptionsMenu(true);
        // Read here, before onCreateView labels the view and before any fetch or sign-out uses it;
        // null if no username is stored.
        mUsername = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PubnubHandler.USERNAME_KEY,
                null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so counts and details refresh when the user
        // comes back from screens such as the following list or settings.
        fetchUserInfo();
    }

    /**
     * Requests the user's record by username and fills the views on success. The views must
     * already exist, which holds because onResume follows onCreateView. Failure responses are not
     * handled, so the views keep their previous state. A missing or mistyped JSON field is caught
     * and logged, and every field after it in the block stays unset.
     */
    void fetchUserInfo() {
        String Url = "http://api.example/get_user_info";

        // appendQueryParameter percent-encodes the username, so characters such as spaces or
        // ampersands cannot break the query.
        String encodedUrl = Uri.parse(Url).buildUpon()
                .appendQueryParameter("username", mUsername)
                .build()
                .toString();

        AsyncHttpClient followersClient = new AsyncHttpClient();

        followersClient.get(encodedUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);

                try {
                    mName.setText(json.getString("name"));
                    mName.setVisibility(View.VISIBLE);

                    mDescription.setText(json.getString("description"));
                    // Description and location become visible only when the server sent non-empty
                    // text; otherwise they keep the visibility set in the layout. The pin icon
                    // appears together with the location text.
                    if (!mDescription.getText().equals("")) {
                        mDescription.setVisibility(View.VISIBLE);
                    }

                    mLocation.setText(json.getString("location"));
                    if (!mLocation.getText().equals("")) {
                        mLocation.setVisibility(View.VISIBLE);
                        mLocationPin.setVisibility(View.VISIBLE);
                    }

                    // Stored so the following button can tell whether there is a list to open.
                    // Following uses a fixed label, while followers picks a plural form by count,
                    // e.g. 1 gives the singular form and 5 the plural.
                    mFollowingCount = json.getInt("following_count");
                    mFollowing.setText(String.valueOf(json.getInt("following_count")) + " " +
                            getResources().getString(R.string.following));
                    mFollowers.setText(String.valueOf(json.getInt("followers_count")) + " " +
                            getResources().getQuantityString(R.plurals.followers, json.getInt("followers_count")));
                    // Drops "_normal" from the picture address, e.g. "abc_normal.png" becomes
                    // "abc.png". Picasso then scales the image to the dimension resource and crops
                    // it to fill, showing the placeholder until it loads.
                    Picasso.with(getActivity())
                            .load(json.getString("profile_image_url").replace("_normal.", "."))
                            .placeholder(R.drawable.profile_picture_placeholder)
                            .resizeDimen(R.dimen.me_profile_image_size, R.dimen.me_profile_image_size)
                            .centerCrop()
                            .noFade()
                            .into(mProfileImage);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false keeps the inflater from attaching the view; the fragment manager adds the
        // returned root itself.
        View rootView = inflater.inflate(R.layout.fragment_me, container, false);

        mName = (TextView) rootView.findViewById(R.id.me_name);
        TextView username = (TextView) rootView.findViewById(R.id.me_twitter_name);
        // The handle comes from preferences and shows immediately, before the network fetch fills
        // the other fields.
        username.setText("@" + mUsername);
        mDescription = (TextView) rootView.findViewById(R.id.me_twitter_description);
        mLocation = (TextView) rootView.findViewById(R.id.me_twitter_location);
        mLocationPin = (ImageView) rootView.findViewById(R.id.me_location_pin);
        mFollowers = (TextView) rootView.findViewById(R.id.followers_button_text);
        mFollowing = (TextView) rootView.findViewById(R.id.following_button_text);
        mProfileImage = (CircleImageView) rootView.findViewById(R.id.me_profile_image);
        LinearLayout signoutButton = (LinearLayout) rootView.findViewById(R.id.signout_button);
        // Sign-out runs only after the user confirms. The negative button has no listener and just
        // dismisses the dialog.
        signoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getText(R.string.sign_out))
                        .setMessage(getText(R.string.sign_out_confirmation))
                        .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doSignout();
                            }
                        })
                        .setNegativeButton(getText(R.string.no), null)
                        .show();
            }
        });

        LinearLayout blockListButton = (LinearLayout) rootView.findViewById(R.id.me_block_list_button);
        blockListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent blockListIntent = new Intent(getActivity(), BlockListActivity.class);
                startActivity(blockListIntent);
            }
        });

        LinearLayout settingsButton = (LinearLayout) rootView.findViewById(R.id.me_settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(settingsIntent);
            }
        });

        LinearLayout followingButton = (LinearLayout) rootView.findViewById(R.id.me_following_button);
        followingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the following list only when the last fetch reported at least one followed
                // user. With 0, or before any fetch has succeeded, the tap is ignored.
                if (mFollowingCount > 0) {
                    Intent followingIntent = new Intent(getActivity(), FollowingActivity.class);
                    startActivity(followingIntent);
                }
            }
        });

        LinearLayout followersButton = (LinearLayout) rootView.findViewById(R.id.me_followers_button);
        followersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping followers only shows a message; no list opens.
                Toast.makeText(getActivity(), getResources().getString(R.string.followers_button_message),
                        Toast.LENGTH_LONG).show();
            }
        });

        LinearLayout helpFAQButton = (LinearLayout) rootView.findViewById(R.id.me_help_faq_button);
        helpFAQButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://site.example/faq.html";
                // ACTION_VIEW with a web address lets the system pick a browser for the help page.
                Intent helpFAQIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(helpFAQIntent);
            }
        });

        ViewGroup followArea = (ViewGroup) rootView.findViewById(R.id.me_follow_area);
        // getLayoutTransition returns null unless the container animates layout changes, so both
        // containers need that set in the layout. Enabling CHANGING with no start delay makes
        // siblings move at once when the fetch reveals hidden rows and the area changes size.
        LayoutTransition layoutTransition = followArea.getLayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        layoutTransition.setStartDelay(LayoutTransition.CHANGING, 0);
        ViewGroup buttonArea = (ViewGroup) rootView.findViewById(R.id.me_bottom_area);
        layoutTransition = buttonArea.getLayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        layoutTransition.setStartDelay(LayoutTransition.CHANGING, 0);

        return rootView;
    }

    /**
     * Removes everything tied to the account, in a set order. Conversations are archived before
     * their rows are deleted. Messages are deleted before their conversation, so none point at a
     * removed row. The username is removed from preferences only after the device token is
     * unregistered. Ends by restarting at sign-in.
     */
    void doSignout() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        NotificationManager notificationManager =
                (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification the app has posted, so none can open a chat after the account
        // is gone.
        notificationManager.cancelAll();

        // Asks the server to end the session, sending the stored auth key or an empty string if
        // none is stored. The handler overrides nothing, so the response is ignored and sign-out
        // continues without waiting.
        String Url = "https://api.example/finish_session";

        String encodedUrl = Uri.parse(Url).buildUpon()
                .appendQueryParameter("username", mUsername)
                .appendQueryParameter("user_auth_key",
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, ""))
                .build()
                .toString();

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(encodedUrl, new JsonHttpResponseHandler() {});

        List<Conversation> anonConversations = Conversation.getAllConversationsAnon();
        // Each anonymous conversation gets a close message. It is archived as its own one-item
        // list under its own nick, name and picture, then its messages are deleted, then the
        // conversation itself.
        for (Conversation conversation : anonConversations) {
            PubnubHandler.sendCloseMessage(conversation);
            List<Conversation> conversations = new ArrayList<>();
            conversations.add(conversation);
            ArchiveHandler.archiveSession(getActivity(), conversation.fromNick,
                    conversation.sessionName, conversation.sessionProfileImage, conversations);
            new Delete().from(Message.class).where("conversation = ?", conversation.getId()).execute();
            conversation.delete();
        }

        List<Conversation> sessionConversations = Conversation.getAllConversationsInSession();
        // Session conversations are archived together as one entry under the local username, with
        // the stored session title and picture. An empty list skips the archive.
        if (sessionConversations.size() > 0) {
            String sessionTitle = sharedPref.getString("session_name_key", "");
            String sessionProfileImage = sharedPref.getString("session_profile_image_key", "");
            ArchiveHandler.archiveSession(getActivity(), mUsername, sessionTitle, sessionProfileImage, sessionConversations);
            for (Conversation conversation : sessionConversations) {
                new Delete().from(Message.class).where("conversation = ?", conversation.getId()).execute();
                conversation.delete();
            }
        }

        // Unregister our device token before clearing the session
        PubnubHandler.unregisterDeviceToken(getActivity());

        // Removes the username and the stored session name, picture and banner, so the next
        // sign-in starts without them.
        sharedPref.edit().remove(PubnubHandler.USERNAME_KEY).apply();
        sharedPref.edit().remove("session_name_key").apply();
        sharedPref.edit().remove("session_profile_image_key").apply();
        sharedPref.edit().remove("session_banner_image_key").apply();

        // Clears the active Twitter session before logging out of the SDK.
        Twitter.getSessionManager().clearActiveSession();
        Twitter.getInstance();
        Twitter.logOut();

        Intent signinIntent = new Intent(getActivity(), SigninActivity.class);
        // NEW_TASK with CLEAR_TASK finishes every activity in the current task, so Back from the
        // sign-in screen cannot return to this profile.
        signinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(signinIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Up (home) behaves like Back and reports the item as handled. Any other item gets the
        // default handling, whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
