/*
 * Lists the accounts the user follows and lets them toggle follow state. onCreateView starts the
 * fetch and installs an adapter over mFollowingUsers, which the fetch callback fills in place
 * before notifying. Tapping a row opens ProfilePopupFragment with that user's name and follow
 * state; the popup reports toggles back through followAction, which flips the matching entry. The
 * row's own button calls PubnubHandler to follow or unfollow and flips the flag locally. Entries
 * start as followed because they come from the following endpoint.
 */
package com.garrovel;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class FollowingActivityFragment extends ListFragment implements ProfilePopupFragment.FollowActionInterface {

    static final String TAG = "FollowingFragment";

    /**
     * Single list shared by the fetch callback, the adapter, the row click handler, the button
     * listeners and followAction. It is always mutated in place, never replaced.
     */
    List<FollowingListItem> mFollowingUsers =  new ArrayList<>();

    PeopleAdapter mAdapter;

    String mUsername;

    FragmentManager mFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Read once at creation; it is null if no username is stored, and it is used for both the
        // fetch and the follow calls.
        mUsername = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PubnubHandler.USERNAME_KEY, null);
        mFragmentManager = getActivity().getSupportFragmentManager();
    }

    public void fetchFollowingList() {

        // Cleared before the request goes out. It is refilled only on success, and no failure
        // handler is overridden, so a failed fetch leaves it empty.
        mFollowingUsers.clear();

        String fetchFollowingListUrl = Uri.parse("https://backend.example/get_following").buildUpon()
                .appendQueryParameter("username", mUsername)
                .appendQueryParameter("user_auth_key", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, ""))
                .build().toString();

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(fetchFollowingListUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jsonObject = response.getJSONObject(i);
                        FollowingListItem followingListItem = new FollowingListItem();
                        // A missing "username" throws and ends the loop. Entries already added
                        // stay in the list, but the catch skips notifyDataSetChanged.
                        followingListItem.username = jsonObject.getString("username");
                        if (jsonObject.has("name")) {
                            followingListItem.name = jsonObject.getString("name");
                        }
                        if (jsonObject.has("profile_image_url")) {
                            // Drops the "_normal" suffix from the image URL; for example
                            // ".../pic_normal.png" becomes ".../pic.png".
                            followingListItem.profileImage = jsonObject.getString("profile_image_url").replace("_normal.", ".");
                        }
                        mFollowingUsers.add(followingListItem);
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e);
                }
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_following, container, false);

        // The fetch starts before mAdapter exists. This works because the response callback
        // arrives asynchronously, after this method has assigned the adapter.
        fetchFollowingList();

        mAdapter = new PeopleAdapter(mFollowingUsers);
        setListAdapter(mAdapter);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes mFollowingUsers directly; this holds because the adapter is
                // backed by that same list and has no header rows.
                FollowingListItem followingListItem = mFollowingUsers.get(position);

                Bundle b = new Bundle();
                b.putString("profile_popup_username_key", followingListItem.username);
                b.putBoolean("profile_popup_follow_key", followingListItem.isFollowed);

                ProfilePopupFragment profilePopupFragment = ProfilePopupFragment.newInstance(b);
                // The dialog tag is the display name, which stays null when the server sent no
                // "name".
                profilePopupFragment.show(mFragmentManager, followingListItem.name);

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didRun;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                didRun = true;
                break;
            default:
                didRun = super.onOptionsItemSelected(item);
        }
        return didRun;
    }


    @Override
    public void followAction(String username) {
        // Iterate through list to find username and change value
        for (int i = 0; i < mFollowingUsers.size(); i++) {
            FollowingListItem listItem = mFollowingUsers.get(i);
            if (listItem.username.equals(username)) {
                listItem.isFollowed = !listItem.isFollowed;
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }


    private class PeopleAdapter extends ArrayAdapter<FollowingListItem> {

        private PeopleAdapter(List<FollowingListItem> followingListItems) {
            super(getActivity(), 0, followingListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final FollowingListItem followingListItem = getItem(position);

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_following, null);
            }

            CircleImageView avatar = (CircleImageView) convertView.findViewById(R.id.following_avatar);
            TextView name = (TextView) convertView.findViewById(R.id.following_name);
            TextView username = (TextView) convertView.findViewById(R.id.following_username);
            final ImageButton followButton = (ImageButton) convertView.findViewById(R.id.following_follow_button);

            boolean isFollowed = mFollowingUsers.get(position).isFollowed;

            if (isFollowed) {
                followButton.setImageResource(R.drawable.followed_icon);
            } else {
                followButton.setImageResource(R.drawable.follow_icon);
            }

            Picasso.with(getActivity())
                    .load(followingListItem.profileImage)
                    .placeholder(R.drawable.profile_picture_placeholder)
                    .resizeDimen(R.dimen.conversation_avatar_size, R.dimen.conversation_avatar_size)
                    .centerCrop()
                    .noFade()
                    .into(avatar);

            username.setText("@" + followingListItem.username);
            name.setText(followingListItem.name);

            // The listener is rebound on every getView because rows are recycled; it captures this
            // position's item and this row's button.
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FollowingListItem defines no equals, so indexOf matches by identity and
                    // finds the captured item itself.
                    int index = mFollowingUsers.indexOf(followingListItem);
                    // Check for if the user follows.
                    if (mFollowingUsers.get(index).isFollowed) {
                        // The server call is fired and the local flag and icon are flipped at
                        // once, without waiting for a result.
                        PubnubHandler.unfollowUser(mUsername, followingListItem.username);
                        mFollowingUsers.get(index).isFollowed = false;
                        followButton.setImageResource(R.drawable.follow_icon);
                    } else {
                        PubnubHandler.followUser(mUsername, followingListItem.username);
                        mFollowingUsers.get(index).isFollowed = true;
                        followButton.setImageResource(R.drawable.followed_icon);
                    }
                }
            });
            return convertView;
        }
    }

    private class FollowingListItem {
        String username;
        String name;
        String profileImage;
        /**
         * Defaults to true, since every entry comes from the list of accounts already followed.
         */
        boolean isFollowed = true;
    }
}
