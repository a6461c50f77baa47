/*
 * A form for creating a named session, with a list of suggested topics the user can tap to add to
 * the name. On every resume the form view is restored and the topic strings are fetched again,
 * using the stored username and auth key. Focusing the name field swaps the form for the topic
 * list; losing focus, or pressing Done, swaps back. The create button disables the inputs and
 * sends the title and global-list choice. An "OK" status hands control to the host activity
 * through CreateSessionInterface; any other outcome goes to createSessionFailAction, which
 * re-enables the form.
 */
package com.garrovel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreateSessionFragment extends Fragment {

    public static final String TAG = "CreateSessionFragment";

    LinearLayout createSessionButton;

    ListView TTListView;
    ProgressBar progressBar;

    /**
     * Captured in onCreate and used by the topic-fetch callbacks and the keyboard manager, so
     * those paths do not call getActivity(), which can return null once the fragment is detached.
     */
    Context mApplicationContext;

    TTAdapter mTTAdapter;

    LoseFocusEditText sessionName;

    TextView infoText;
    TextView TTListTitle;
    View topSpace;
    View bottomSpace;
    ImageView wondrIcon;

    /**
     * Backing list shared with mTTAdapter, which is built over this same instance. The fetch
     * callback clears and refills it in place and then notifies the adapter, so the field must
     * never be reassigned to a new list.
     */
    List<String> TTList = new ArrayList<>();

    Switch globalListSettingSwitch;

    LinearLayout globalListSetting;

    /**
     * Starts true and changes only through the switch listener; read when the create button is
     * clicked and sent as "on" or "off".
     */
    boolean showOnGlobalList = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mApplicationContext = getActivity().getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the layout to the form state each time the fragment resumes. This depends on the
        // views bound in onCreateView, which the fragment lifecycle runs before onResume.
        hideTTList();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        // Empty-string defaults mean a user with no stored login still triggers the request, just
        // with empty parameters.
        String username = prefs.getString(PubnubHandler.USERNAME_KEY, "");
        String authKey = prefs.getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, "");

        String fetchTTListUrl = Uri.parse("https://backend.example/get_trends").buildUpon()
                .appendQueryParameter("username", username)
                .appendQueryParameter("user_auth_key", authKey)
                .build().toString();

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(fetchTTListUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Clearing first keeps repeated resumes from stacking duplicate topics. A
                    // non-string element throws ClassCastException, which the catch below logs;
                    // the list is then left partly filled and the adapter is not notified.
                    TTList.clear();
                    for (int i = 0; i < response.length(); i++) {
                        String TTitem = (String) response.get(i);
                        TTList.add(TTitem);
                    }
                    mTTAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(mApplicationContext, mApplicationContext.getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(mApplicationContext, mApplicationContext.getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(mApplicationContext, mApplicationContext.getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_session, container, false);

        sessionName = (LoseFocusEditText) v.findViewById(R.id.session_name);
        progressBar = (ProgressBar) v.findViewById(R.id.create_session_progress_bar);
        createSessionButton = (LinearLayout) v.findViewById(R.id.create_session_button);
        infoText = (TextView) v.findViewById(R.id.create_session_info_text);
        TTListView = (ListView) v.findViewById(R.id.create_session_tt_list);
        TTListTitle = (TextView) v.findViewById(R.id.create_session_tt_list_title);
        topSpace = v.findViewById(R.id.create_session_top_space);
        bottomSpace = v.findViewById(R.id.create_session_bottom_space);
        globalListSetting = (LinearLayout) v.findViewById(R.id.global_list_setting);
        globalListSettingSwitch = (Switch) v.findViewById(R.id.global_list_setting_switch);

        createSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a name of only spaces count as empty, which sends it to the
                // warning toast instead of the server.
                String session = sessionName.getText().toString().trim();
                if (!session.equals("")) {

                    // Disabling and hiding the inputs keeps a second create request from being
                    // sent while one is pending. createSessionFailAction reverses exactly these
                    // steps. On success nothing re-enables them, and the host activity takes over.
                    createSessionButton.setEnabled(false);
                    createSessionButton.setVisibility(View.INVISIBLE);
                    sessionName.setEnabled(false);
                    globalListSettingSwitch.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String username = prefs.getString(PubnubHandler.USERNAME_KEY, null);

                    AsyncHttpClient client = new AsyncHttpClient();
                    client.setURLEncodingEnabled(false); // the URL is encoded already; re-encoding cuts a title at "#"

                    String globalString;
                    if (showOnGlobalList) {
                        globalString = "on";
                    } else {
                        globalString = "off";
                    }

                    // Uri.Builder percent-encodes each value here. For example, the title "Cup
                    // #final" becomes title=Cup%20%23final, which is why the client's own encoding
                    // is switched off above.
                    String createSessionUrl = Uri.parse("https://api.example/create_session").buildUpon()
                            .appendQueryParameter("username", username)
                            .appendQueryParameter("title", session)
                            .appendQueryParameter("user_auth_key", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, ""))
                                    .appendQueryParameter("global", globalString)
                            .build().toString();
                    client.get(createSessionUrl, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            try {
                                // getString throws if "status" is absent. The catch below then
                                // routes that case to createSessionFailAction, the same as a
                                // non-OK status.
                                if (response.getString("status").equals("OK")) {
                                    // getActivity() is null if the fragment was detached before
                                    // the response arrived; the callback then does nothing. The
                                    // cast requires the host activity to implement
                                    // CreateSessionInterface.
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        ((CreateSessionInterface) activity).createSessionInterfaceCheckSessionStatus();
                                    }
                                } else {
                                    createSessionFailAction();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Exception: " + e);
                                createSessionFailAction();
                            }

                        }


                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            createSessionFailAction();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            createSessionFailAction();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            createSessionFailAction();
                        }
                    });
                } else {
                    // An empty name sends no request and leaves every control enabled.
                    Toast.makeText(getActivity(), getResources().getString(R.string.session_name_warn), Toast.LENGTH_LONG).show();
                }
            }
        });

        sessionName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus alone drives the layout: while the name field has focus the topic list
                // replaces the form.
                if (hasFocus) {
                    showTTList();
                }
                else {
                    hideTTList();
                }
            }
        });

        sessionName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done, the keyboard is hidden, the form restored and focus dropped. Returning
                // false still lets the default editor-action handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager mgr = (InputMethodManager) mApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(sessionName.getWindowToken(), 0);
                    hideTTList();
                    sessionName.clearFocus();
                }
                return false;
            }
        });

        wondrIcon = (ImageView) v.findViewById(R.id.create_session_wondr_icon);

        mTTAdapter = new TTAdapter(TTList);
        TTListView.setAdapter(mTTAdapter);

        TTListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each topic is appended only once, followed by a trailing space so the next tap
                // stays separated. For example, "Match  " with topic "#cup" gives "Match #cup ",
                // and the cursor moves to the end. The check is a substring test, so a topic
                // already contained inside a longer word is not appended.
                String topic = TTList.get(position);
                String sessionTitle = sessionName.getText().toString();
                if (!sessionTitle.contains(topic)) {
                    sessionTitle = sessionTitle.trim() + " " + topic + " ";
                    sessionName.setText(sessionTitle);
                    sessionName.setSelection(sessionTitle.length());
                }
            }
        });


        globalListSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showOnGlobalList = isChecked;
            }
        });

        return v;
    }

    /**
     * Undoes the lock-out applied on the create click and shows a connection error. It runs for a
     * non-OK status, for a parse exception, and for each of the three HTTP failure overloads.
     */
    void createSessionFailAction() {
        createSessionButton.setEnabled(true);
        createSessionButton.setVisibility(View.VISIBLE);
        sessionName.setEnabled(true);
        globalListSettingSwitch.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getResources().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
    }

    /**
     * The home (up) button acts as back; any other item goes to the default handling.
     */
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

    /**
     * Hides every form element except the topic title and list, so the list has room while the
     * keyboard is open.
     */
    void showTTList() {
        createSessionButton.setVisibility(View.GONE);
        infoText.setVisibility(View.GONE);
        TTListTitle.setVisibility(View.VISIBLE);
        TTListView.setVisibility(View.VISIBLE);
        topSpace.setVisibility(View.GONE);
        bottomSpace.setVisibility(View.GONE);
        globalListSetting.setVisibility(View.GONE);
        wondrIcon.setVisibility(View.GONE);
    }

    void hideTTList() {
        createSessionButton.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.VISIBLE);
        TTListTitle.setVisibility(View.GONE);
        TTListView.setVisibility(View.GONE);
        topSpace.setVisibility(View.VISIBLE);
        bottomSpace.setVisibility(View.VISIBLE);
        // Clearing focus here means every restore of the form, from onResume or the Done action,
        // also drops focus from the name field.
        sessionName.clearFocus();
        globalListSetting.setVisibility(View.VISIBLE);
        wondrIcon.setVisibility(View.VISIBLE);
    }

    /**
     * getView builds its own row layout, so the 0 resource id passed to the superclass is never
     * used. It reads TTList directly, which is the same list given to the constructor, so
     * positions match getItem.
     */
    private class TTAdapter extends ArrayAdapter<String> {

        private TTAdapter(List<String> TTListItems) {
            super(getActivity(), 0, TTListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String TTListItem = TTList.get(position);

            // Recycled rows are reused and only their text is reset; a new row is inflated only
            // when none is offered.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_tt_list, null);
            }

            TextView TTTopic = (TextView) convertView.findViewById(R.id.tt_list_topic);
            TTTopic.setText(TTListItem);

            return convertView;
        }
    }

    /**
     * The host activity must implement this, because the create-success path casts getActivity()
     * to it.
     */
    public interface CreateSessionInterface {
        void createSessionInterfaceCheckSessionStatus();
    }
}
