/*
 * Shows the logged-in user's block list, fetched from a web endpoint, and lets each entry be
 * unblocked. onCreate reads the username from default shared preferences. onCreateView starts the
 * asynchronous fetch and attaches an adapter over mBlockListUsers, which the fetch's success
 * callback clears, refills and then signals to the adapter. Pressing an entry's unblock button
 * swaps its icon and calls the remove endpoint; that call's success triggers a new fetch, so the
 * list follows the server. Both requests send the username and the stored auth token as query
 * parameters.
 */
package com.garrovel;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class BlockListActivityFragment extends ListFragment {
    public static final String TAG = "BlockFragment";


    /**
     * The adapter wraps this same list, so each block_list answer clears and refills it in place.
     */
    List<BlockListItem> mBlockListUsers = new ArrayList<>();
    BlockListAdapter mAdapter;
    /**
     * Read once in onCreate and sent as the username parameter of both requests.
     */
    String mUsername;

    public BlockListActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUsername = sharedPreferences.getString(PubnubHandler.USERNAME_KEY, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_list, container, false);

        // The request completes asynchronously, so mAdapter is assigned below before onSuccess can
        // call notifyDataSetChanged.
        fetchBlockList();

        mAdapter = new BlockListAdapter(mBlockListUsers);
        setListAdapter(mAdapter);

        return view;
    }

    void fetchBlockList() {
        // The auth token falls back to an empty string when none is stored.
        String getBlockListUrl = Uri.parse("https://api.example/block_list")
                .buildUpon()
                .appendQueryParameter("username", mUsername)
                .appendQueryParameter("user_auth_key", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, ""))
                .build().toString();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(getBlockListUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.e("BlockList", "Response: " + response);
                    // Each block_list entry needs anon_nick, session_title, block_id and
                    // block_time; a missing key throws JSONException into the catch below,
                    // skipping the adapter notification.
                    JSONArray blockListArray = response.getJSONArray("block_list");
                    mBlockListUsers.clear();
                    for (int i = 0; i < blockListArray.length(); i ++) {
                        JSONObject jsonObject = blockListArray.getJSONObject(i);
                        BlockListItem blockListItem = new BlockListItem();
                        blockListItem.nick = jsonObject.getString("anon_nick");
                        blockListItem.sessionName = jsonObject.getString("session_title");
                        blockListItem.id = jsonObject.getString("block_id");
                        // block_time is stored as read and treated as epoch seconds when formatted
                        // in getView.
                        blockListItem.time = jsonObject.getInt("block_time");
                        mBlockListUsers.add(blockListItem);
                    }

                    mAdapter.notifyDataSetChanged();
                }
                catch(Exception e) {
                    Log.e(TAG, "Exception: " + e);
                }
            }
        });
    }

    /**
     * The id is the block_id taken from a block_list entry.
     */
    void unblockUser(String id) {
        String unblockUserUrl = Uri.parse("https://api.example/remove_block")
                .buildUpon()
                .appendQueryParameter("username", mUsername)
                .appendQueryParameter("block_id", id)
                .appendQueryParameter("user_auth_key", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, ""))
                .build().toString();

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(unblockUserUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The response body is not read; the refetch clears and refills the list from
                    // the server.
                    fetchBlockList();
                }
                catch(Exception e) {
                    Log.e(TAG, "Exception: " + e);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private class BlockListAdapter extends ArrayAdapter<BlockListItem> {
        private BlockListAdapter(List<BlockListItem> blockListItems) {
            super(getActivity(), 0, blockListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If we weren't given a view, inflate one
            final BlockListItem blockListItem = getItem(position);
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_block_list, null);
            }

            // Lookup view for data population
            ImageView avatar = (ImageView) convertView.findViewById(R.id.block_list_avatar);
            TextView nick = (TextView) convertView.findViewById(R.id.block_list_nick);
            TextView sessionName = (TextView) convertView.findViewById(R.id.block_list_session_name);
            TextView time = (TextView) convertView.findViewById(R.id.block_list_time);
            final ImageButton unblock = (ImageButton) convertView.findViewById(R.id.block_list_unblock);
            // Resets the icon on every bind because a click switches this button to the dismissed
            // icon, and recycled rows would keep it.
            unblock.setImageResource(R.drawable.dismiss_icon);

            // WondrColor
            final int color = Color.parseColor(WondrColor.getColorOfNick(blockListItem.nick));

            // Populate the views with data
            GradientDrawable bg_shape = (GradientDrawable)avatar.getBackground();
            bg_shape.setColor(color);
            nick.setText(blockListItem.nick);
            sessionName.setText(blockListItem.sessionName);
            // Multiplying by 1000L makes the product a long: 1,500,000,000 seconds times 1000 is
            // 1,500,000,000,000 ms, far above int's 2,147,483,647. Date and time are formatted
            // separately and joined with a comma.
            time.setText(DateUtils.formatDateTime(getActivity(), blockListItem.time * 1000L, DateUtils.FORMAT_SHOW_DATE) + ", "
                    + DateUtils.formatDateTime(getActivity(), blockListItem.time * 1000L, DateUtils.FORMAT_SHOW_TIME));

            // A new listener on each bind makes a recycled row's button act on the item it now
            // shows.
            unblock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon changes at once; the row itself leaves only after the server
                    // confirms and the refetch runs.
                    unblock.setImageResource(R.drawable.dismissed_icon);
                    unblockUser(blockListItem.id);
                }
            });

            return convertView;
        }
    }

    /**
     * One block entry; time holds epoch seconds from block_time.
     */
    private class BlockListItem {
        String nick;
        String sessionName;
        String id;
        int time;
    }
}
