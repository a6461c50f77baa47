/*
 * Shows a searchable list of people for the signed-in user and lets them follow, invite or dismiss
 * the people in it. On each resume, two independent async GET requests run: one fills
 * mFollowingUsers and the other rebuilds mPeopleListItems with suggestion sections. A search
 * replaces the list with results from a search endpoint, and clearing the search brings the
 * suggestions back. The list and PeopleAdapter share the one mPeopleListItems object, so every
 * change to the list is followed by notifyDataSetChanged. Follow state in each row is read from
 * mFollowingUsers, which row buttons, followAction and the profile popup flag all read and change.
 */
package com.garrovel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
 * List fragment that owns the people rows and acts as the FollowActionInterface callback for
 * ProfilePopupFragment, so follow changes made in the popup reach this list's state.
 */
public class PeopleActivityFragment extends ListFragment implements ProfilePopupFragment.FollowActionInterface{
    Context mApplicationContext;
    EditText mSearchBox;
    LinearLayout mPeopleInfoLayout;
    ImageButton mClearSearchButton;
    PeopleAdapter mAdapter;
    /**
     * Backing list of rows, separators included; the adapter is built on this same object, so it
     * must be changed in place (clear/add) and never reassigned.
     */
    List<PeopleListItem> mPeopleListItems;
    FragmentManager mFragmentManager;

    final static String TAG = "PeopleFragment";
    /**
     * Signed-in username read from default preferences; it is sent with every request and used to
     * hide the action button on the user's own row.
     */
    String mUsername;
    /**
     * Last submitted search text, kept so the no-result message can quote it after the async
     * search returns.
     */
    String mQuery;
    /**
     * Usernames the user follows; a row shows followed_icon exactly when its username is in this
     * list.
     */
    List<String> mFollowingUsers = new ArrayList<String>();

    /**
     * The item list is created here rather than in onCreateView so that it exists before the
     * adapter is built on it.
     */
    public PeopleActivityFragment() { mPeopleListItems = new ArrayList<PeopleListItem>(); }

    /**
     * Caches the application context, username and fragment manager that the later callbacks use,
     * and turns on options menu handling so onOptionsItemSelected is called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mApplicationContext = getActivity().getApplicationContext();
        mUsername = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString(PubnubHandler.USERNAME_KEY, null);
        mFragmentManager = getActivity().getSupportFragmentManager();
    }

    /**
     * Both requests run in parallel with no ordering. Rows drawn before the following list arrives
     * show follow_icon until getFollowing notifies the adapter.
     */
    @Override
    public void onResume(){
        super.onResume();
        getFollowing();
        fetchSuggestionList();
    }

    /**
     * Rebuilds the suggestion list from the server's "followable" and "invitable" arrays. Each
     * non-empty array gets its own plain-title separator. Example: two followable users and one
     * invitable user produce five rows, [separator, user, user, separator, user], with userType 1
     * and 2.
     */
    public void fetchSuggestionList(){
        // The auth key falls back to an empty string when it is absent from preferences; the
        // username is sent as read in onCreate.
        String stringUrl = Uri.parse("https://backend.example/suggestions").buildUpon().appendQueryParameter("username", mUsername).appendQueryParameter("user_auth_key",PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, "")).build().toString();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(stringUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                try {
                    // The list is cleared only once the response has arrived, so the old rows stay
                    // on screen while the request is in flight.
                    mPeopleListItems.clear();
                    JSONArray jsonArray = jsonObject.getJSONArray("followable");
                    // A separator is added only when the section has entries, so an empty section
                    // leaves no header behind.
                    if (jsonArray.length() > 0) {
                        addSeparator(getResources().getString(R.string.wondr_users), 0);
                    }
                    for (int i=0; i<jsonArray.length(); i++){
                        addUserToList(jsonArray.getJSONObject(i), 1);
                    }
                    jsonArray = jsonObject.getJSONArray("invitable");
                    if (jsonArray.length() > 0) {
                        addSeparator(getResources().getString(R.string.following_on_twitter), 0);
                    }
                    for (int i=0; i<jsonArray.length(); i++){
                        addUserToList(jsonArray.getJSONObject(i), 2);
                    }
                    // A JSON error anywhere above goes to the catch and skips this call, so the
                    // adapter is not notified of the clear.
                    updateScreen();
                }catch (Exception e){
                    Log.e(TAG, "Exception: "+e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // All three failure overloads of the handler end in the same doFailAction, whether
                // the error body is a JSON object, a JSON array or plain text.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                doFailAction();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                doFailAction();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                doFailAction();
            }
        });
    }

    /**
     * Builds one user row from a JSON object. The add is the last statement in the try, so a
     * missing or mistyped field drops the whole entry (the exception is logged) rather than adding
     * a half-filled row.
     */
    void addUserToList(JSONObject userObject, int userType){
        PeopleListItem peopleListItem = new PeopleListItem();
        try{
            peopleListItem.username = userObject.getString("username");
            peopleListItem.name = userObject.getString("name");
            peopleListItem.profileImage = userObject.getString("profile_image_url");
            peopleListItem.followers = userObject.getInt("followers_count");
            peopleListItem.userType = userType;
            mPeopleListItems.add(peopleListItem);
        }catch (Exception e){
            Log.e(TAG, "Exception: "+e);
        }
    }

    /**
     * Closes the soft keyboard through the search box's window token; it needs mSearchBox, so it
     * can only run after onCreateView.
     */
    void hideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager)mApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
    }

    /**
     * Inflates the layout, wires the search box and the clear button, and attaches PeopleAdapter
     * to the shared item list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_people, parent, false);

        mSearchBox = (EditText)v.findViewById(R.id.search_people);
        ImageView searchIcon = (ImageView)v.findViewById(R.id.people_search_icon);
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers a search; other editor actions do
                // nothing here.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    hideKeyboard();
                    mQuery = v.getText().toString();
                    // An empty query is ignored, which leaves the current list and the clear
                    // button unchanged.
                    if (!mQuery.equals("")){
                        doSearch(mQuery);
                    }
                }
                // Returning false reports the action as unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });
        mClearSearchButton = (ImageButton)v.findViewById(R.id.people_search_cancel_icon);
        // Restores the suggestion view. The list is emptied right away, then refetched
        // asynchronously, and the clear button hides until the next search.
        mClearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                clearList();
                fetchSuggestionList();
                mSearchBox.setText("");
                mClearSearchButton.setVisibility(View.GONE);
            }
        });
        mPeopleInfoLayout = (LinearLayout)v.findViewById(R.id.people_info_layout);
        // Focus is given to the search icon, so the search box does not hold focus when the view
        // first shows.
        searchIcon.requestFocus();
        mAdapter = new PeopleAdapter(mPeopleListItems);
        setListAdapter(mAdapter);
        return v;
    }

    /**
     * Row clicks are wired here because getListView needs the view created by onCreateView.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Separator rows are disabled by the adapter's isEnabled, so the position here
                // always refers to a user row.
                PeopleListItem peopleListItem = mPeopleListItems.get(position);
                // Invitable users (type 2) get the invite dialog; every other row opens the
                // profile popup.
                if (peopleListItem.userType == 2){
                    showInviteAlert(position);
                }else {
                    Bundle bundle = new Bundle();
                    bundle.putString("profile_popup_username_key", peopleListItem.username);
                    // The popup is told whether this user is already followed, based on the
                    // current contents of mFollowingUsers.
                    bundle.putBoolean("profile_popup_follow_key", mFollowingUsers.indexOf(peopleListItem.username)>=0);
                    ProfilePopupFragment profilePopupFragment = ProfilePopupFragment.newInstance(bundle);
                    profilePopupFragment.show(mFragmentManager, peopleListItem.name);
                }
            }
        });
    }

    /**
     * Replaces mFollowingUsers with the usernames in the server's JSON array. The list is cleared
     * before the request goes out, so until the reply arrives every row shows as not followed.
     */
    void getFollowing(){
        mFollowingUsers.clear();
        String stringUrl = Uri.parse("https://backend.example/get_following").buildUpon().appendQueryParameter("username", mUsername).appendQueryParameter("user_auth_key",PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, "")).build().toString();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(stringUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                super.onSuccess(statusCode, headers, jsonArray);
                try {
                    for (int i=0; i<jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        mFollowingUsers.add(jsonObject.getString("username"));
                    }
                    // Redraws rows so their follow icons match the new following list; the list
                    // itself is not changed.
                    mAdapter.notifyDataSetChanged();
                }catch (Exception e){
                    Log.e(TAG, "Exception: "+e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                doFailAction();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                doFailAction();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                doFailAction();
            }
        });
    }

    /**
     * Empties the list and hides the info panel; it is called both before a search and when a
     * search is cleared.
     */
    void clearList(){
        mPeopleInfoLayout.setVisibility(View.GONE);
        mPeopleListItems.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Runs a user search and shows the results under a search-result separator that carries the
     * query. With no results, the info panel shows the no_result message built from mQuery
     * instead.
     */
    void doSearch(final String query){
        clearList();
        mClearSearchButton.setVisibility(View.VISIBLE);

        // Only the query parameter is sent here; no username or auth key goes with it, unlike the
        // other requests.
        String stringUrl = Uri.parse("http://backend.example/search").buildUpon().appendQueryParameter("query", query).build().toString();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(stringUrl, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                try{
                    // The separator is added only when there are hits, so an empty result set
                    // leaves the list empty and the branch below shows the message instead.
                    if (jsonArray.length()>0) {
                        addSeparator(query, 1);
                        for (int i=0; i<jsonArray.length(); i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            PeopleListItem peopleListItem = new PeopleListItem();
                            peopleListItem.name = jsonObject.getString("name");
                            peopleListItem.username = jsonObject.getString("username");
                            peopleListItem.profileImage = jsonObject.getString("profile_image_url");
                            peopleListItem.followers = jsonObject.getInt("followers_count");
                            // Search hits are type 0: they get a toggle follow button and no
                            // dismiss button.
                            peopleListItem.userType = 0;
                            mPeopleListItems.add(peopleListItem);
                        }
                        mAdapter.notifyDataSetChanged();
                    }else{
                        TextView textView = (TextView)mPeopleInfoLayout.findViewById(R.id.people_info_text);
                        textView.setText(Html.fromHtml(mApplicationContext.getResources().getString(R.string.no_result, mQuery)));
                        textView.setVisibility(View.VISIBLE);
                        mPeopleInfoLayout.setVisibility(View.VISIBLE);
                    }
                }catch (Exception e){
                    Log.e(TAG, "Exception: "+e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                doFailAction();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                doFailAction();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                doFailAction();
            }
        });
    }

    /**
     * Appends a header row. The text is stored in name, and type picks how getView renders it: 0
     * shows the text as is, 1 wraps it in the search_result string.
     */
    void addSeparator(String text, int type){
        PeopleListItem peopleListItem = new PeopleListItem();
        peopleListItem.name = text;
        peopleListItem.isSeparatorItem = true;
        peopleListItem.separatorType = type;
        mPeopleListItems.add(peopleListItem);
    }

    /**
     * Returns true for the two handled items and passes any other item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.action_me:
                Intent intent = new Intent(getActivity(), MeActivity.class);
                startActivity(intent);
                break;
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Callback from the profile popup that flips this fragment's record of the follow. It toggles
     * the username in mFollowingUsers and moves the follower count of the first matching row by
     * one in the same direction. It sends no request of its own.
     */
    @Override
    public void followAction(String username) {
        // Membership decides the direction: a followed user is unfollowed and its count goes down,
        // otherwise it is followed and its count goes up.
        if (mFollowingUsers.indexOf(username)>=0){
            mFollowingUsers.remove(username);
            for (PeopleListItem peopleListItem : mPeopleListItems){
                // Separator rows have no username, so they are skipped before equals is called.
                // The break stops after the first match, so a username that appears twice changes
                // only one row's count.
                if (!peopleListItem.isSeparatorItem && peopleListItem.username.equals(username)) {
                    peopleListItem.followers--;
                    break;
                }
            }
        }
        else {
            mFollowingUsers.add(username);
            for (PeopleListItem peopleListItem : mPeopleListItems){
                if (!peopleListItem.isSeparatorItem && peopleListItem.username.equals(username)) {
                    peopleListItem.followers++;
                    break;
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the user to confirm an invite for the row at this position. Yes swaps the row's icon to
     * followed_icon and sends the invite; No or cancel resets the row background to white.
     */
    void showInviteAlert(final int position){
        // The row view is looked up now so the dialog callbacks can change that row's button and
        // background later.
        View convertView = getViewByPosition(position, getListView());
        final ImageButton actionButton = (ImageButton)convertView.findViewById(R.id.people_action_button);
        final LinearLayout peopleLayout = (LinearLayout)convertView.findViewById(R.id.people_layout);
        final PeopleListItem peopleListItem = mPeopleListItems.get(position);
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getText(R.string.invite))
                .setMessage(getText(R.string.invite_confirmation))
                .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The icon changes at once, before inviteUser gets a reply; the later
                        // suggestion refetch replaces the rows anyway.
                        actionButton.setImageResource(R.drawable.followed_icon);
                        inviteUser(peopleListItem.username);
                    }
                })
                .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Undoes the background tint that the row's action button sets when
                        // tapped.
                        peopleLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        peopleLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                })
                .show();
    }

    /**
     * Returns the view for an adapter position. A visible row is returned as the existing child
     * view; an off-screen row gets a new view from the adapter with no recycled view. Example:
     * first visible 5 and 4 children make the last visible 8; pos 7 gives child index 2, while pos
     * 10 builds a new view.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        // ListView children are indexed from the first visible row, not from position 0, so
        // out-of-range positions cannot use getChildAt.
        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Sends an invite for the given user. On any successful reply it refetches the suggestions, so
     * the list changes after the server acts.
     */
    void inviteUser(String username){
        String stringUrl = Uri.parse("https://backend.example/invite").buildUpon().appendQueryParameter("username", mUsername).appendQueryParameter("nick", username).appendQueryParameter("user_auth_key",PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, "")).build().toString();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.get(stringUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                try{
                    String status = jsonObject.getString("status");
                    // This one status string gets a specific toast; any other status gets no
                    // message but still leads to the refetch below.
                    if (status.equals("err_twitter_api")){
                        Toast.makeText(getActivity(), getResources().getString(R.string.twitter_api_error_message), Toast.LENGTH_LONG).show();
                    }
                    fetchSuggestionList();
                }catch (Exception e){
                    Log.e(TAG, "Exception: "+e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                doFailAction();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                doFailAction();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                doFailAction();
            }
        });
    }

    /**
     * Shared failure handler for every request. It always toasts a connection error, and only when
     * the list is empty does it show the info panel with its text hidden, so a list already on
     * screen stays as it is.
     */
    void doFailAction(){
        Toast toast = Toast.makeText(mApplicationContext, mApplicationContext.getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG);
        toast.show();
        // A non-empty list is left alone, so a failed request during a follow or dismiss keeps the
        // rows visible.
        if (mPeopleListItems.size()==0){
            TextView textView = (TextView)mPeopleInfoLayout.findViewById(R.id.people_info_text);
            textView.setVisibility(View.GONE);
            mPeopleInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the info panel (with its text hidden) only for an empty list, then redraws; this is
     * the last step of a successful suggestion fetch.
     */
    void updateScreen(){
        if (mPeopleListItems.size()>0){
            mPeopleInfoLayout.setVisibility(View.GONE);
        }else{
            TextView textView = (TextView)mPeopleInfoLayout.findViewById(R.id.people_info_text);
            textView.setVisibility(View.GONE);
            mPeopleInfoLayout.setVisibility(View.VISIBLE);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * One row model for both user rows and separator headers. isSeparatorItem picks which fields
     * matter: separators use only name and separatorType.
     */
    private static class PeopleListItem{
        String name;
        String username;
        String profileImage;
        int followers = 0;
        boolean isSeparatorItem = false;
        // 0: plain title, 1: search result title
        int separatorType;
        // 0: search result, 1: suggested user, 2: invitable user
        int userType;
    }

    /**
     * Adapter over the shared mPeopleListItems that builds separator and user rows. It disables
     * separators for clicks and wires each user row's follow/invite and dismiss buttons.
     */
    private class PeopleAdapter extends ArrayAdapter<PeopleListItem>{
        private PeopleAdapter(List<PeopleListItem> peopleListItems) {
            // Resource id 0 is passed because getView inflates its own layouts instead of using
            // ArrayAdapter's default.
            super(getActivity(), 0, peopleListItems);
        }

        /**
         * Two view types match getItemViewType's 0 (separator) and 1 (user), so a recycled
         * convertView always has the layout for its item kind.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            PeopleListItem peopleListItem = getItem(position);

            if (peopleListItem.isSeparatorItem) {
                return 0;
            }else{
                return 1;
            }
        }

        /**
         * Returning false makes ListView ask isEnabled for each position, which is what keeps
         * separators from being clickable.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position){
            PeopleListItem peopleListItem = getItem(position);
            if (peopleListItem.isSeparatorItem){
                return false;
            }else{
                return true;
            }
        }

        /**
         * Fills a separator or user row. For user rows it sets the follow icon from
         * mFollowingUsers, hides the action button on the user's own row, and attaches fresh
         * button listeners each time the row is bound.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final PeopleListItem peopleListItem = getItem(position);

            // Only a new view is inflated by item kind; a recycled one can be reused because
            // getItemViewType keeps the kinds apart.
            if (convertView == null) {
                if (peopleListItem.isSeparatorItem){
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_anon_conversation_separator, null);
                }else {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_people, null);
                }
            }
            // Looked up before the branch so the button listeners can tint this row; it is only
            // used on user rows.
            final LinearLayout peopleLayout = (LinearLayout)convertView.findViewById(R.id.people_layout);
            if (peopleListItem.isSeparatorItem){
                TextView textView = (TextView)convertView.findViewById(R.id.separator_title);
                switch (peopleListItem.separatorType){
                    case 0:
                        textView.setText(peopleListItem.name);
                        break;
                    // Type 1 quotes the search text inside the search_result string, rendered as
                    // HTML.
                    case 1:
                        textView.setText(Html.fromHtml(mApplicationContext.getResources().getString(R.string.search_result, peopleListItem.name)));
                    default:
                        break;
                }
            }
            else {
                // A recycled row may still carry a tint from an earlier tap, so each bind resets
                // it to white.
                peopleLayout.setBackgroundColor(Color.parseColor("#ffffff"));

                CircleImageView avatar = (CircleImageView) convertView.findViewById(R.id.people_avatar);
                TextView username = (TextView) convertView.findViewById(R.id.people_username);
                TextView name = (TextView) convertView.findViewById(R.id.people_name);
                TextView followers = (TextView) convertView.findViewById(R.id.people_followers);
                final ImageButton actionButton = (ImageButton) convertView.findViewById(R.id.people_action_button);
                // The user's own row hides and disables the action button, so the follow and
                // invite handling below is never wired for it.
                if (!peopleListItem.username.equals(mUsername)) {
                    if (mFollowingUsers.indexOf(peopleListItem.username)>=0){
                        actionButton.setImageResource(R.drawable.followed_icon);
                    }else{
                        actionButton.setImageResource(R.drawable.follow_icon);
                    }
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tints the row while the action is handled; the invite dialog's No
                            // and cancel paths reset the tint.
                            peopleLayout.setBackgroundColor(Color.parseColor("#efefeb"));
                            switch (peopleListItem.userType){
                                // Search results toggle the follow through PubnubHandler with no
                                // response handler, and update the list and count at once.
                                case 0:
                                    if (mFollowingUsers.indexOf(peopleListItem.username)>=0){
                                        mFollowingUsers.remove(peopleListItem.username);
                                        PubnubHandler.unfollowUser(mUsername, peopleListItem.username);
                                        peopleListItem.followers--;
                                    }
                                    else{
                                        mFollowingUsers.add(peopleListItem.username);
                                        PubnubHandler.followUser(mUsername, peopleListItem.username);
                                        peopleListItem.followers++;
                                    }
                                    mAdapter.notifyDataSetChanged();
                                    break;
                                // Suggested users can only be followed. The list and count change
                                // at once, and a successful reply refetches the suggestions, which
                                // rebuilds every row.
                                case 1:
                                    actionButton.setImageResource(R.drawable.followed_icon);
                                    mFollowingUsers.add(peopleListItem.username);
                                    // This overload takes a handler, so its success triggers a
                                    // refetch and its failures go to doFailAction.
                                    PubnubHandler.followUser(mUsername, peopleListItem.username, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                                            fetchSuggestionList();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                            super.onFailure(statusCode, headers, throwable, errorResponse);
                                            doFailAction();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                            super.onFailure(statusCode, headers, throwable, errorResponse);
                                            doFailAction();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                            super.onFailure(statusCode, headers, responseString, throwable);
                                            doFailAction();
                                        }
                                    });
                                    // The count goes up after the request is sent but before any
                                    // reply; no notifyDataSetChanged follows in this branch.
                                    peopleListItem.followers++;
                                    break;
                                // Invitable users go through the same confirm dialog that a row
                                // click opens.
                                case 2:
                                    showInviteAlert(position);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    actionButton.setEnabled(true);
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    actionButton.setEnabled(false);
                    actionButton.setVisibility(View.GONE);
                }
                // Set after the follow-state icon so it replaces it: invitable rows always show
                // invite_icon.
                if (peopleListItem.userType == 2){
                    actionButton.setImageResource(R.drawable.invite_icon);
                }

                final ImageButton dismissButton = (ImageButton) convertView.findViewById(R.id.people_dismiss_button);
                dismissButton.setImageResource(R.drawable.dismiss_icon);
                // Search results (type 0) have no dismiss button; suggested and invitable rows do.
                dismissButton.setVisibility(peopleListItem.userType == 0? View.GONE:View.VISIBLE);
                // Sends a dismiss request for this row's user. The row is marked at once, and the
                // list is refetched only when the reply status is "OK".
                dismissButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissButton.setImageResource(R.drawable.dismissed_icon);
                        peopleLayout.setBackgroundColor(Color.parseColor("#efefeb"));
                        String stringUrl = Uri.parse("https://backend.example/dismiss_suggestion").buildUpon().appendQueryParameter("username", mUsername).appendQueryParameter("nick", peopleListItem.username).appendQueryParameter("user_auth_key",PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, "")).build().toString();
                        AsyncHttpClient httpClient = new AsyncHttpClient();
                        httpClient.get(stringUrl, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                                super.onSuccess(statusCode, headers, jsonObject);
                                try {
                                    String status = jsonObject.getString("status");
                                    // Any other status leaves the list as it is, with the row
                                    // still showing dismissed_icon and the tint.
                                    if (status.equals("OK")) {
                                        fetchSuggestionList();
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception: " + e);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                doFailAction();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                doFailAction();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                doFailAction();
                            }
                        });
                    }
                });

                // The "_normal." part of the image URL is replaced by ".", so "a_normal.png" loads
                // "a.png". The image is then cropped to the avatar size, with a placeholder and no
                // fade.
                if (peopleListItem.profileImage!=null){
                    Picasso.with(getActivity())
                            .load(peopleListItem.profileImage.replace("_normal.", "."))
                            .placeholder(R.drawable.profile_picture_placeholder)
                            .resizeDimen(R.dimen.conversation_avatar_size, R.dimen.conversation_avatar_size)
                            .centerCrop()
                            .noFade()
                            .into(avatar);
                }

                // The handle is prefixed with "@"; name comes from the item.
                username.setText("@"+peopleListItem.username);
                name.setText(peopleListItem.name);
                // Invitable rows hide the follower line. Other rows show the count with a plural
                // from resources, for example 3 gives "3 " followed by the plural form for 3.
                if (peopleListItem.userType == 2){
                    followers.setVisibility(View.GONE);
                }else {
                    followers.setText(peopleListItem.followers + " " + getResources().getQuantityString(R.plurals.followers, peopleListItem.followers));
                    followers.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }
}
