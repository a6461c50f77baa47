// Stand-in for the Twitter Kit sign-in service, which cannot be had here: a successful answer.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
