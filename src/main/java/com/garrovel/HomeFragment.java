/*
 * Shows a list of local anonymous conversations and live sessions fetched from a remote timeline.
 * Every builder edits the shared mListItems list, which is also the adapter's backing list, and
 * then calls updateScreen to redraw it. Conversations always go at the top under a "recent"
 * separator. New live sessions go below them under a "live now" separator. onResume reads the
 * username, starts the timeline request, registers the incoming-message receiver and refreshes the
 * badges; onPause cancels requests and unregisters the receiver. Row taps open AnonChatActivity,
 * and a long press on a conversation row offers delete or archive.
 */
package com.garrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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

/**
 * The host activity must implement HomeInterface, because the navigation and badge code casts
 * getActivity() to it without checking.
 */
public class HomeFragment extends ListFragment {
    final static String TAG = "HomeFragment";
    final static String COACHMARK_DISPLAY_KEY = "coachmark_display_key";

    /**
     * HomeListAdapter is built on this same list object, so it must be changed in place and never
     * reassigned. After a change, notifyDataSetChanged (through updateScreen) has to run before
     * the ListView sees it.
     */
    List<ListItem> mListItems = new ArrayList<ListItem>();
    HomeListAdapter mAdapter;
    LinearLayout mHomeInfoLayout;
    ImageButton mCreateSessionButton;
    SwipeRefreshLayout mSwipeRefreshLayout;
    Typeface mTypeface;
    Context mApplicationContext;
    String mUsername;
    /**
     * Screen width in pixels, read once in onCreate; it is the target width when banner images are
     * resized.
     */
    int maxWidth;
    NotificationManager mNotificationManager;

    /**
     * One client is kept for the fragment, so onPause can cancel every request this fragment
     * started with getActivity() as the context.
     */
    AsyncHttpClient mClient;

    /**
     * Callbacks the host activity provides for tab switching and for showing the unread badge
     * count on the tab bar.
     */
    public interface HomeInterface {
        public void homeInterfaceGotoGlobalTab();
        public void homeInterfaceGotoSessionTab();
        public void homeInterfaceUpdateTabView(int count);
    }

    /* INCOMING_CHAT_MESSAGE_EVENT Receiver */
    private BroadcastReceiver mIncomingChatMessageEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds only the conversation part of the list and keeps the fetched sessions, so a
            // new message does not cost a network round trip.
            handleIncomingMessage();
            updateBadges();

            if (mAdapter != null) {
                updateScreen();
            }
        }
    };

    // handle the incoming message locally
    void handleIncomingMessage() {
        // The separator is matched by its displayed text, so only the "recent" separator is
        // removed here and the "live now" separator stays.
        String recentSeparator = getResources().getString(R.string.recent);

        // Walks backwards so that removing item i does not shift the items still to be visited.
        // Sessions and other separators are left where they are, and fetchConversations then puts
        // a fresh separator and fresh conversation rows back at the top.
        for (int i=mListItems.size() -1; i>=0; i--) {
            ListItem item = mListItems.get(i);

            switch (item.getItemType()) {
                case CONVERSATION:
                    // remove all local conversations entries
                    mListItems.remove(i);
                    break;

                case SEPARATOR:
                    // remove the local separator
                    if (item.getTitle().equals(recentSeparator)) {
                        mListItems.remove(i);
                    }
                    break;
            }
        }

        // fetch all local conversations items
        fetchConversations();
    }

    // update screen
    void updateScreen() {
        // An empty list shows the info layout in its place. mHomeInfoLayout is set in
        // onCreateView, so this must not run before the view exists.
        if (mListItems.size() > 0) {
            mHomeInfoLayout.setVisibility(View.GONE);
        } else {
            mHomeInfoLayout.setVisibility(View.VISIBLE);
        }

        // Also ends the pull-to-refresh spinner, so every path that finishes a fetch, whether it
        // succeeds, fails to parse or fails on the network, ends by calling this method.
        mAdapter.notifyDataSetChanged();

        // stop the SwipeRefreshLayout from refreshing
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
    }

    /* Local List Items */
    private void fetchLocalListItems() {
        // Drops everything, sessions included, leaving only what the local database holds.
        mListItems.clear();

        // get local conversations
        fetchConversations();
    }

    /* All List Items */
    private void fetchAllListItems() {
        // build the timeline url with the authentication token
        String api_url = Uri.parse("https://api.example/get_timeline").buildUpon()
                .appendQueryParameter("username", mUsername)
                .appendQueryParameter("user_auth_key",
                        PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, "")).build().toString();

        // request the timeline from the server
        mClient.get(getActivity(), api_url, new JsonHttpResponseHandler() {
            // These callbacks run after fetchAllListItems has already returned; updateScreen stops
            // the refresh spinner once the request completes.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

                // fetch Conversations only (no sessions)
                fetchLocalListItems();

                try {
                    // clear the existing list items
                    mListItems.clear();

                    // get local conversations
                    fetchConversations();

                    // The "live now" separator is added lazily, before the first session that is
                    // not already covered by a conversation. If every row matches a conversation,
                    // no separator appears at all.
                    boolean liveNowSeparatorAdded = false;

                    // for every row in response add an item to the conversationList
                    for (int i = 0; i < response.length(); i++) {
                        // parse JSON
                        JSONObject row = response.getJSONObject(i);

                        // check whether the conversation from this Live Session already exist in the conversations list
                        String fromNick = row.getString("username");
                        // Set when a conversation that is not abandoned already exists with this
                        // row's username. Such a session is not listed, because the user is
                        // already chatting with it.
                        boolean liveSessionExist = false;

                        // run through all listItems
                        for (int j = 0; j < mListItems.size(); j++) {
                            // The scan stops at the first SESSION item. Conversations sit at the
                            // top of the list, so this check reaches only conversation rows, plus
                            // the separators, which fall through the switch.
                            boolean doBreak = false;

                            switch (mListItems.get(j).getItemType()) {
                                case CONVERSATION:
                                    Conversation conversation = mListItems.get(j).getConversation();
                                    if (conversation.fromNick.equals(fromNick) && conversation.isAbandoned == false) {
                                        liveSessionExist = true;
                                        doBreak = true;
                                    }
                                    break;

                                // Reaching a session means the conversation block is over, so
                                // there is nothing further to compare.
                                case SESSION:
                                    doBreak = true;
                                    break;
                            }

                            if (doBreak) break;
                        }

                        // if conversation with this fromNick does not exist yet in the conversations list
                        // a live session has been found
                        if (!liveSessionExist) {
                            // check whether the separator has already been added, else add it
                            if (!liveNowSeparatorAdded) {
                                // addToTop is false, so the separator goes after the conversations
                                // and any sessions already appended in this loop, and the sessions
                                // that follow appear under it.
                                addSeparator(getResources().getString(R.string.live_now), false);
                                liveNowSeparatorAdded = true;
                            }

                            // parse JSON object
                            LiveSession liveSession = new LiveSession();
                            liveSession.setUsername(row.getString("username"));

                            // set the profile image
                            // prefer high resolution image
                            String profileImage = row.getString("profile_image");
                            String bannerImage = row.getString("banner_image");
                            // A banner of "None" falls back to the profile image URL. In that case
                            // the banner gets the same "_normal." stripping as the profile image
                            // on the next line.
                            if (bannerImage.equals("None")) bannerImage = profileImage.replace("_normal.", ".");

                            // Removing "_normal." asks for the larger variant of the image. For
                            // example, "pic_normal.jpg" becomes "pic.jpg", and a URL without that
                            // marker is left as it is.
                            profileImage = profileImage.replace("_normal.", ".");

                            liveSession.setProfileImage(profileImage);
                            liveSession.setBannerImage(bannerImage);
                            liveSession.setSessionId(row.getString("id"));
                            liveSession.setTitle(row.getString("title"));
                            liveSession.setConversationCount(row.getInt("conversation_count"));

                            // add to listItems array
                            ListItem listItem = new ListItem();
                            listItem.setItemType(ListItem.ItemType.SESSION);
                            listItem.setLiveSession(liveSession);

                            // Sessions are appended at the end, after the conversations and the
                            // "live now" separator, in the order the server returned them.
                            mListItems.add(listItem);
                        }
                    }

                    // update the screen
                    updateScreen();
                } catch (Exception e) {
                    // A row that fails to parse ends the loop. Rows added before it stay in
                    // mListItems and are shown.
                    Log.e(TAG, "Exception: " + e);
                    updateScreen();
                }
            }

            // The three overloads cover the error-body shapes the handler can deliver: a JSON
            // object, a JSON array, or plain text. Each one falls back to a list of local
            // conversations only.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                fetchAllListItemsFailAction();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                fetchAllListItemsFailAction();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                fetchAllListItemsFailAction();
            }
        });
    }

    // all list items fail action
    void fetchAllListItemsFailAction() {
        // fetch local list items
        fetchLocalListItems();

        // update the screen
        updateScreen();
    }

    // add separator
    private void addSeparator(String title, boolean addToTop) {
        // A separator row has only a title. The adapter gives it its own layout, and isEnabled
        // makes it unclickable.
        ListItem listItem = new ListItem();
        listItem.setItemType(ListItem.ItemType.SEPARATOR);
        listItem.setTitle(title);

        // The "recent" separator is put at index 0, ahead of everything. The "live now" separator
        // is appended at the end.
        if (addToTop) {
            mListItems.add(0, listItem);
        } else {
            mListItems.add(listItem);
        }
    }

    // fetch local conversations and add to list
    private void fetchConversations() {
        // The conversations are read from the local database on every call, so this reflects
        // stored state, not the rows currently in the list.
        List<Conversation> conversationList = Conversation.getAllConversationsAnon();

        // With no conversations there is no separator and the loop below adds nothing. That leaves
        // the list as it was, which may be empty.
        if (conversationList.size() > 0) {
            // add separator
            addSeparator(mApplicationContext.getResources().getString(R.string.recent), true);
        }

        // The separator was just put at index 0, so conversation i goes to index i+1. For example,
        // with two conversations and the list [liveNow, s1], the result is [recent, c0, c1,
        // liveNow, s1], and the stored order is kept.
        for (int i=0; i<conversationList.size(); i++) {
            ListItem listItem = new ListItem();
            listItem.setItemType(ListItem.ItemType.CONVERSATION);
            listItem.setConversation(conversationList.get(i));
            // add(i + 1, ...) is always within range, because the separator inserted just before
            // makes the list size at least i+1 on each pass.
            mListItems.add(i + 1, listItem);
        }
    }

    // update badge count
    void updateBadges() {
        // Only unread conversations that are neither in a session nor closed count toward the
        // badge. The count is the size of the full query result.
        int badgeCount = new Select().from(Conversation.class)
                .where("unreadCount > ?", 0)
                .and("inSession = ?", false)
                .and("isClosed = ?", false)
                .execute().size();

        // update tab bar badge count
        Activity activity = getActivity();
        // Returns null once the fragment is detached, so the tab badge is skipped then. The
        // shortcut badge below uses the application context, so it is still updated.
        if (activity != null) {
            ((HomeInterface) activity).homeInterfaceUpdateTabView(badgeCount);
        }

        // update shortcut badge
        MainActivity.updateShortcutBadge(mApplicationContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        // The application context is stored for preference, resource and broadcast-manager access,
        // so those calls do not depend on the activity being attached.
        mApplicationContext = activity.getApplicationContext();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Reads the current display width once; the value is not recalculated later, for example
        // on rotation.
        maxWidth = metrics.widthPixels;

        mClient = new AsyncHttpClient();

        mNotificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "EurekaSansPro-Regular.otf");
        // The adapter is created here, before the view, so the null checks on mAdapter in the
        // receiver and in onResume pass once onCreate has run.
        mAdapter = new HomeListAdapter(mListItems);
        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        // The username is read again on every resume, so a login change made elsewhere takes
        // effect here. It is read before fetchAllListItems, because that method puts it into the
        // request URL.
        mUsername = preferences.getString(PubnubHandler.USERNAME_KEY, null);

        // get the all list items
        fetchAllListItems();

        // register broadcast receivers
        LocalBroadcastManager.getInstance(mApplicationContext).registerReceiver(mIncomingChatMessageEventReceiver, new IntentFilter(PubnubHandler.INCOMING_CHAT_MESSAGE_EVENT));

        // Redraws at once with whatever the list already holds. The request started above finishes
        // later and refreshes the screen itself.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // The badge comes from the database, not from the list, so it can be shown before the
        // timeline request returns.
        updateBadges();
    }

    @Override
    public void onPause() {
        // The receiver is unregistered and requests are cancelled here, which pairs with the
        // registration and fetch in onResume. While the fragment is paused, no broadcast reaches
        // the list and no requests started with this context stay active.
        super.onPause();

        // cancel all running requests in this fragment
        mClient.cancelRequests(getActivity(), true);

        // unregister broadcast receivers
        LocalBroadcastManager.getInstance(mApplicationContext).unregisterReceiver(mIncomingChatMessageEventReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        // The button has two listeners. While the coachmark is showing, a tap only dismisses it.
        // Afterwards, a tap opens the sessions tab.
        mCreateSessionButton = (ImageButton) v.findViewById(R.id.new_session);
        final View.OnClickListener createSessionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // go to the sessions tab
                Activity activity = getActivity();
                if (activity != null) {
                    ((HomeInterface) activity).homeInterfaceGotoSessionTab();
                }
            }
        };

        // The preference defaults to true, so the coachmark shows until the user dismisses it
        // once.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        if (prefs.getBoolean(COACHMARK_DISPLAY_KEY, true)) {
            // handle the coachmark overlay
            final ImageView coachmarkBackground = (ImageView) v.findViewById(R.id.coachmark_background);
            coachmarkBackground.setVisibility(View.VISIBLE);
            final ImageView coachmarkArrow = (ImageView) v.findViewById(R.id.coachmark_arrow);
            coachmarkArrow.setVisibility(View.VISIBLE);

            View.OnClickListener coachmarkDismissListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    coachmarkBackground.setVisibility(View.GONE);
                    coachmarkArrow.setVisibility(View.GONE);
                    // Saving false keeps the coachmark hidden on later view creations. apply()
                    // writes the change in the background.
                    prefs.edit().putBoolean(COACHMARK_DISPLAY_KEY, false).apply();
                    // Once the overlay is gone, the button is switched to its real action; the
                    // dismiss tap itself does not navigate.
                    mCreateSessionButton.setOnClickListener(createSessionListener);
                }
            };

            coachmarkBackground.setOnClickListener(coachmarkDismissListener);
            coachmarkArrow.setOnClickListener(coachmarkDismissListener);
            // The button is given the dismiss listener too, so the first tap on it only clears the
            // overlay.
            mCreateSessionButton.setOnClickListener(coachmarkDismissListener);
        } else {
            mCreateSessionButton.setOnClickListener(createSessionListener);
        }

        // Pull-to-refresh
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.home_swipe_refresh_layout);
        // A pull triggers the full remote fetch, and updateScreen stops the spinner when the
        // request succeeds or fails.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchAllListItems();
            }
        });

        ListView listView = (ListView) v.findViewById(android.R.id.list);
        // Makes long presses call onCreateContextMenu, which builds a menu only for conversation
        // rows.
        registerForContextMenu(listView);

        LinearLayout viewGlobalLayout = (LinearLayout) v.findViewById(R.id.home_info_global_layout);
        viewGlobalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // go to the global tab
                Activity activity = getActivity();
                if (activity != null) {
                    ((HomeInterface) activity).homeInterfaceGotoGlobalTab();
                }
            }
        });

        // Shown by updateScreen only while mListItems is empty. Tapping its global-tab area above
        // switches tabs.
        mHomeInfoLayout = (LinearLayout) v.findViewById(R.id.home_info_layout);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // listview
        ListView listView = getListView();

        // let the list content scroll through the padding area
        listView.setClipToPadding(false);
        // Keeps the list from scrolling itself to the bottom when new rows arrive.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        // Hook up a OnItemClickListener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The position indexes mListItems directly, which matches the adapter because they
                // are the same list. Separator rows never reach here, because isEnabled returns
                // false for them.
                if (mListItems.get(position).getItemType() == ListItem.ItemType.CONVERSATION) {
                    // get the conversation data
                    final Conversation conversation = mListItems.get(position).getConversation();

                    String fromNick = conversation.fromNick;
                    String title = conversation.sessionName;
                    String sessionProfileImage = conversation.sessionProfileImage;

                    // Get ready to move to AnonChatActivity
                    Intent intent = new Intent(getActivity(), AnonChatActivity.class);
                    intent.putExtra("chat_nick_key", fromNick);
                    intent.putExtra("session_name_key", title);
                    intent.putExtra("session_profile_image_key", sessionProfileImage);
                    // An existing conversation passes its stored id, so the chat screen opens that
                    // conversation. startChat passes -1 in place of an id.
                    intent.putExtra("conversation_id_key", mListItems.get(position).getConversation().getId());

                    // Launch AnonChatActivity
                    startActivity(intent);

                    // update count
                    conversation.unreadCount = 0;
                } else if (mListItems.get(position).getItemType() == ListItem.ItemType.SESSION) {
                    // get Live Session object
                    final LiveSession liveSession = mListItems.get(position).getLiveSession();

                    // check if conversation object exists for this liveSession
                    // if so, ask for conversation archival
                    final Conversation conversation = new Select().from(Conversation.class)
                            .where("fromNick = ?", liveSession.getUsername())
                            .executeSingle();

                    // executeSingle gives the first Conversation row with this username, or null
                    // if there is none. Any match, even an abandoned one, brings up the archive
                    // prompt. Choosing "no" closes the dialog and starts no chat.
                    if (conversation != null) {
                        new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getText(R.string.archive))
                                .setMessage(getText(R.string.archive_confirmation))
                                .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // archive conversation
                                        archiveConversation(conversation);

                                        // start chat with Live Session
                                        startChat(liveSession.getUsername(), liveSession.getTitle(), liveSession.getProfileImage());
                                    }
                                })
                                .setNegativeButton(getText(R.string.no), null)
                                .show();
                    } else {
                        // start chat with Live Session
                        startChat(liveSession.getUsername(), liveSession.getTitle(), liveSession.getProfileImage());
                    }
                }
            }
        });
    }

    // start chat
    void startChat(String fromNick, String title, String sessionProfileImage) {
        // Get ready to move to AnonChatActivity
        Intent intent = new Intent(getActivity(), AnonChatActivity.class);
        intent.putExtra("chat_nick_key", fromNick);
        intent.putExtra("session_name_key", title);
        intent.putExtra("session_profile_image_key", sessionProfileImage);
        // -1 marks a chat that has no stored conversation yet, unlike a row tap, which passes the
        // real id.
        intent.putExtra("conversation_id_key", (long) -1);

        // Launch AnonChatActivity
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The menu info is the adapter context info because the menu was registered on the
        // ListView, and its position indexes the adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        ListItem item = mAdapter.getItem(position);

        // Only conversation rows get a menu. Sessions and separators leave it empty, so no menu
        // appears for them and onContextItemSelected runs only for conversation rows.
        switch (item.getItemType()){
            case CONVERSATION:
                getActivity().getMenuInflater().inflate(R.menu.context_menu_home, menu);
                break;

            // Session rows get no context menu. They are handled only by a tap.
            case SESSION:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Log.i(TAG, "info: " + info);
        // The position comes from the long-pressed row, and the menu only exists for conversation
        // rows, so getConversation() below returns a conversation.
        int position = info.position;

        // list item
        final ListItem listItem = mAdapter.getItem(position);
        // The conversation is captured before the dialog opens, so the confirm callback deletes
        // that same object even if the list is rebuilt in the meantime.
        final Conversation conversation = listItem.getConversation();

        switch (item.getItemId()) {
            case R.id.menu_item_delete:
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getText(R.string.delete))
                        .setMessage(getText(R.string.delete_confirmation))
                        .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteConversation(conversation);
                            }
                        })
                        .setNegativeButton(getText(R.string.no), null)
                        .show();

                break;

            // Archiving happens without a confirmation dialog. The close message is sent first,
            // then the conversation is archived and removed, the list is refetched, the badges are
            // updated, and finally the notification whose tag is the conversation's nick is
            // cancelled.
            case R.id.menu_item_archive:
                // send close message
                PubnubHandler.sendCloseMessage(conversation);

                // archive conversation
                archiveConversation(conversation);

                // refresh screen
                // update listview
                fetchAllListItems();

                // update badges
                updateBadges();

                // cancel local notification
                mNotificationManager.cancel(conversation.fromNick, 0);

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // archive conversation
    void archiveConversation(Conversation conversation) {
        // The archive handler takes a list, so the single conversation is wrapped in a new
        // one-element list.
        List<Conversation> conversations = new ArrayList<>();
        conversations.add(conversation);
        // Runs before the messages and the conversation are deleted below, so the handler is
        // called while they still exist in the database. Unlike deleteConversation, this method
        // sends no close message; the archive menu path sends it first.
        ArchiveHandler.archiveSession(getActivity(), conversation.fromNick, conversation.sessionName, conversation.sessionProfileImage, conversations);

        // remove messages with this conversation
        new Delete().from(Message.class)
                .where("conversation = ?", conversation.getId())
                .execute();

        // remove conversation
        conversation.delete();

        // update badges
        updateBadges();
    }

    // delete conversation
    void deleteConversation(Conversation c) {
        // send close message
        PubnubHandler.sendCloseMessage(c);

        // remove messages with this conversation
        new Delete().from(Message.class)
                .where("conversation = ?", c.getId())
                .execute();

        // remove conversation
        c.delete();

        // update listview
        fetchAllListItems();

        // update badges
        updateBadges();

        // cancel local notification
        mNotificationManager.cancel(c.fromNick, 0);
    }

    /* Adapter */
    private class HomeListAdapter extends ArrayAdapter<ListItem> {

        /**
         * Passes 0 as the layout resource because getView inflates its own layout for each row
         * type and never uses the default one.
         */
        private HomeListAdapter(List<ListItem> homeList) {
            super(getActivity(), 0, homeList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // get item at position
            ListItem item = getItem(position);

            // A recycled view is reused as it is. getItemViewType makes the ListView hand back
            // only views of the same type, so the layout always matches the item.
            if (convertView == null) {
                // load the appropriate xml layout file depending on the list item type
                if (item.getItemType() == ListItem.ItemType.SEPARATOR) { // if the item is a separator
                    // Inflated with a null parent, so the layout's root layout parameters are not
                    // applied from the list.
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_anon_conversation_separator, null);
                } else if (item.getItemType() == ListItem.ItemType.CONVERSATION) { // if the item is a conversation
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_anon_conversation, null);
                } else if (item.getItemType() == ListItem.ItemType.SESSION) { // if the item is a Live Session
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_live_session, null);
                }
            }

            if (item.getItemType() == ListItem.ItemType.SEPARATOR) { // if the item is a separator insert title
                TextView titleSeparatorTextView = (TextView) convertView.findViewById(R.id.separator_title);
                titleSeparatorTextView.setText(item.getTitle());
            } else if (item.getItemType() == ListItem.ItemType.CONVERSATION) { // if the item is a conversation insert appropriate data
                // get the corresponding conversation object
                Conversation conversation = item.getConversation();

                // Accent color for the nick of a conversation with unread messages. Read
                // conversations use the gray color further down.
                int accentColor = Color.parseColor("#62A24C");

                // profile imageView
                ImageView avatarImageView = (ImageView) convertView.findViewById(R.id.avatar);
                TextView nickTextView = (TextView) convertView.findViewById(R.id.nick);
                TextView lastMessageTextView = (TextView) convertView.findViewById(R.id.last_message);
                TextView lastMessageTimeTextView = (TextView) convertView.findViewById(R.id.last_message_time);

                /* Conversation Avatar */
                Picasso.with(getActivity())
                        .load(conversation.sessionProfileImage)
                        .placeholder(R.drawable.profile_picture_placeholder)
                        .resizeDimen(R.dimen.conversation_avatar_size, R.dimen.conversation_avatar_size)
                        .centerCrop()
                        .noFade()
                        .into(avatarImageView);

                /* Unread Count */
                TextView unreadCountTextView = (TextView) convertView.findViewById(R.id.unread_count);
                // The unread count is set to INVISIBLE rather than GONE when it is zero, so it
                // keeps its space and the row layout does not shift between read and unread.
                if (conversation.unreadCount > 0) {
                    unreadCountTextView.setVisibility(View.VISIBLE);
                    unreadCountTextView.setText(String.valueOf(conversation.unreadCount));
                    nickTextView.setTextColor(accentColor);
                } else {
                    unreadCountTextView.setVisibility(View.INVISIBLE);
                    nickTextView.setTextColor(Color.parseColor("#7A7A7A"));
                }

                // set nick
                nickTextView.setText("@" + conversation.fromNick);

                lastMessageTextView.setText(conversation.lastMessageBody);

                lastMessageTimeTextView.setText(conversation.getLastMessageRelativeTimeString());
            } else if (item.getItemType() == ListItem.ItemType.SESSION) { // if the item is a Live Session, insert appropriate data
                // get the corresponding Live Session object
                LiveSession liveSession = item.getLiveSession();

                TextView sessionUsernameTextView = (TextView) convertView.findViewById(R.id.session_username);
                TextView sessionTitleTextView = (TextView) convertView.findViewById(R.id.session_title);
                sessionTitleTextView.setTypeface(mTypeface);

                ImageView bannerImageView = (ImageView) convertView.findViewById(R.id.session_banner_image);

                ImageView profileImageViewFrame = (ImageView) convertView.findViewById(R.id.session_profile_image_frame);
                TextView conversationCountTextView = (TextView) convertView.findViewById(R.id.session_conversation_count);
                // The count is set as text through String.valueOf; passing the int directly would
                // look up a string resource instead.
                conversationCountTextView.setText(String.valueOf(liveSession.getConversationCount()));

                // set fill color for imageView
                GradientDrawable bgShape = (GradientDrawable) profileImageViewFrame.getBackground();
                // The frame background is cast to GradientDrawable, so the frame layout's
                // background must be a shape drawable or this cast fails.
                bgShape.setColor(Color.parseColor("#ffffff"));

                CircleImageView profileImageView = (CircleImageView) convertView.findViewById(R.id.session_profile_image);

                // set view data
                sessionUsernameTextView.setText("@" + liveSession.getUsername());
                sessionTitleTextView.setText(liveSession.getTitle());

                // set bannerImageView
                Picasso.with(getActivity())
                        .load(liveSession.getBannerImage())
                        .placeholder(R.drawable.profile_picture_placeholder)
                        .resize(maxWidth, mApplicationContext.getResources().getDimensionPixelSize(R.dimen.session_height))
                        .centerCrop()
                        .into(bannerImageView);

                // set profileImageView
                Picasso.with(getActivity())
                        .load(liveSession.getProfileImage())
                        .placeholder(R.drawable.profile_picture_placeholder)
                        .resizeDimen(R.dimen.session_avatar_size, R.dimen.session_avatar_size)
                        .centerCrop()
                        .noFade()
                        .into(profileImageView);
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the three non-ignored values that getItemViewType returns: separator 0,
            // conversation 1, session 2.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            ListItem item = getItem(position);

            // A row of any other type is never recycled.
            return item.getItemType() == ListItem.ItemType.SEPARATOR
                    ? 0
                    : item.getItemType() == ListItem.ItemType.CONVERSATION
                        ? 1
                        : item.getItemType() == ListItem.ItemType.SESSION
                            ? 2
                            : AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false tells the ListView to ask isEnabled for each row, so separators can
            // be made unclickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            ListItem item = getItem(position);

            // Separators cannot be selected or clicked, and every other row type can.
            return item.getItemType() != ListItem.ItemType.SEPARATOR;
        }
    }
}
