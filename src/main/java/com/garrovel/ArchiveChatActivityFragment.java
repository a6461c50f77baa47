/*
 * Displays the messages of one archived conversation, whose id comes from the hosting activity's
 * intent, as incoming and outgoing bubbles. Each resume reloads the messages, marks the
 * conversation read by zeroing its unreadCount, rebuilds the adapter and scrolls to the last row.
 * Tapping a message toggles its timestamp, keeping at most one visible by hiding the previously
 * tapped one, and a long-press menu copies a message's text.
 */
package com.garrovel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.query.Update;

import java.util.ArrayList;
import java.util.List;

public class ArchiveChatActivityFragment extends Fragment {

    /**
     * Intent extra keys, also used by ArchiveActivityFragment and ArchiveChatActivity when opening
     * this screen.
     */
    public static String nickKey = "chat_nick_key";
    public static String archiveConversationIdKey = "archive_conversation_id_key";

    ArchiveChatAdapter mAdapter;
    ListView mArchiveChatListView;
    TextView mPreviousTimeDisplay;
    /**
     * Widest a message's text may grow, set in onCreate to three quarters of the screen width.
     */
    int maxWidth;
    List<ArchiveMessage> mArchiveMessages = new ArrayList<>();
    private long mArchiveConversationId;
    /**
     * Position of the row whose timestamp was last toggled; -1 means none has been tapped yet.
     */
    int mTimeDisplayPosition = -1;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // Example: a screen 1080 pixels wide gives a maximum of 810.
        maxWidth = (int) (width * 0.75);
        mArchiveConversationId = getActivity().getIntent().getExtras().getLong(archiveConversationIdKey);
    }

    @Override
    public void onResume(){
        super.onResume();
        fetchArchiveMessagesForCurrentConversation();
        // A new adapter each resume, over the same refilled list.
        mAdapter = new ArchiveChatAdapter(mArchiveMessages);
        mArchiveChatListView.setAdapter(mAdapter);
        // Selecting the last index scrolls the list to its final row.
        mArchiveChatListView.setSelection(mAdapter.getCount()-1);
        mArchiveChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When a different row is tapped, the earlier timestamp is hidden first so only
                // one stays visible; tapping the same row just toggles it below.
                if(mTimeDisplayPosition >= 0){
                    if(position != mTimeDisplayPosition){
                        mPreviousTimeDisplay.setVisibility(View.GONE);
                    }
                }
                TextView currentItem = (TextView) view.findViewById(R.id.chat_message_time);

                // Example: tap row 3 and its time appears; tap row 5 and row 3's hides while row
                // 5's appears; tap row 5 again and it hides.
                if(currentItem.getVisibility() == View.GONE){
                    currentItem.setVisibility(View.VISIBLE);
                }else{
                    currentItem.setVisibility(View.GONE);
                }
                mTimeDisplayPosition = position;
                mPreviousTimeDisplay = currentItem;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archive_chat, container, false);
        mArchiveChatListView = (ListView) view.findViewById(R.id.chat_listview);
        registerForContextMenu(mArchiveChatListView);
        return view;
    }

    private void fetchArchiveMessagesForCurrentConversation(){
        mArchiveMessages.clear();
        mArchiveMessages.addAll(ArchiveMessage.getAllMessagesInArchiveConversation(mArchiveConversationId));
        // Opening the conversation resets its stored unread counter to zero.
        new Update(ArchiveConversation.class).set("unreadCount = 0").where("Id = ?", mArchiveConversationId).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                getActivity().onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.context_menu_chat, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The position indexes mArchiveMessages, the same list the adapter shows.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        switch (item.getItemId()){
            case R.id.menu_item_copy:
                // Copies the message body as plain text to the system clipboard; any other menu
                // item leaves handled false.
                String copyText = mArchiveMessages.get(position).body;
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", copyText);
                clipboard.setPrimaryClip(clip);
                handled = true;
                break;
        }
        return handled;
    }

    private class ArchiveChatAdapter extends ArrayAdapter<ArchiveMessage> {

        private ArchiveChatAdapter(List<ArchiveMessage> messages) {
            super(getActivity(), 0, messages);
        }

        @Override
        public int getViewTypeCount(){
            // Two row types, outgoing and incoming, so a recycled convertView always comes from
            // the matching layout and inflating only on null is enough.
            return 2;
        }

        @Override
        public int getItemViewType(int position){
            ArchiveMessage archiveMessage = getItem(position);
            // 0 for the user's own messages, 1 for received ones.
            return archiveMessage.fromMe? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ArchiveMessage archiveMessage = getItem(position);
            if (convertView == null) {
                if(archiveMessage.fromMe){
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_message_out, null);
                }
                else{
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_message_in, null);
                }
            }

            // The outgoing layout's status icon, resend button and progress bar are hidden,
            // leaving only the message text and time.
            if(archiveMessage.fromMe){
                ImageView statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);
                ImageButton resendButton = (ImageButton) convertView.findViewById(R.id.resend_button);
                ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                statusIcon.setVisibility(View.INVISIBLE);
                resendButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            TextView chatMessageText = (TextView) convertView.findViewById(R.id.chat_message_text);
            chatMessageText.setText(archiveMessage.body);
            chatMessageText.setMaxWidth(maxWidth);
            TextView messageTime = (TextView) convertView.findViewById(R.id.chat_message_time);
            // The stored time is divided by 10000 and passed as milliseconds, formatted as date
            // and time separately and joined with ", ".
            messageTime.setText(DateUtils.formatDateTime(getActivity(), archiveMessage.time/10000, DateUtils.FORMAT_SHOW_DATE) + ", " + DateUtils.formatDateTime(getActivity(), archiveMessage.time/10000, DateUtils.FORMAT_SHOW_TIME));
            // Timestamps start hidden on each bind, so one shown by a tap is hidden again whenever
            // its row is rebound.
            messageTime.setVisibility(View.GONE);
            return convertView;
        }
    }
}
