// Part of a small stand-in that replaces the ActiveAndroid library, which no registry here serves.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Start of a query that changes rows: new Update(X.class).set("a = ?", a).where(...).execute().
 */
public final class Update {
    private final Class<? extends Model> mType;

    public Update(Class<? extends Model> type) {
        mType = type;
    }

    public Set set(String set, Object... args) {
        return new Set(mType, set, args);
    }
}
