/*
 * Signs the user in with Twitter, then exchanges the Twitter token and secret for an account on
 * the app's server. The login callback hides the button behind a progress bar and calls
 * twitter_login. On status OK it stores the returned username and the token:secret pair under the
 * keys PubnubHandler reads, starts GCM registration and opens MainActivity as a fresh task. A
 * refusal or any HTTP failure goes to the same failure method, which brings the button back.
 */
package com.garrovel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninActivityFragment extends Fragment {

    public static final String TAG = "SigninFragment";
    TwitterLoginButton loginButton;
    ProgressBar progressBar;
    LinearLayout loginButtonLayout;

    /**
     * The Twitter SDK completes its login flow from this result. Without forwarding it to the
     * button, neither success nor failure would be called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loginButton.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_signin, container, false);

        // Set Eureka Sans as font for the WONDR logo
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "EurekaSansPro-Regular.otf");

        TextView wondrLogoTextView = (TextView) view.findViewById(R.id.signin_wondr);
        wondrLogoTextView.setTypeface(typeface);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        progressBar = (ProgressBar) view.findViewById(R.id.signin_progress_bar);

        loginButtonLayout = (LinearLayout) view.findViewById(R.id.login_button_layout);

        loginButton = (TwitterLoginButton) view.findViewById(R.id.login_button);
        loginButton.setCallback(new Callback<TwitterSession>() {

            @Override
            public void success(Result<TwitterSession> result) {

                // Disabling the button while the server call runs stops a second login request
                // from starting.
                loginButton.setEnabled(false);
                loginButtonLayout.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                Log.d("HomeActivityFragment", "TwitterSession received");

                // Create and invoke the login call on WONDR Server
                AsyncHttpClient client = new AsyncHttpClient();

                String url = Uri.parse("https://api.backend.example/twitter_login").toString();

                RequestParams params = new RequestParams();
                params.add("token", result.data.getAuthToken().token);
                params.add("secret", result.data.getAuthToken().secret);

                // Stored as the auth key in the form token:secret; for example, token abc and
                // secret xyz give abc:xyz.
                final String auth_token_secret = result.data.getAuthToken().token + ":" + result.data.getAuthToken().secret;

                client.get(url, params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        Log.d("HomeActivityFragment", "response=" + response);

                        try {

                            // Only status OK counts as signed in; any other status is handled like
                            // a failed Twitter sign-in.
                            if (response.getString("status").equals("OK")) {

                                String username = response.getString("username");

                                // These are the keys initializePubnubConnection and
                                // handleDeviceToken read, so they must be written before
                                // MainActivity starts.
                                sharedPref.edit()
                                        .putString(PubnubHandler.USERNAME_KEY, username)
                                        .putString(PubnubHandler.AUTH_TOKEN_SECRET_KEY, auth_token_secret)
                                        .apply();

                                // Trigger a GCM token registration as soon as possible
                                try {

                                    // The try absorbs the case where the fragment has already left
                                    // its activity and getActivity returns null.
                                    Intent intent = new Intent(getActivity(), GCMRegistrationIntentService.class);
                                    getActivity().startService(intent);

                                } catch (Exception e) {
                                    Log.e(TAG, "Exception: " + e);
                                }

                                // The reply can arrive after the fragment is detached, when there
                                // is no context to start an activity from.
                                Context context = getActivity();
                                if (context != null) {
                                    Intent launchMainActivity = new Intent(context, MainActivity.class);
                                    // Clearing the task removes the sign-in screen from the back
                                    // stack.
                                    launchMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(launchMainActivity);
                                }
                            } else {
                                // Refused: the button comes back, as when the Twitter sign-in fails
                                failure(null);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The three overloads cover failure bodies parsed as a JSON object, a JSON
                    // array or plain text, and each one restores the button.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        failure(null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        failure(null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        failure(null);
                    }
                });
            }

            @Override
            public void failure(TwitterException exception) {

                // The exception is not read, so failure(null) from the server path behaves the
                // same as a real Twitter failure.
                loginButton.setEnabled(true);
                loginButtonLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        return view;
    }
}
