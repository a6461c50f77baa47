// Part of a small stand-in that replaces the ActiveAndroid library, which no registry here serves.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Start of a query that reads rows: new Select().from(X.class)...execute().
 */
public final class Select {

    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
