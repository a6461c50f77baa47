// Stand-in for the Twitter Kit sign-in service, which cannot be had here: a failed sign-in.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
