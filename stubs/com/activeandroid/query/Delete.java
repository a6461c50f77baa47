// Part of a small stand-in that replaces the ActiveAndroid library, which no registry here serves.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Start of a query that deletes rows: new Delete().from(X.class).where(...).execute().
 */
public final class Delete {

    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
