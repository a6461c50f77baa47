/*
 * Lists the archived sessions stored for the signed-in user, newest archive first, and routes taps
 * either to a session's conversation list or straight into a chat. The username comes from default
 * shared preferences in onCreate; fetchListItems refills the one list instance the adapter was
 * built on, so every refresh is a refill followed by notifyDataSetChanged. A long-press menu
 * offers deletion, which after confirmation removes the session's messages, its conversations and
 * the session itself, then refreshes the list.
 */
package com.garrovel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ArchiveActivityFragment extends ListFragment {

    ArchiveAdapter mAdapter;
    String mUsername;

    /**
     * Backing list shared with mAdapter; it is cleared and refilled in place, never replaced, so
     * the adapter keeps seeing the current rows.
     */
    List<ArchiveSession> mArchiveSessions = new ArrayList<>();

    public ArchiveActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUsername = prefs.getString(PubnubHandler.USERNAME_KEY, null);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloads on every resume so sessions archived or deleted elsewhere appear; mAdapter
        // already exists here because onViewCreated runs before onResume.
        fetchListItems();
        mAdapter.notifyDataSetChanged();
    }

    void fetchListItems(){
        mArchiveSessions.clear();
        // Keeps only sessions whose localUser matches the stored username, ordered so the most
        // recently archived comes first.
        mArchiveSessions.addAll(new Select().from(ArchiveSession.class).where("localUser = ?", mUsername).orderBy("archiveTime DESC").execute());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_archive, container, false);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        registerForContextMenu(listView);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        final ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArchiveSession archiveSession = (ArchiveSession) listView.getItemAtPosition(position);
                // Sessions the user owns can hold several conversations, so they open a list of
                // them; sessions owned by others open the chat view directly.
                if(archiveSession.owner.equals(mUsername)){
                    Intent archiveConversationsIntent = new Intent(getActivity(), ArchiveConversationsActivity.class);
                    archiveConversationsIntent.putExtra("archive_session_id", archiveSession.getId());
                    startActivity(archiveConversationsIntent);
                }else{
                    // The query orders by lastMessageTime descending, so index 0 is the
                    // conversation with the latest message.
                    ArchiveConversation archiveConversation = ArchiveConversation.getAllConversationsInSession(archiveSession).get(0);
                    Intent archiveChatIntent = new Intent(getActivity(), ArchiveChatActivity.class);
                    // The nick is passed with a leading "@", which ArchiveChatActivity shows as
                    // its title.
                    archiveChatIntent.putExtra(ArchiveChatActivityFragment.nickKey, "@" + archiveConversation.fromNick);
                    archiveChatIntent.putExtra(ArchiveChatActivityFragment.archiveConversationIdKey, archiveConversation.getId());
                    startActivity(archiveChatIntent);
                }
            }
        });

        // Built here because the list view only exists once the view has been created.
        mAdapter = new ArchiveAdapter(mArchiveSessions);
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.context_menu_archive, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The menu info's position indexes the adapter, which is backed by mArchiveSessions.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        // Final so the dialog's button listener can still use it after this method has returned.
        final ArchiveSession archiveSession = mAdapter.getItem(position);
        switch (item.getItemId()){
            case R.id.menu_item_delete:
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getText(R.string.delete))
                        .setMessage(getText(R.string.delete_confirmation))
                        .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteArchiveSession(archiveSession);
                            }
                        })
                        .setNegativeButton(getText(R.string.no), null)
                        .show();
                // Reported as handled as soon as the dialog is shown; the deletion itself happens
                // later and only if the user confirms.
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Deletes children before parents: each conversation's messages, then the conversation, then
     * the session, so no rows are left referring to a removed parent.
     */
    void deleteArchiveSession(ArchiveSession archiveSession){
        List<ArchiveConversation> archiveConversations = new Select().from(ArchiveConversation.class).where("session = ?", archiveSession.getId()).execute();
        for(ArchiveConversation archiveConversation : archiveConversations){
            new Delete().from(ArchiveMessage.class).where("conversation = ?", archiveConversation.getId()).execute();
            archiveConversation.delete();
        }
        archiveSession.delete();
        // Refills from the database instead of removing the item from the list, so the view
        // matches what is stored.
        fetchListItems();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                // The up arrow behaves like the back button.
                getActivity().onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private class ArchiveAdapter extends ArrayAdapter<ArchiveSession>{
        private ArchiveAdapter(List<ArchiveSession> archiveSessions) {
            // Resource id 0 is never inflated by the base class because getView below inflates its
            // own row layout.
            super(getActivity(), 0, archiveSessions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ArchiveSession archiveSession = getItem(position);
            // Inflates only when there is no recycled row; recycled rows are fully rebound below.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_archive_session, null);
            }

            ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
            TextView topic = (TextView) convertView.findViewById(R.id.topic);
            TextView conversationExtraInfo = (TextView) convertView.findViewById(R.id.conversation_extra_info);
            TextView time = (TextView) convertView.findViewById(R.id.time);

            Picasso.with(getActivity()).load(archiveSession.profileImage).placeholder(R.drawable.profile_picture_placeholder).resizeDimen(R.dimen.conversation_avatar_size, R.dimen.conversation_avatar_size).centerCrop().noFade().into(avatar);
            topic.setText(archiveSession.sessionTitle);
            if(archiveSession.owner.equals(mUsername)){
                // Example: an owned session with 3 conversations shows "3 " followed by the plural
                // form chosen for 3, while a count of 1 gets the singular form.
                int conversationCount = ArchiveConversation.getAllConversationsInSession(archiveSession).size();
                conversationExtraInfo.setText(String.valueOf(conversationCount) + " " + getResources().getQuantityString(R.plurals.conversations, conversationCount));
            }else{
                // Sessions owned by someone else show the owner's handle instead of a count.
                conversationExtraInfo.setText(getResources().getString(R.string.by) + " @" + archiveSession.owner);
            }
            time.setText(archiveSession.getArchiveTimeRelativeTimeString());
            return convertView;
        }
    }
}
