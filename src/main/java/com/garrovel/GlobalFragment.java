/*
 * Shows a pull-to-refresh list of live sessions fetched from a remote timeline endpoint and lets
 * the user open a chat for one. onCreate builds the adapter over the shared mListItems list and
 * starts the first fetch. The HTTP callbacks either refill that list through populateListWithJSON
 * or show an error toast; both paths end in updateScreen, which toggles the empty-state layout,
 * notifies the adapter and stops the refresh spinner. Tapping a row looks up a stored Conversation
 * by the session's username: if there is none, a new chat starts; if it is abandoned, it is
 * archived after confirmation; otherwise it is reopened with its id. The hosting activity must
 * implement GlobalInterface, since the create-session button casts the activity to it.
 */
package com.garrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalFragment extends ListFragment {
    static final String TAG = "GlobalFragment";
    AsyncHttpClient mClient;
    NotificationManager mNotificationManager;
    String mUsername;
    Context mApplicationContext;
    ImageButton mCreateSessionButton;

    Typeface mTypeface;
    /**
     * Screen width in pixels, measured once in onCreate and used as the target width when resizing
     * banner images.
     */
    int maxWidth;

    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The one list backing the adapter; populateListWithJSON clears and refills it in place, so
     * the adapter only needs notifyDataSetChanged rather than a new list.
     */
    List<ListItem> mListItems = new ArrayList<ListItem>();
    /**
     * Empty-state layout, visible only while mListItems has no entries.
     */
    LinearLayout mGlobalInfoLayout;
    GlobalListAdapter mAdapter;

    /**
     * Callback the hosting activity implements so the create-session button can switch to the
     * session tab.
     */
    public interface GlobalInterface {
        void globalInterfaceGotoSessionTab();
    }

    /**
     * Passes resource id 0 to the superclass because getView inflates its own row layout instead
     * of relying on the default one.
     */
    private class GlobalListAdapter extends ArrayAdapter<ListItem> {
        private GlobalListAdapter(List<ListItem> globalList) {
            super(getActivity(), 0, globalList);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem listItem = getItem(position);
            // Reuses a recycled row when the list offers one, so inflation happens only for new
            // rows.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.list_item_live_session, null);
            }

            LiveSession liveSession = listItem.getLiveSession();

            TextView username = (TextView)convertView.findViewById(R.id.session_username);
            TextView title = (TextView)convertView.findViewById(R.id.session_title);
            title.setTypeface(mTypeface);
            ImageView bannerImage = (ImageView)convertView.findViewById(R.id.session_banner_image);
            TextView conversationCount = (TextView)convertView.findViewById(R.id.session_conversation_count);
            conversationCount.setText(String.valueOf(liveSession.getConversationCount()));
            CircleImageView profileImage = (CircleImageView)convertView.findViewById(R.id.session_profile_image);

            username.setText("@" + liveSession.getUsername());
            title.setText(liveSession.getTitle());

            // The banner is scaled to the full screen width and the session_height dimension, then
            // center-cropped so that images of any aspect ratio fill the row.
            Picasso.with(getActivity())
                    .load(liveSession.getBannerImage())
                    .placeholder(R.drawable.profile_picture_placeholder)
                    .resize(maxWidth,
                            mApplicationContext.getResources().getDimensionPixelSize(R.dimen.session_height))
                    .centerCrop()
                    .into(bannerImage);

            // The avatar is cropped to a square of session_avatar_size, and noFade shows it
            // without the fade-in animation.
            Picasso.with(getActivity())
                    .load(liveSession.getProfileImage())
                    .placeholder(R.drawable.profile_picture_placeholder)
                    .resizeDimen(R.dimen.session_avatar_size, R.dimen.session_avatar_size)
                    .centerCrop()
                    .noFade()
                    .into(profileImage);

            // The count area is hidden for every row, so the count set above is not shown.
            View conversationCountArea = convertView.findViewById(R.id.session_conversation_count_area);
            conversationCountArea.setVisibility(View.GONE);

            return convertView;
        }
    }
    
    /**
     * Builds the request URL from the stored username and auth key; the key defaults to an empty
     * string when none is saved.
     */
    private void fetchGlobalListItems() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        Uri.Builder builder = Uri.parse("https://timeline-api.example/get_global_timeline").buildUpon();
        builder.appendQueryParameter("username", mUsername);
        builder.appendQueryParameter("user_auth_key", sharedPreferences.getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, ""));
        String fetchGlobalURL = builder.build().toString();
        // One success handler covers a JSON array body. The three onFailure overloads cover error
        // bodies parsed as a JSON array, a JSON object or a plain string, and all of them end in
        // the same fail action.
        mClient.get(fetchGlobalURL, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                populateListWithJSON(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                fetchGlobalListItemsFailAction();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                fetchGlobalListItemsFailAction();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                fetchGlobalListItemsFailAction();
            }
        });
    }

    /**
     * The list is left as it was; updateScreen still runs so the spinner stops and the empty-state
     * layout matches whatever entries remain.
     */
    void fetchGlobalListItemsFailAction() {
        Toast.makeText(mApplicationContext,
                mApplicationContext.getResources().getString(R.string.connection_error_message),
                Toast.LENGTH_LONG).show();
        updateScreen();
    }

    void updateScreen() {
        if (mListItems.size() > 0) {
            mGlobalInfoLayout.setVisibility(View.GONE);
        } else {
            mGlobalInfoLayout.setVisibility(View.VISIBLE);
        }
        mAdapter.notifyDataSetChanged();
        // The null check is needed because the first fetch starts in onCreate, before
        // onCreateView sets the layout.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The list is cleared before parsing, so a bad entry cuts the list short. For example, if the
     * third of five entries lacks "title", getString throws, the catch logs it, and the list keeps
     * only the first two sessions. updateScreen runs in either case.
     */
    void populateListWithJSON(JSONArray results) {
        try {
            mListItems.clear();

            for (int j = 0; j < results.length(); j++ ) {
                JSONObject sessionObj = results.getJSONObject(j);

                LiveSession liveSession = new LiveSession();
                liveSession.setUsername(sessionObj.getString("username"));
                String profileImageUrl = sessionObj.getString("profile_image");
                String bannerImageUrl = sessionObj.getString("banner_image");
                // Without a banner, fall back to the full-size profile image
                if (bannerImageUrl.equals("None")) {
                    bannerImageUrl = profileImageUrl.replace("_normal.", ".");
                }
                // The avatar gets the same rewrite the banner fallback uses: "a_normal.png"
                // becomes "a.png", and URLs without "_normal." are left unchanged.
                profileImageUrl = profileImageUrl.replace("_normal.", ".");
                liveSession.setProfileImage(profileImageUrl);
                liveSession.setBannerImage(bannerImageUrl);
                // Every field is read with getString or getInt, so an entry missing any of these
                // keys throws and ends the loop.
                liveSession.setSessionId(sessionObj.getString("id"));
                liveSession.setTitle(sessionObj.getString("title"));
                liveSession.setConversationCount(sessionObj.getInt("conversation_count"));

                ListItem item = new ListItem();
                item.setItemType(ListItem.ItemType.SESSION);
                item.setLiveSession(liveSession);
                mListItems.add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }

        updateScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        // The application context is kept for toasts, resources and preferences, so those calls do
        // not depend on the activity still being attached.
        mApplicationContext = activity.getApplicationContext();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        maxWidth = displayMetrics.widthPixels;

        mClient = new AsyncHttpClient();
        mNotificationManager = (NotificationManager)getActivity().getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "EurekaSansPro-Regular.otf");

        // The adapter is created and attached before the first fetch, so a response always has an
        // adapter to notify.
        mAdapter = new GlobalListAdapter(mListItems);
        setListAdapter(mAdapter);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        // mUsername is null when no username has been stored, and it is sent as the query
        // parameter as it is.
        mUsername = sharedPreferences.getString(PubnubHandler.USERNAME_KEY, null);

        // The first load starts here, before the view exists; later loads come from
        // pull-to-refresh.
        fetchGlobalListItems();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Asks the client to cancel requests tied to the activity, and the true argument lets
        // running requests be interrupted.
        mClient.cancelRequests(getActivity(), true);
    }

    /**
     * Wires the create-session button, pull-to-refresh, the long-press context menu and the
     * empty-state layout, all of which updateScreen and the click handlers rely on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_global, parent, false);

        mCreateSessionButton = (ImageButton)view.findViewById(R.id.new_session);
        View.OnClickListener createSessionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity parentActivity = getActivity();
                // The click can arrive after the fragment has detached, when getActivity returns
                // null, so nothing happens in that case.
                if (parentActivity != null) {
                    // The cast throws ClassCastException if the hosting activity does not
                    // implement GlobalInterface.
                    GlobalInterface parentInterface = (GlobalInterface)parentActivity;
                    parentInterface.globalInterfaceGotoSessionTab();
                }
            }
        };
        mCreateSessionButton.setOnClickListener(createSessionListener);

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.global_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchGlobalListItems();
            }
        });
        // Registering the list makes a long press on a row open context_menu_global, handled in
        // onContextItemSelected.
        ListView globalListView = (ListView)view.findViewById(android.R.id.list);
        registerForContextMenu(globalListView);

        mGlobalInfoLayout = (LinearLayout)view.findViewById(R.id.global_info_layout);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getListView only works once the view exists, so the list settings and the click listener
        // are set here rather than in onCreateView.
        ListView listView = getListView();
        // Rows can scroll into the list's padding instead of being clipped at it.
        listView.setClipToPadding(false);
        // Disabled transcript mode keeps the list from jumping to the bottom when
        // notifyDataSetChanged runs.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mListItems directly, which works because the adapter shows
                // exactly that list with no header rows.
                ListItem listItem = mListItems.get(position);
                final LiveSession liveSession = listItem.getLiveSession();

                // executeSingle returns the first stored conversation whose fromNick matches the
                // session's username, or null when there is none.
                final Conversation conversation = new Select().from(Conversation.class)
                        .where("fromNick = ?", liveSession.getUsername())
                        .executeSingle();

                if (conversation == null) {
                    startChat(liveSession.getUsername(), liveSession.getTitle(), liveSession.getProfileImage());
                } else {
                    // An abandoned conversation is archived and deleted only if the user confirms,
                    // and then a fresh chat starts; choosing no closes the dialog and does nothing
                    // else.
                    if (conversation.isAbandoned) {
                        new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getText(R.string.archive))
                                .setMessage(getText(R.string.archive_confirmation))
                                .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        archiveConversation(conversation);
                                        startChat(liveSession.getUsername(), liveSession.getTitle(), liveSession.getProfileImage());
                                    }
                                })
                                .setNegativeButton(getText(R.string.no), null)
                                .show();
                    } else {
                        // Reopening uses the nick, title and image saved with the conversation
                        // rather than the values from the current session list, and passes its
                        // database id.
                        String username = conversation.fromNick;
                        String title = conversation.sessionName;
                        String profileImage = conversation.sessionProfileImage;

                        Intent i = new Intent(getActivity(), AnonChatActivity.class);
                        i.putExtra("chat_nick_key", username);
                        i.putExtra("session_name_key", title);
                        i.putExtra("session_profile_image_key", profileImage);
                        i.putExtra("conversation_id_key", conversation.getId());

                        startActivity(i);
                    }
                }
            }
        });
    }

    void startChat(String username, String title, String profileImage) {
        Intent i = new Intent(getActivity(), AnonChatActivity.class);
        i.putExtra("chat_nick_key", username);
        i.putExtra("session_name_key", title);
        i.putExtra("session_profile_image_key", profileImage);
        // -1 is passed as the conversation id, where reopening an existing chat passes the stored
        // id instead.
        i.putExtra("conversation_id_key", (long) -1);
        startActivity(i);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_global, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Log.i(TAG, "info: " + info);
        // The position comes from the long-pressed row and indexes the adapter, which holds the
        // same items as mListItems.
        int position = info.position;

        ListItem listItem = mAdapter.getItem(position);

        switch (item.getItemId()) {
            // Reporting only shows a toast naming the user; no request is made here.
            case R.id.menu_item_report:
                Toast.makeText(mApplicationContext,
                        listItem.getLiveSession().getUsername() + " reported.",
                        Toast.LENGTH_LONG)
                        .show();
                ret = true;
                break;
            default:
                // Menu ids this fragment does not handle are passed to the superclass, and its
                // result is returned.
                ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    /**
     * Wraps the single conversation in a list because ArchiveHandler.archiveSession takes a list
     * of conversations.
     */
    void archiveConversation(Conversation conversation) {
        List<Conversation> conversations = new ArrayList<Conversation>();
        conversations.add(conversation);

        // Archiving runs first, while the conversation and its messages still exist. The messages
        // are then deleted before the conversation row they refer to.
        ArchiveHandler.archiveSession(getActivity(), conversation.fromNick, conversation.sessionName,
                conversation.sessionProfileImage, conversations);
        new Delete().from(Message.class).where("conversation = ?", conversation.getId()).execute();
        conversation.delete();
    }
}
