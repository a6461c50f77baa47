// Stand-in for the Twitter Kit sign-in service, which cannot be had here: the token and secret
// of a signed-in account.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
