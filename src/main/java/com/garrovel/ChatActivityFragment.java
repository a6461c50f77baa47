/*
 * Shows one chat conversation as a list of message bubbles read from the local database, and posts
 * new messages to a chat server over HTTP. Each change is saved to the database first and then
 * reloaded into mMessages, which ChatAdapter displays; server replies and local broadcasts of
 * incoming messages trigger the same reload. The conversation id comes from the launching intent
 * and may be a negative placeholder until a real row is created or found. Menu actions archive,
 * delete, close or block the conversation and then leave the screen.
 */
package com.garrovel;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list fragment that also receives follow and unfollow callbacks from ProfilePopupFragment, so
 * the popup and this screen's follow button stay in step.
 */
public class ChatActivityFragment extends ListFragment implements ProfilePopupFragment.FollowActionInterface {

    static final String TAG = "ChatActivityFragment";

    /**
     * The one list instance the adapter wraps; it is cleared and refilled in place on every
     * reload, never replaced, so the adapter keeps seeing current data.
     */
    List<Message> mMessages = new ArrayList<>();
    ChatAdapter mAdapter;
    /**
     * Widest a message bubble may grow, in pixels, set once in onCreate.
     */
    int maxWidth;
    Ringtone mSendTone;
    boolean mPlaySoundSetting;
    Context mApplicationContext;

    // views
    EditText messageEditText;
    ImageButton sendButton;
    LinearLayout sessionHeader;
    AutoResizeTextView sessionName;
    TextView mPreviousTimeDisplay;

    // variables
    String mUsername;
    /**
     * List position whose time label is open, or -1 when none has been opened yet.
     */
    int mTimeDisplayPosition = -1;
    boolean isFollowing = false;
    /**
     * Becomes true only after the pending-order reply has filled the info bar, so later reloads
     * and send replies stop asking for it again.
     */
    boolean isInfoBarSet = false;
    TextView infoBar;
    LinearLayout followButton;
    /**
     * Height of the info bar, measured after the first layout; the slide-in and slide-out
     * animations move the bar by this distance.
     */
    float animationYDelta;

    /**
     * Read from the intent extras. -1 and -2 are placeholders for a conversation that has no
     * database row yet; sendMessage swaps them for the new row id.
     */
    private long mConversationId;
    private String mNick;
    private String mSessionName;
    private String mSessionProfileImage;

    /**
     * Intent extra keys that the launching activity must fill; onCreate reads all four.
     */
    public static final String conversationIdKey = "conversation_id_key";
    public static final String nickKey = "chat_nick_key";
    public static final String sessionNameKey = "session_name_key";
    public static final String sessionProfileImageKey = "session_profile_image_key";

    /**
     * Runs for each incoming-message broadcast while the fragment is resumed. With the -2
     * placeholder it first tries to find the conversation by nick; if none exists yet it returns
     * without reloading. Otherwise it reloads messages and refreshes the list.
     */
    private BroadcastReceiver mIncomingChatMessageEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mConversationId == -2) {
                Conversation conversation = Conversation.findConversationByNick(mNick);
                if (conversation == null) {
                    return;
                }
                mConversationId = conversation.getId();
            }

            fetchMessagesForCurrentConversation();
            if (mAdapter != null){
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored username is later sent as the caller's identity in the follow and block
        // requests.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUsername = sharedPreferences.getString(PubnubHandler.USERNAME_KEY, null);
        setHasOptionsMenu(true);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float screenWidth = displaymetrics.widthPixels;
        // Bubbles are capped at three quarters of the screen width; for example, a 1080-pixel-wide
        // screen gives a maxWidth of 810.
        maxWidth = (int) (screenWidth * 0.75);

        mApplicationContext = getActivity().getApplicationContext();

        // Bundle.getLong returns 0 when the key is missing, so an intent without this extra gets
        // id 0 rather than a placeholder.
        mConversationId = getActivity().getIntent().getExtras().getLong(conversationIdKey);
        Bundle extras = getActivity().getIntent().getExtras();
        mNick = extras.getString(nickKey);
        mSessionName = extras.getString(sessionNameKey);
        mSessionProfileImage = extras.getString(sessionProfileImageKey);

        // send tone
        mSendTone = RingtoneManager.getRingtone(getActivity(), Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getActivity().getPackageName() + "/" + R.raw.send));
    }

    @Override
    public void onResume(){
        super.onResume();
        // Read on every resume, so a change made in the settings screen applies when the user
        // comes back.
        mPlaySoundSetting = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("settings_sound_key", true);

        NotificationManager notificationManager = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification posted under this nick with id 0; closeConversation cancels
        // with the same tag and id.
        notificationManager.cancel(mNick, 0);
        // While this chat is visible the listener service is given this nick; onPause clears it
        // again.
        WondrGcmListenerService.DISCARD_NOTIFICATIONS_NICK = mNick;

        // messages
        fetchMessagesForCurrentConversation();
        // A new adapter is built on each resume over the same mMessages list.
        mAdapter = new ChatAdapter(mMessages);
        ListView listView = getListView();
        listView.setAdapter(mAdapter);
        // Scrolls to the newest message, the last row; with an empty list the position is -1.
        listView.setSelection(mAdapter.getCount() - 1);
        // Tapping a row toggles its time label. When a different row is tapped, the label opened
        // before is hidden first, so at most one label is open from taps. The tapped position and
        // label are then remembered for the next tap.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The check on -1 keeps mPreviousTimeDisplay from being used before any row has
                // been tapped.
                if (mTimeDisplayPosition >= 0 && position != mTimeDisplayPosition) {
                    mPreviousTimeDisplay.setVisibility(View.GONE);
                }

                TextView currentItem = (TextView) view.findViewById(R.id.chat_message_time);

                if (currentItem.getVisibility() == View.GONE) {
                    currentItem.setVisibility(View.VISIBLE);
                } else {
                    currentItem.setVisibility(View.GONE);
                }

                mTimeDisplayPosition = position;
                mPreviousTimeDisplay = currentItem;
            }
        });

        // this is a local broadcast manager and will only be visible to this app
        LocalBroadcastManager.getInstance(mApplicationContext).registerReceiver(mIncomingChatMessageEventReceiver,
                new IntentFilter(PubnubHandler.INCOMING_CHAT_MESSAGE_EVENT));

        // A session conversation may have been saved since onCreate, for example by a message that
        // arrived while paused. Looking it up by nick here lets the screen load it right away.
        if (mConversationId == -2) {
            Conversation conversation = Conversation.findConversationByNick(mNick);
            if (conversation != null) {
                mConversationId = conversation.getId();
                fetchMessagesForCurrentConversation();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        // Undoes both steps from onResume so that no broadcast reaches the fragment while it is
        // paused.
        super.onPause();
        WondrGcmListenerService.DISCARD_NOTIFICATIONS_NICK = null;
        LocalBroadcastManager.getInstance(mApplicationContext).unregisterReceiver(mIncomingChatMessageEventReceiver);
    }

    /**
     * Asks the server for the users this user follows. If mNick is in the returned array, the
     * fragment marks itself following and labels the button unfollow; either way the follow button
     * is then made visible. Parse errors are logged, and the button then stays as it was.
     */
    void checkFollowing(){
        // Both query values are URL-encoded by the Uri builder. A missing auth token is sent as an
        // empty string.
        String url = Uri.parse("https://api.chatservice.example/get_following").buildUpon()
                .appendQueryParameter("username", mUsername)
                .appendQueryParameter("user_auth_key", PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, "")).build().toString();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url,
                new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            for (int i=0;i<response.length();i++){
                                if (response.getJSONObject(i).getString("username").equals(mNick)){
                                    isFollowing = true;
                                    ((TextView)followButton.findViewById(R.id.chat_follow_text)).setText(R.string.unfollow);
                                    followButton.setVisibility(View.VISIBLE);
                                    return;
                                }
                            }
                            followButton.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            Log.e(TAG, "Exception: " + e );
                        }
                    }
                }
        );
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewTreeObserver vto = view.getViewTreeObserver();
        // Waits for the first layout pass so that the info bar has a real height. The listener
        // removes itself, so it runs only once; the removal method was renamed in Jelly Bean,
        // hence the version check.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The height is stored before the bar is hidden, because a hidden (GONE) view
                // takes no space in later layouts.
                animationYDelta = infoBar.getHeight();
                infoBar.setVisibility(View.GONE);

            }
        });

        // Needs followButton, which onCreateView assigned before this call.
        checkFollowing();

        // resizing the text
        if (sessionName != null) {
            // sessionName is set only when the session header is shown, that is, when the
            // conversation id is -1.
            sessionName.resizeText(sessionName.getWidth(), sessionName.getHeight());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The font is loaded from assets on every view creation and used only for the session
        // title.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "EurekaSansPro-Regular.otf");

        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        infoBar = (TextView) v.findViewById(R.id.chat_info_bar);

        // send button and message box
        messageEditText = (EditText) v.findViewById(R.id.messageEditText);
        sendButton = (ImageButton) v.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is ignored; for example, "   " sends nothing, and
                // "  hi " is sent and trimmed to "hi" in sendMessage.
                if (!messageEditText.getText().toString().trim().equals("")) {
                    sendMessage(messageEditText.getText().toString());
                    messageEditText.setText("");
                }
            }
        });

        sessionHeader = (LinearLayout) v.findViewById(R.id.session_header);

        // The session header appears only for the -1 placeholder. Every other id, -2 included,
        // hides it and puts the cursor straight into the message box.
        if (mConversationId != -1) {
            sessionHeader.setVisibility(View.GONE);
            messageEditText.requestFocus();

        } else {

            sessionName = (AutoResizeTextView) sessionHeader.findViewById(R.id.session_header_title);
            sessionName.setText(mSessionName);
            sessionName.setTypeface(typeface);

            TextView sessionUsername = (TextView) sessionHeader.findViewById(R.id.session_header_username);
            sessionUsername.setText("@" + mNick);

            CircleImageView sessionProfileImage = (CircleImageView) sessionHeader.findViewById(R.id.session_header_profile_image);
            // Opens the profile popup for this nick, passing the current follow state so that the
            // popup starts with the same label. The nick is used as the fragment tag.
            sessionProfileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("profile_popup_username_key", mNick);
                    args.putBoolean("profile_popup_follow_key", isFollowing);
                    ProfilePopupFragment frag = ProfilePopupFragment.newInstance(args);
                    frag.show(getActivity().getSupportFragmentManager(), mNick);
                }
            });

            Picasso.with(getActivity())
                    .load(mSessionProfileImage)
                    .placeholder(R.drawable.profile_picture_placeholder)
                    .resizeDimen(R.dimen.me_profile_image_size, R.dimen.me_profile_image_size)
                    .centerCrop()
                    .noFade()
                    .into(sessionProfileImage);

            // The first tap on the message box slides the session header up by its own height
            // while fading it to 20% opacity. fillAfter holds the final frame until the end
            // listener hides the header. The listener then removes itself, so the animation runs
            // once.
            messageEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Disabled from the moment the header starts to leave; nothing shown here
                    // enables it again.
                    followButton.setEnabled(false);

                    // animation for the session header
                    AnimationSet anim = new AnimationSet(true);
                    anim.setDuration(getResources().getInteger(R.integer.animation_duration));
                    anim.setFillAfter(true);
                    TranslateAnimation translateAnim = new TranslateAnimation(0, 0, 0, -sessionHeader.getHeight());
                    AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.2f);
                    anim.addAnimation(translateAnim);
                    anim.addAnimation(alphaAnim);

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            sessionHeader.setVisibility(View.GONE);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });

                    // actionBar
                    ((AnonChatActivity) getActivity()).getAnonChatActionBar();

                    sessionHeader.startAnimation(anim);
                    messageEditText.setOnClickListener(null);

                }
            });
        }

        followButton = (LinearLayout) v.findViewById(R.id.chat_follow_button);
        // Changes the label, sends the matching follow or unfollow call and then flips
        // isFollowing. The label is chosen from the state before the flip.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFollowing){
                    ((TextView)followButton.findViewById(R.id.chat_follow_text)).setText(R.string.follow);
                    PubnubHandler.unfollowUser(mUsername, mNick);
                } else {
                    ((TextView)followButton.findViewById(R.id.chat_follow_text)).setText(R.string.unfollow);
                    PubnubHandler.followUser(mUsername, mNick);
                }

                isFollowing = !isFollowing;
            }
        });

        ListView listView = (ListView) v.findViewById(android.R.id.list);
        // Long-pressing a message opens the menu inflated in onCreateContextMenu, whose copy
        // action is handled in onContextItemSelected.
        registerForContextMenu(listView);

        return v;
    }

    /**
     * Reloads the conversation's messages into the shared list, sets its unread count to zero,
     * refreshes the launcher badge and then updates the input area from the conversation row.
     * Callers still have to notify the adapter. It touches messageEditText and sendButton, so it
     * may only run once the view exists.
     */
    private void fetchMessagesForCurrentConversation() {
        mMessages.clear();
        mMessages.addAll(Message.getAllMessagesInConversation(mConversationId));

        // With a placeholder id no row matches, so this update and the select below do nothing,
        // and c is null.
        new Update(Conversation.class)
                .set("unreadCount = 0")
                .where("Id = ?", mConversationId)
                .execute();

        // updating badge count
        MainActivity.updateShortcutBadge(mApplicationContext);

        Conversation c = new Select()
                .from(Conversation.class)
                .where("id = ?", mConversationId)
                .executeSingle();

        if (c != null) {
            // The info bar is requested only once per fragment, and only when the server has
            // already stored a colour name on the conversation.
            if (!isInfoBarSet && c.colorName != null) {
                setInfoBar(c.colorName);
            }
            // Once the other side has left, the text box shows a notice and is disabled, and the
            // send button turns into a close button. The close action depends on the host
            // activity.
            if (c.isAbandoned) {
                messageEditText.setText(R.string.user_left_conversation);
                messageEditText.setEnabled(false);
                sendButton.setImageResource(R.drawable.close_button_selector);
                sendButton.setBackgroundResource(R.drawable.close_button_background);

                final Conversation conversation = new Select()
                        .from(Conversation.class)
                        .where("Id = ?", mConversationId)
                        .executeSingle();

                // in a chat: close the conversation; otherwise archive and clear the session
                OnClickListener buttonListener;
                // Inside ChatActivity the conversation is only marked closed. Elsewhere it is
                // archived, its messages are deleted and then the row is deleted. Both paths leave
                // the screen afterwards.
                if (getActivity() instanceof ChatActivity) {
                    buttonListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            conversation.isClosed = true;
                            conversation.save();
                            getActivity().onBackPressed();
                        }
                    };
                } else {
                    buttonListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            List<Conversation> conversations = new ArrayList<>();
                            conversations.add(conversation);
                            ArchiveHandler.archiveSession(getActivity(), conversation.fromNick,
                                    conversation.sessionName, conversation.sessionProfileImage, conversations);
                            new Delete().from(Message.class)
                                    .where("conversation = ?", conversation.getId())
                                    .execute();
                            conversation.delete();

                            getActivity().onBackPressed();
                        }
                    };
                }
                sendButton.setOnClickListener(buttonListener);
            }
        }

    }


    /**
     * "err_blocked" paints the bar in a fixed colour, shows the blocked text and disables input at
     * once. Any other value is treated as the user's anonymous nick and fills the bar only after
     * the pending-order request succeeds. The bar background must be a GradientDrawable or the
     * casts fail.
     */
    void setInfoBar(String colorName){
        switch (colorName) {
            case "err_blocked":
                final String colorCode = "#18b1bb";
                int color = Color.parseColor(colorCode);
                GradientDrawable bgShape = (GradientDrawable) infoBar.getBackground();
                bgShape.setColor(color);
                infoBar.setText(getResources().getString(R.string.blocked_message));
                showInfoBar();
                messageEditText.setEnabled(false);
                sendButton.setEnabled(false);
                // The blocked branch leaves isInfoBarSet false, so a later reload with a colour
                // name can still request the pending-order text.
                break;

            default:
                // Asks the server where this anonymous nick stands in the session owner's queue.
                String url = Uri.parse("http://api.chatservice.example/pending_order").buildUpon()
                        .appendQueryParameter("session_owner", mNick)
                        .appendQueryParameter("anon_nick", colorName).build().toString();

                AsyncHttpClient client = new AsyncHttpClient();
                client.get(url,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);

                                try {

                                    // The bar colour comes from the nick, not from the server
                                    // reply.
                                    String colorCode = WondrColor.getColorOfNick(colorName);
                                    int color = Color.parseColor(colorCode);
                                    GradientDrawable bgShape = (GradientDrawable) infoBar.getBackground();
                                    bgShape.setColor(color);

                                    String text = getResources().getString(R.string.writing_as) + " " + colorName;

                                    Log.e(TAG, "Response: " + response);
                                    // The queue line is added only when status is "OK". For
                                    // example, a reply with pending_order 3 gives two lines: the
                                    // writing-as text with the nick, then the queue label followed
                                    // by 3.
                                    if (response.optString("status").equals("OK")) {
                                        text += "\n" + getResources().getString(R.string.queue_no) + " " + String.valueOf(response.getInt("pending_order"));
                                    }
                                    infoBar.setText(text);
                                    showInfoBar();
                                    isInfoBarSet = true;

                                    // The first tap in the message box after the bar appears
                                    // slides the bar down by animationYDelta and hides it when the
                                    // slide ends. The listener clears itself so this happens once,
                                    // and the 500 ms delay holds the start of the slide back by
                                    // half a second.
                                    messageEditText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, animationYDelta);
                                            animation.setDuration(getResources().getInteger(R.integer.animation_duration));
                                            animation.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {}
                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    infoBar.setVisibility(View.GONE);
                                                }
                                                @Override
                                                public void onAnimationRepeat(Animation animation) {}
                                            });

                                            infoBar.setOnFocusChangeListener(null);
                                            messageEditText.setOnClickListener(null);
                                            infoBar.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    infoBar.startAnimation(animation);
                                                }
                                            }, 500);
                                        }
                                    });

                                } catch (Exception e) {
                                }
                            }
                        }
                );
                break;
        }
    }

    /**
     * Slides the bar from animationYDelta below its place up into position. It is made visible at
     * the start of the slide, so it never shows before it begins to move.
     */
    void showInfoBar(){
        TranslateAnimation animation = new TranslateAnimation(0, 0, animationYDelta, 0);
        animation.setDuration(getResources().getInteger(R.integer.animation_duration));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                infoBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        infoBar.startAnimation(animation);
    }

    /**
     * Binds messages to two row layouts, outgoing and incoming. The base ArrayAdapter gets
     * resource 0 because getView inflates rows itself.
     */
    private class ChatAdapter extends ArrayAdapter<Message> {
        private ChatAdapter(List<Message> messages) {
            super(getActivity(), 0, messages);
        }

        /**
         * Two view types make the ListView recycle outgoing rows only as outgoing rows and
         * incoming rows only as incoming rows, so a reused convertView always has the right
         * layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Message m = getItem(position);

            return m.fromMe ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Message message = getItem(position);

            if (convertView == null) {
                if (message.fromMe) {
                    convertView = getActivity().getLayoutInflater()
                            .inflate(R.layout.list_item_message_out, null);
                } else {
                    convertView = getActivity().getLayoutInflater()
                            .inflate(R.layout.list_item_message_in, null);
                }
            }

            // Status icon, resend button and spinner are reset before the switch, because a
            // recycled row may still show the state of another message. A status outside -1 to 2
            // keeps just the reset state.
            if (message.fromMe) {
                ImageView statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);
                ImageButton resendButton = (ImageButton) convertView.findViewById(R.id.resend_button);
                ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);

                statusIcon.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.INVISIBLE);

                // -1: failed, 0: pending, 1: delivered to server, 2: delivered to client
                switch (message.getStatus()) {
                    case -1:
                        statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.status_icon_delivery_error));
                        resendButton.setVisibility(View.VISIBLE);
                        // Retrying resends the same Message object; sendMessageToServer sets it
                        // back to pending and saves it before posting again.
                        resendButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendMessageToServer(message);
                            }
                        });
                        break;
                    case 0:
                        statusIcon.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.status_icon_delivered_to_server));
                        break;
                    case 2:
                        statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.status_icon_delivered_to_client));
                        break;
                }
            }

            TextView chatMessageText = (TextView) convertView.findViewById(R.id.chat_message_text);
            chatMessageText.setMaxWidth(maxWidth);
            chatMessageText.setText(message.body);


            TextView messageTime = (TextView) convertView.findViewById(R.id.chat_message_time);
            // Times are stored as milliseconds multiplied by 10,000 (see sendMessage), so they are
            // divided back before formatting. For example, 10,000,000 becomes 1,000 ms after the
            // epoch.
            messageTime.setText(
                    DateUtils.formatDateTime(getActivity(), message.time / 10000L, DateUtils.FORMAT_SHOW_DATE)
                    + ", " +
                    DateUtils.formatDateTime(getActivity(), message.time / 10000L, DateUtils.FORMAT_SHOW_TIME)
            );

            // set the visibility of the text again to GONE as convertView is reused
            messageTime.setVisibility(View.GONE);

            return convertView;

        }
    }

    /**
     * Saves the message locally and then hands it to sendMessageToServer. A placeholder id first
     * creates a new conversation row, and from then on mConversationId holds the real id.
     */
    private void sendMessage(String message) {

        String s = message.trim();
        // The time is kept in milliseconds times 10,000 so that it matches the server time that
        // replaces it on success. For example, 1,000 ms is stored as 10,000,000.
        long currentTime = System.currentTimeMillis() * 10000;

        // -1: new conversation outside a session, -2: new conversation in a session
        if (mConversationId == -1 || mConversationId == -2) {
            Conversation c = new Conversation();
            c.fromNick = mNick;
            c.unreadCount = 0;
            if (mConversationId == -1) {
                c.inSession = false;
            }
            if (mConversationId == -2) {
                c.inSession = true;
            }
            c.sessionName = mSessionName;
            c.sessionProfileImage = mSessionProfileImage;
            c.save();
            mConversationId = c.getId();
        }

        // Read back by id after a possible insert. A positive id with no matching row leaves c
        // null, and the next line then throws.
        Conversation c = new Select()
                .from(Conversation.class)
                .where("Id = ?", mConversationId)
                .executeSingle();

        // The conversation's summary fields are updated before sending, so the last message shows
        // even if delivery fails.
        c.lastMessageBody = s;
        c.lastMessageFromMe = true;
        c.lastMessageTime = currentTime;
        c.save();

        Message m = new Message();
        m.fromMe = true;
        m.body = s;
        m.time = currentTime;
        m.conversation = c;

        sendMessageToServer(m);
    }

    /**
     * Marks the message pending, saves it and shows it right away, then posts it. Every reply
     * handler saves a final status, reloads the list and notifies the adapter. Session and
     * non-session conversations are posted to different server paths.
     */
    private void sendMessageToServer(final Message m) {

        m.status = 0;
        m.save();

        fetchMessagesForCurrentConversation();
        if (mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }

        AsyncHttpClient client = new AsyncHttpClient();

        String url;

        if (m.conversation.inSession) {
            url = Uri.parse("https://api.chatservice.example/msg").toString();
        } else {
            url = Uri.parse("https://api.chatservice.example/s_msg").toString();
        }

        RequestParams params = new RequestParams();
        // The sender is the shared PubnubHandler.channel, not mUsername.
        params.add("username", PubnubHandler.channel);
        params.add("to", mNick);
        params.add("msg", m.body);
        params.add("user_auth_key", PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, ""));

        // Only a JSON array reply with "Sent" at index 1 counts as delivered. Any other reply
        // form, or a failure, leaves the message at status -1.
        client.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(TAG, "Success=" + response);
                try {
                    // A blocked reply also switches the info bar to its blocked state and disables
                    // input.
                    if (response.getString("status").equals("err_blocked")) {
                        setInfoBar("err_blocked");
                    }
                } catch (Exception e){
                    Log.e(TAG, "Exception: " + e );
                }
                // Status is set to -1 whatever the object contains.
                m.status = -1;
                m.save();
                fetchMessagesForCurrentConversation();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                Log.d(TAG, "e=" + e.toString());

                m.status = -1;
                m.save();
                fetchMessagesForCurrentConversation();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                Log.d(TAG, "e=" + e.toString());

                m.status = -1;
                m.save();
                fetchMessagesForCurrentConversation();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                Log.d(TAG, "e=" + e.toString());

                m.status = -1;
                m.save();
                fetchMessagesForCurrentConversation();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                Log.d(TAG, "Success=" + jsonArray);
                try {
                    // Expected array layout, as read here: index 1 is the result word, index 2 the
                    // server time as a string, and an optional index 3 the colour name.
                    if (jsonArray.getString(1).equals("Sent")) {
                        if (mPlaySoundSetting && mSendTone != null) {
                            mSendTone.play();
                        }

                        m.status = 1;
                        // The local send time is replaced by the server's time, so the message is
                        // ordered by the server's clock.
                        m.time = Long.parseLong(jsonArray.getString(2));
                        m.save();

                        // update info bar
                        if (!isInfoBarSet && jsonArray.length() >= 4) {
                            String colorName = jsonArray.getString(3);
                            try {
                                setInfoBar(colorName);
                            } catch (Exception e){
                                Log.e(TAG, "Exception: " + e );
                            }
                            new Update(Conversation.class)
                                    .set("colorName = ?", colorName)
                                    .where("Id = ?", mConversationId)
                                    .execute();
                        }

                    } else {
                        m.status = -1;
                        m.save();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Exception: " + e );
                    m.status = -1;
                    m.save();
                }
                fetchMessagesForCurrentConversation();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_archive:
                // Archiving first sends the close message, then archives this one conversation.
                // Its messages are deleted before the conversation row itself. The screen is left
                // even when no row is found.
                Conversation conversation = new Select()
                        .from(Conversation.class)
                        .where("id = ?", mConversationId)
                        .executeSingle();

                if (conversation != null) {
                    PubnubHandler.sendCloseMessage(conversation);
                    List<Conversation> conversations = new ArrayList<>();
                    conversations.add(conversation);
                    ArchiveHandler.archiveSession(getActivity(), conversation.fromNick,
                            conversation.sessionName, conversation.sessionProfileImage, conversations);
                    new Delete().from(Message.class)
                            .where("conversation = ?", conversation.getId())
                            .execute();
                    conversation.delete();
                }
                getActivity().onBackPressed();
                return true;

            case R.id.action_delete:
                // Deleting needs confirmation. Only the positive button deletes and leaves the
                // screen; the negative button just closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getText(R.string.delete))
                        .setMessage(getText(R.string.delete_confirmation))
                        .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteConversation();
                                getActivity().onBackPressed();
                            }
                        })
                        .setNegativeButton(getText(R.string.no), null)
                        .show();
                return true;

            case R.id.action_close:
                closeConversation();
                getActivity().onBackPressed();
                return true;

            case R.id.action_block:
                // Blocking needs confirmation, and blockUser leaves the screen only after the
                // server answers with a JSON object.
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getText(R.string.block))
                        .setMessage(getText(R.string.block_confirmation))
                        .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                blockUser();
                            }
                        })
                        .setNegativeButton(getText(R.string.no), null)
                        .show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the close message, then deletes the messages by conversation id before deleting the
     * row itself. Nothing happens when the id matches no row.
     */
    void deleteConversation() {
        Conversation c = new Select()
                .from(Conversation.class)
                .where("id = ?", mConversationId)
                .executeSingle();

        if (c != null) {
            PubnubHandler.sendCloseMessage(c);

            new Delete().from(Message.class)
                    .where("conversation = ?", c.getId())
                    .execute();
            c.delete();
        }
    }

            /**
             * Sends the caller's username, the nick to block and the stored auth token as query
             * parameters. Only a JSON object reply counts as success; any exception while closing
             * is logged.
             */
            void blockUser(){
                // asks the server to block the user, then closes the conversation
                String url = Uri.parse("https://api.chatservice.example/block").buildUpon()
                        .appendQueryParameter("username", mUsername)
                        .appendQueryParameter("nick", mNick)
                        .appendQueryParameter("user_auth_key", PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, "")).build().toString();
                AsyncHttpClient client = new AsyncHttpClient();
                client.get(url,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    closeConversation();
                                    getActivity().onBackPressed();
                                } catch (Exception e){
                                    Log.e(TAG, "Exception: " + e );
                                }
                            }
                        }
                );
            }

    /**
     * Unlike delete, this keeps the row and its messages and only marks it closed after sending
     * the close message. The notification is cancelled with the same tag and id used in onResume.
     */
    void closeConversation() {

        final Conversation conversation = new Select()
                .from(Conversation.class)
                .where("id = ?", mConversationId)
                .executeSingle();
        if (conversation == null) {
            return;
        }

        PubnubHandler.sendCloseMessage(conversation);
        conversation.isClosed = true;
        conversation.save();

        // removing the notification on close.
        NotificationManager notificationManager = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(conversation.fromNick, 0);

    }

    /**
     * Adds no items of its own; the menu items handled above are not inflated here.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called back by the profile popup. It updates only the label and the flag and makes no follow
     * or unfollow call itself; as with the button, the label is picked from the state before the
     * flip.
     */
    @Override
    public void followAction(String username) {
        if (isFollowing){
            ((TextView)followButton.findViewById(R.id.chat_follow_text)).setText(R.string.follow);
        } else {
            ((TextView)followButton.findViewById(R.id.chat_follow_text)).setText(R.string.unfollow);
        }

        isFollowing = !isFollowing;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // The same menu is used for every row, whether the message is incoming or outgoing.
    MenuInflater inflater = getActivity().getMenuInflater();
    inflater.inflate(R.menu.context_menu_chat, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = false;
        // The menu info comes from the list registered in onCreateView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int listPosition = info.position;
        switch (item.getItemId()) {
            case R.id.menu_item_copy:
                // The list position is used directly as an index into mMessages, because the
                // adapter is backed by that same list.
                Message message = mMessages.get(listPosition);
                String copyText = message.body;
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", copyText);
                clipboard.setPrimaryClip(clip);
                selected = true;
                break;
        }
        // False for unhandled items, so other handlers may still take them.
        return selected;
    }
}
