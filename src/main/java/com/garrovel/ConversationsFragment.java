/*
 * Shows the open conversations of the current session in a list beneath a banner header that
 * collapses as the list scrolls, and lets the user open, close or block a conversation or finish
 * the whole session. Rows come from the local database through fetchConversations into the shared
 * mConversations list, which the adapter wraps directly, so every refill must be followed by
 * notifyDataSetChanged. An incoming chat message broadcast, registered only between onResume and
 * onPause, triggers the same refill plus a badge update. Block, queue count and finish-session
 * requests run asynchronously, and their failures all go to conversationsFailAction. The hosting
 * activity is cast to ConversationsInterface for badge and session updates, so it must implement
 * that interface.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationsFragment extends ListFragment implements ObservableScrollViewCallbacks {
    public final static String TAG = "ConversationsFragment";
    /**
     * Preference keys for the session title, profile image and banner image; read once in onCreate
     * and removed only after the server confirms the session finished.
     */
    public final static String SESSION_NAME_KEY = "session_name_key";
    public final static String SESSION_PROFILE_IMAGE_KEY = "session_profile_image_key";
    public final static String SESSION_BANNER_IMAGE_KEY = "session_banner_image_key";

    /**
     * Created in onCreateView; onResume and closeConversation call notifyDataSetChanged on it,
     * which works because the fragment lifecycle runs onCreateView before onResume.
     */
    ConversationAdapter mAdapter;
    /**
     * The adapter holds this exact list object, so it must be refilled in place and never
     * reassigned, or the list view would keep showing the old instance.
     */
    List<Conversation> mConversations = new ArrayList<Conversation>();

    RelativeLayout mSessionHeader;
    ImageView finishSessionButton;
    FrameLayout progressIndicator;
    /**
     * Cached from preferences in onCreate, with an empty string when a key was never stored.
     */
    String mSessionTitle, mSessionProfileImage, mSessionBannerImage;

    TextView sessionQueue, sessionTitle;
    ImageView bannerImage, blackGradient, blackImage;
    LinearLayout textArea;

    /**
     * Application context, used where a context is needed that does not depend on the fragment
     * still being attached, such as the finish-session callback and the shortcut badge.
     */
    Context mApplicationContext;
    String mUsername;
    /**
     * Screen width in pixels, used as the target width when resizing the banner image.
     */
    int maxWidth;

    // event listener interface
    public interface ConversationsInterface {
        /**
         * Receives the number of session conversations that have unread messages, or 0 once the
         * session is finished.
         */
        public void conversationsInterfaceUpdateTabView(int num);
        /**
         * Invoked after the server reports the session finished with status OK.
         */
        public void conversationsInterfaceCheckSessionStatus();
    }

    // create a receiver for incoming messages
    private BroadcastReceiver mIncomingChatMessageEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the list from the database, which the message handling is expected to have
            // updated before broadcasting.
            fetchConversations();
            updateBadges();
            // Guarded because the list adapter may not have been set when the broadcast arrives.
            ConversationAdapter adapter = ((ConversationAdapter)getListAdapter());
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    };

    // creates a conversation list item view
    private class ConversationAdapter extends ArrayAdapter<Conversation> {
        /**
         * Resource id 0 is passed because getView inflates its own row layout, so the ArrayAdapter
         * default view creation is never used.
         */
        private ConversationAdapter(List<Conversation> conversations) {
            super(getActivity(), 0, conversations);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Conversation conversation = getItem(position);

            // Reuses a recycled row when the list supplies one; every branch below resets each
            // styled property so no state leaks from the previous row.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_conversation, null);
            }

            // The colour is derived from the nick, so a given nick gets the same colour in every
            // row; it tints the avatar always and the nick and count only when unread.
            int color = Color.parseColor(WondrColor.getColorOfNick(conversation.fromNick));

            // get the avatar view
            ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);

            // get the nick view, set nick text
            TextView nick = (TextView) convertView.findViewById(R.id.nick);

            // get last message box, set last message body text
            TextView lastMessage = (TextView) convertView.findViewById(R.id.last_message);

            // get last message time, set time text
            TextView lastMessageTime = (TextView) convertView.findViewById(R.id.last_message_time);

            // get conversation layout
            LinearLayout conversationLayout = (LinearLayout) convertView.findViewById(R.id.conversation_layout);

            // get unread count
            TextView unreadCount = (TextView) convertView.findViewById(R.id.unread_count);

            // get avatar inner shape
            ImageView avatarInnerShape = (ImageView) convertView.findViewById(R.id.avatar_inner_shape);

            // Unread rows get the nick colour, a white background, the visible count and the
            // unread circle over the avatar.
            if (conversation.unreadCount > 0) {
                unreadCount.setVisibility(View.VISIBLE);
                unreadCount.setText(String.valueOf(conversation.unreadCount));
                unreadCount.setTextColor(color);
                nick.setTextColor(color);
                conversationLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                avatarInnerShape.setVisibility(View.VISIBLE);
                avatarInnerShape.setImageResource(R.drawable.avatar_unread_circle);
            }
            else {
                // INVISIBLE rather than GONE keeps the count's space in the layout, so read and
                // unread rows line up.
                unreadCount.setVisibility(View.INVISIBLE);
                // For read rows, the triangle marks that the last message was sent by the user;
                // otherwise no shape is shown.
                if (conversation.lastMessageFromMe) {
                    avatarInnerShape.setVisibility(View.VISIBLE);
                    avatarInnerShape.setImageResource(R.drawable.message_out_triangle);
                }
                else
                    avatarInnerShape.setVisibility(View.INVISIBLE);
                nick.setTextColor(Color.parseColor("#7A7A7A"));
                conversationLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));
            }

            // Assumes the avatar background in the row layout is a GradientDrawable; any other
            // drawable type would make this cast throw.
            GradientDrawable bgShape = (GradientDrawable)avatar.getBackground();
            bgShape.setColor(color);

            nick.setText(conversation.fromNick);
            lastMessage.setText(conversation.lastMessageBody);
            lastMessageTime.setText(conversation.getLastMessageRelativeTimeString());

            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment add the people and archive actions handled in onOptionsItemSelected.
        setHasOptionsMenu(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUsername = prefs.getString(PubnubHandler.USERNAME_KEY, null);

        Activity activity = getActivity();
        mApplicationContext = activity.getApplicationContext();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Only the width is kept; the banner height comes from a dimension resource in
        // onCreateView.
        maxWidth = displaymetrics.widthPixels;

        mSessionTitle = prefs.getString(SESSION_NAME_KEY, "");
        mSessionProfileImage = prefs.getString(SESSION_PROFILE_IMAGE_KEY, "");
        mSessionBannerImage = prefs.getString(SESSION_BANNER_IMAGE_KEY, "");
    }

    @Override
    public void onResume() {
        super.onResume();

        // get conversations and queue count
        fetchConversations();
        // Asynchronous; the queue label is updated later in the response callback, not before the
        // next line runs.
        fetchQueueCount();
        mAdapter.notifyDataSetChanged();

        // set listener
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
                mIncomingChatMessageEventReceiver, new IntentFilter(PubnubHandler.INCOMING_CHAT_MESSAGE_EVENT));
        // Refreshes the tab badge and shortcut badge from the database each time the fragment
        // becomes visible.
        updateBadges();
    }

    @Override
    public void onPause() {
        super.onPause();

        // remove listener
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
                mIncomingChatMessageEventReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_conversations, parent, false);

        // create typeface
        Typeface textTypeFaceLight = Typeface.createFromAsset(getActivity().getAssets(), "EurekaSansPro-Regular.otf");

        // set session header view
        mSessionHeader = (RelativeLayout)v.findViewById(R.id.session_header);

        finishSessionButton = (ImageView)v.findViewById(R.id.finish_session_button);
        // Finishing the session is destructive, so it is only started from the positive button of
        // a confirmation dialog.
        finishSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getText(R.string.finish_session))
                        .setMessage(getText(R.string.finish_session_confirmation))
                        .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                doFinishSession();
                            }
                        })
                        .setNegativeButton(getText(R.string.no), null)
                        .show();
            }
        });
        // Raises the button above its siblings in the header layout so it is drawn on top of the
        // banner and overlays.
        finishSessionButton.bringToFront();

        sessionTitle = (TextView)v.findViewById(R.id.session_title);
        sessionTitle.setTypeface(textTypeFaceLight);
        sessionQueue = (TextView)v.findViewById(R.id.session_queue);

        bannerImage = (ImageView)v.findViewById(R.id.session_banner_image);
        sessionTitle.setText(mSessionTitle);
        // The banner is resized to screen width by the banner dimension and centre-cropped, with a
        // placeholder shown until the image loads.
        Picasso.with(getActivity()).load(mSessionBannerImage).placeholder(
                R.drawable.profile_picture_placeholder).resize(maxWidth,
                mApplicationContext.getResources().getDimensionPixelSize(R.dimen.conversations_banner_size)
        ).centerCrop().noFade().into(bannerImage);

        ObservableListView listView = (ObservableListView) v.findViewById(android.R.id.list);
        // Long-pressing a row opens the menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(listView);
        // Scroll changes of this list drive the header animation in onScrollChanged.
        listView.setScrollViewCallbacks(this);

        blackGradient = (ImageView)v.findViewById(R.id.session_black_gradient);
        blackImage = (ImageView)v.findViewById(R.id.session_black_image);

        textArea = (LinearLayout)v.findViewById(R.id.session_text_area);

        progressIndicator = (FrameLayout)v.findViewById(R.id.conversations_progress);
        // Hidden until doFinishSession shows it; it is hidden again on success or by
        // conversationsFailAction.
        progressIndicator.setVisibility(View.GONE);

        // create adapter and set it to the list view
        mAdapter = new ConversationAdapter(mConversations);
        setListAdapter(mAdapter);

        return v;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        // Declared final so the dialog callback below can pass it to blockUser.
        final Conversation conversation = mAdapter.getItem(position);

        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.menu_item_close:
                closeConversation(conversation);
                break;
            case R.id.menu_item_block:
                // Blocking asks for confirmation first, whereas closing acts at once.
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getText(R.string.block))
                        .setMessage(getText(R.string.block_confirmation))
                        .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                blockUser(conversation);
                            }
                        })
                        .setNegativeButton(getText(R.string.no), null)
                        .show();
                break;
            default:
                // Unhandled items are passed on and their result returned, so other fragments can
                // still handle them.
                retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    void blockUser(final Conversation conversation) {
        // The request carries the username, the other party's nick and the stored auth token,
        // which falls back to an empty string when none is saved.
        String url = Uri.parse("https://backend.example/block").buildUpon()
                .appendQueryParameter("username", mUsername)
                .appendQueryParameter("nick", conversation.fromNick)
                .appendQueryParameter("user_auth_key", PreferenceManager.getDefaultSharedPreferences(
                        getActivity()).getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, "")).build().toString();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);

                try {
                    // The conversation is closed locally only after the server accepts the block;
                    // an exception here is logged instead of propagating out of the callback.
                    closeConversation(conversation);
                } catch (Exception ex) {
                    Log.e(TAG, "Exception: " + ex);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The three overloads cover failures whose body parsed as a JSON object, a JSON
                // array or a plain string; all show the same error.
                conversationsFailAction();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                conversationsFailAction();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                conversationsFailAction();
            }
        });
    }

    /**
     * Order matters: the conversation is saved as closed before the refill, because
     * fetchConversations loads only open conversations, so the closed one drops out of the list.
     */
    void closeConversation(Conversation conversation) {
        PubnubHandler.sendCloseMessage(conversation);
        conversation.isClosed = true;
        conversation.save();
        fetchConversations();
        fetchQueueCount();
        mAdapter.notifyDataSetChanged();
        // cancel any matching notification
        NotificationManager notificationManager =
                (NotificationManager)getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications for a conversation are tagged with the sender's nick and id 0, so this
        // clears only that conversation's notification.
        notificationManager.cancel(conversation.fromNick, 0);
        updateBadges();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ListView listView = getListView();
        // Disabled so data changes, such as a refill on an incoming message, do not auto-scroll
        // the list.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // pass conversation to chat activity
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                // The chat screen receives the nick and the database id of the tapped conversation
                // under these two extra keys.
                intent.putExtra("chat_nick_key", ((Conversation)listView.getItemAtPosition(i)).fromNick);
                intent.putExtra("conversation_id_key", ((Conversation)listView.getItemAtPosition(i)).getId());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.context_menu_conversations, menu);
    }

    /**
     * Positions the header from the list scroll offset. With a 300 px banner, collapsedHeight is
     * 100; scrollY -240 takes the first branch: progress 0.8, top padding 300, banner moved up 30,
     * overlays up 60, title scale 1, gradient alpha 0.8, black overlay alpha 0. Any scrollY of
     * -100 or more pins the header in its collapsed position.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        float scrollProgress;
        Log.d("scroll", "scrollY="+scrollY);
        int bannerHeight = bannerImage.getHeight();
        int collapsedHeight = bannerHeight/3;
        if (scrollY < -collapsedHeight) {
            // The negated int is divided as a float, so scrollY -150 with a 300 px banner gives
            // 0.5, not 0.
            scrollProgress = -scrollY/(float)bannerHeight;
            // Padding equal to the full banner height places the first row below the expanded
            // banner; turning off clipping lets rows draw into the padding as they scroll.
            getListView().setPadding(0, bannerHeight, 0, 0);
            getListView().setClipToPadding(false);

            // scroll banner
            bannerImage.setTranslationY(-(bannerHeight+scrollY)/2);
            blackGradient.setTranslationY(-(bannerHeight+scrollY));
            textArea.setTranslationY(-(bannerHeight+scrollY));
            finishSessionButton.setTranslationY(-(bannerHeight+scrollY));

            // update scale and alpha
            sessionTitle.setPivotX(0.0f);
            sessionTitle.setPivotY(sessionTitle.getHeight());
            // The title grows linearly to full size at progress 0.5, for example 0.3 gives scale
            // 0.6, and stays at 1 beyond that.
            if (scrollProgress <= 0.5) {
                sessionTitle.setScaleX(scrollProgress*2);
                sessionTitle.setScaleY(scrollProgress*2);
            } else {
                sessionTitle.setScaleX(1);
                sessionTitle.setScaleY(1);
            }
            blackGradient.setAlpha(scrollProgress);
            // The black overlay fades as the gradient appears; progress 0.5 gives gradient 0.5 and
            // overlay 0.3.
            blackImage.setAlpha(1-scrollProgress-0.2f);
        }
        else {
            // align list view below collapsed header
            getListView().setClipToPadding(true);
            // The collapsed layout starts rows one pixel below the collapsed header height and
            // clips them at the padding.
            getListView().setPadding(0, collapsedHeight+1, 0, 0);

            // keep header at its collapsed position
            bannerImage.setTranslationY(-(bannerHeight-collapsedHeight)/2);
            blackGradient.setTranslationY(-(bannerHeight-collapsedHeight));
            textArea.setTranslationY(-(bannerHeight-collapsedHeight));
            finishSessionButton.setTranslationY(-(bannerHeight-collapsedHeight));

            // update scale and alpha
            scrollProgress = collapsedHeight/(float)bannerHeight;
            sessionTitle.setPivotX(0.0f);
            sessionTitle.setPivotY(sessionTitle.getHeight());
            sessionTitle.setScaleX(scrollProgress*2);
            sessionTitle.setScaleY(scrollProgress*2);
            blackGradient.setAlpha(scrollProgress);
            blackImage.setAlpha(1-scrollProgress-0.2f);
        }
    }

    /**
     * Required by ObservableScrollViewCallbacks; only the scroll offset drives the header, so
     * touch start and end need no handling.
     */
    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * Clearing and refilling in place keeps the adapter's reference valid; callers must still call
     * notifyDataSetChanged.
     */
    private void fetchConversations() {
        // get all open conversations in session
        mConversations.clear();
        mConversations.addAll(Conversation.getOpenConversationsInSession());
    }

    void fetchQueueCount() {
        // Only the username is sent; no auth token is added to this request.
        String url = Uri.parse("http://backend.example/pending_conversations_count").buildUpon()
                .appendQueryParameter("username", mUsername).build().toString();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    // A missing or non-integer field throws and is caught below, leaving the queue
                    // label unchanged.
                    int queueCount = json.getInt("pending_conversations_count");
                    // A positive count shows text such as 3 followed by the plural form; zero or
                    // less hides the label and its space.
                    if (queueCount > 0) {
                        sessionQueue.setText(String.valueOf(queueCount) + " " +
                                getResources().getQuantityString(R.plurals.users_in_queue, queueCount));
                        sessionQueue.setVisibility(View.VISIBLE);
                    }
                    else
                        sessionQueue.setVisibility(View.GONE);
                } catch (Exception ex) {
                    Log.e(TAG, "Exception: " + ex);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Any failure to load the count also hides the progress indicator and shows the
                // connection error toast.
                conversationsFailAction();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                conversationsFailAction();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                conversationsFailAction();
            }
        });
    }

    /**
     * Archives and deletes the session locally, clears notifications, then asks the server to
     * finish the session; the local steps run before and regardless of the server response.
     */
    void doFinishSession() {
        // show progress
        progressIndicator.setVisibility(View.VISIBLE);

        // archive session conversations
        List<Conversation> conversations = Conversation.getAllConversationsInSession();
        // An empty session skips archiving and deletion but still clears notifications and
        // contacts the server.
        if (conversations.size() > 0) {
            ArchiveHandler.archiveSession(getActivity(), mUsername, mSessionTitle, mSessionProfileImage,
                    conversations);

            // delete session conversations
            for (Conversation conversation: conversations) {
                // Each conversation's messages are deleted by conversation id before the
                // conversation row itself, so no messages remain pointing at a deleted
                // conversation.
                new Delete().from(Message.class).where("conversation = ?", conversation.getId()).execute();
                conversation.delete();
            }
        }

        // cancel notifications
        NotificationManager notificationManager =
                (NotificationManager)getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification from the app, not only those for this session's
        // conversations.
        notificationManager.cancelAll();

        // send via GET to server, follow up with local clean up
        String url = Uri.parse("https://backend.example/finish_session").buildUpon()
                .appendQueryParameter("username", mUsername)
                .appendQueryParameter("user_auth_key", PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, "")).build().toString();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    // Only a status of OK counts as success; any other value shows the connection
                    // error, and a missing field is caught and logged.
                    String status = json.getString("status");
                    if (status.equals("OK")) {
                        // reset session name, profile pic and banner image
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
                        // Removing the keys resets the cached session name and images, so a new
                        // session starts from empty strings in onCreate.
                        prefs.edit().remove(SESSION_NAME_KEY).apply();
                        prefs.edit().remove(SESSION_PROFILE_IMAGE_KEY).apply();
                        prefs.edit().remove(SESSION_BANNER_IMAGE_KEY).apply();

                        Activity activity = getActivity();
                        // The activity may be gone when the response arrives; the preferences are
                        // still cleared, but UI updates and interface calls are skipped.
                        if (activity != null) {
                            progressIndicator.setVisibility(View.GONE);
                            ((ConversationsInterface)activity).conversationsInterfaceCheckSessionStatus();
                            ((ConversationsInterface)activity).conversationsInterfaceUpdateTabView(0);
                        }
                    } else {
                        conversationsFailAction();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Exception: " + ex);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                conversationsFailAction();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                conversationsFailAction();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                conversationsFailAction();
            }
        });
    }

    /**
     * Shared by every failed request: hides the progress indicator and shows a long connection
     * error toast.
     */
    void conversationsFailAction() {
        progressIndicator.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getResources().getString(R.string.connection_error_message),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // People and archive each open their own activity; other items go to the superclass.
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.action_people:
                Intent peopleIntent = new Intent(getActivity(), PeopleActivity.class);
                startActivity(peopleIntent);
                break;
            case R.id.action_archive:
                Intent archiveIntent = new Intent(getActivity(), ArchiveActivity.class);
                startActivity(archiveIntent);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Counts conversations, not messages: three unread session conversations with 2, 5 and 1
     * unread messages give a badge of 3. The query runs against the database, independent of
     * mConversations.
     */
    void updateBadges() {
        // count unread open conversations in session
        List<Conversation> conversations = new Select().from(Conversation.class)
                .where("unreadCount > ?", 0)
                .and("inSession = ?", true)
                .and("isClosed = ?", false).execute();

        // update badge
        Activity activity = getActivity();
        // Skipped when the fragment is detached; when attached, the cast requires the activity to
        // implement ConversationsInterface.
        if (activity != null)
            ((ConversationsInterface) activity).conversationsInterfaceUpdateTabView(conversations.size());

        // update shortcut
        MainActivity.updateShortcutBadge(mApplicationContext);
    }
}
