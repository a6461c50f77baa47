// Stand-in for the Twitter Kit login button (a sign-in service, which cannot be had here). A tap
// signs in the account that the system property "standin.twitter.account" names: its token is the
// account name and its secret is new for each sign-in. With no account set, the callback gets a
// failure.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterLoginButton extends Button {
    public static final String ACCOUNT_PROPERTY = "standin.twitter.account";

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText().length() == 0) {
            setText("Log in with Twitter");
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    void signIn() {
        if (callback == null) {
            return;
        }
        String account = System.getProperty(ACCOUNT_PROPERTY);
        if (account == null || account.isEmpty()) {
            callback.failure(new TwitterException("No account to sign in"));
            return;
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken(account, UUID.randomUUID().toString()));
        Twitter.getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }
}
