/*
 * Lists the archived conversations of one archive session, chosen by a row id passed in the
 * launching activity's intent extras. onCreate loads that session row. onResume re-queries its
 * conversations into a shared list and builds a new adapter over that list. Tapping a row opens
 * the archived chat with that conversation's nick and id. A long-press menu offers delete behind a
 * confirmation dialog; deleting removes the conversation's archived messages, then the
 * conversation row, and refills the same list in place. The adapter styles each row from its
 * unread count, last-message sender and a color derived from the nick.
 */
package com.garrovel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

public class ArchiveConversationsActivityFragment extends ListFragment {

    /**
     * Intent extra key for the archive session's row id; onCreate unboxes it as a long, so the
     * launcher must put a long value under this key.
     */
    public static final String ARCHIVE_SESSION_ID = "archive_session_id";

    /**
     * Backing list shared with the adapter: fetchArchiveConversations clears and refills this same
     * object, so notifyDataSetChanged shows new rows without a new adapter.
     */
    List<ArchiveConversation> mArchiveConversations = new ArrayList<>();
    ArchiveConversationAdapter mAdapter;
    ArchiveSession mArchiveSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The launching intent must carry this extra; a missing value fails at the unboxing cast
        // before any query runs.
        long archiveSessionId = (long)getActivity().getIntent().getExtras().get(ARCHIVE_SESSION_ID);
        // Loads the single ArchiveSession row with this id; fetchArchiveConversations later
        // queries conversations belonging to it.
        mArchiveSession = new Select().from(ArchiveSession.class).where("id = ?", archiveSessionId).executeSingle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-querying on every resume lets changes made while this screen was hidden, such as in
        // the archived chat, show on return.
        fetchArchiveConversations();
        // A fresh adapter is made on each resume; onContextItemSelected reads rows through
        // mAdapter, so it must be set before any long-press.
        mAdapter = new ArchiveConversationAdapter(mArchiveConversations);
        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_archive_conversations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView listView = getListView();
        registerForContextMenu(listView);
        // Disabled transcript mode stops the list from jumping to the bottom when its data
        // changes.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent archiveChatIntent = new Intent(getActivity(), ArchiveChatActivity.class);
                // The clicked row's nick and database id go to the archived chat screen under keys
                // defined by ArchiveChatActivityFragment.
                archiveChatIntent.putExtra(ArchiveChatActivityFragment.nickKey, ((ArchiveConversation) listView.getItemAtPosition(i)).fromNick);
                archiveChatIntent.putExtra(ArchiveChatActivityFragment.archiveConversationIdKey, ((ArchiveConversation) listView.getItemAtPosition(i)).getId());
                startActivity(archiveChatIntent);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_archive_conversations, menu);
    }

    /**
     * Clearing first means a refill replaces rows instead of appending duplicates; the list object
     * itself is kept because the adapter holds it.
     */
    private void fetchArchiveConversations() {
        mArchiveConversations.clear();
        mArchiveConversations.addAll(ArchiveConversation.getAllConversationsInSession(mArchiveSession));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The action-bar home button behaves like the back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The menu info gives the long-pressed row's position, used as an index into mAdapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int position = info.position;
        // Declared final so the dialog's button listener can still use it after this method
        // returns.
        final ArchiveConversation archiveConversation = mAdapter.getItem(position);

        switch (item.getItemId()) {
            case R.id.menu_item_delete:
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getText(R.string.delete))
                        .setMessage(getText(R.string.delete_confirmation))
                        .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Deletion runs only from the positive button; the negative button
                                // has a null listener and just closes the dialog.
                                deleteArchiveConversation(archiveConversation);
                            }
                        })
                        .setNegativeButton(getText(R.string.no), null)
                        .show();
                break;
            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    void deleteArchiveConversation(ArchiveConversation archiveConversation) {
        // Delete the archive messages first
        new Delete()
                .from(ArchiveMessage.class)
                .where("conversation = ?", archiveConversation.getId())
                .execute();

        // Delete the archive conversation
        archiveConversation.delete();

        // After both deletes, refilling the shared list and notifying the adapter removes the row
        // from the screen.
        fetchArchiveConversations();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Resource id 0 is passed because getView inflates list_item_conversation itself instead of
     * using ArrayAdapter's default view.
     */
    private class ArchiveConversationAdapter extends ArrayAdapter<ArchiveConversation> {
        private ArchiveConversationAdapter(List<ArchiveConversation> archiveConversations) {
            super(getActivity(), 0, archiveConversations);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If we weren't given a view, inflate one
            final ArchiveConversation archiveConversation = getItem(position);
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_conversation, null);
            }
            // One color per row, from the nick, reused for the avatar background and, for unread
            // rows, for the nick and count text.
            final int color = Color.parseColor(WondrColor.getColorOfNick(archiveConversation.fromNick));

            // Lookup view for data population
            ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
            TextView nick = (TextView) convertView.findViewById(R.id.nick);
            TextView lastMessage = (TextView) convertView.findViewById(R.id.last_message);
            TextView lastMessageTime = (TextView) convertView.findViewById(R.id.last_message_time);
            LinearLayout conversationLayout = (LinearLayout) convertView.findViewById(R.id.conversation_layout);
            TextView unreadCount = (TextView) convertView.findViewById(R.id.unread_count);
            ImageView avatarInnerShape = (ImageView) convertView.findViewById((R.id.avatar_inner_shape));

            // Both branches set the count's visibility, the inner shape's visibility, the nick
            // color and the background, because a recycled convertView would otherwise keep the
            // previous row's styling. Unread rows get a visible count in the nick color, white
            // background and unread circle; read rows hide the count while keeping its space, show
            // a triangle only when the last message was the user's own, and use gray text on a
            // light background.
            if(archiveConversation.unreadCount > 0) {
                unreadCount.setVisibility(View.VISIBLE);
                unreadCount.setText(String.valueOf(archiveConversation.unreadCount));
                unreadCount.setTextColor(color);
                nick.setTextColor(color);
                conversationLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                avatarInnerShape.setVisibility(View.VISIBLE);
                avatarInnerShape.setImageResource(R.drawable.avatar_unread_circle);
            }
            else {
                unreadCount.setVisibility(View.INVISIBLE);
                if (archiveConversation.lastMessageFromMe) {
                    avatarInnerShape.setVisibility(View.VISIBLE);
                    avatarInnerShape.setImageResource(R.drawable.message_out_triangle);
                } else {
                    avatarInnerShape.setVisibility(View.INVISIBLE);
                }
                nick.setTextColor(Color.parseColor("#7A7A7A"));
                conversationLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));
            }

            // get the background drawable and change color
            GradientDrawable bg_shape = (GradientDrawable)avatar.getBackground();
            bg_shape.setColor(color);

            // Populate the views with data
            nick.setText(archiveConversation.fromNick);
            lastMessage.setText(archiveConversation.lastMessageBody);
            lastMessageTime.setText(archiveConversation.getLastMessageRelativeTimeString());

            return convertView;
        }
    }

}
