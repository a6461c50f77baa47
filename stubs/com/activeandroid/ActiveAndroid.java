// Part of a small stand-in that replaces the ActiveAndroid library, which no registry here serves.
package com.activeandroid;

import android.content.Context;

/**
 * Opens the database and wraps its transactions.
 */
public final class ActiveAndroid {
    static final String DATABASE_NAME = "Application.db";

    private ActiveAndroid() {
    }

    /**
     * Opens (or creates) the database file of this context. A database opened by an earlier call
     * is closed first, and the tables are checked again on their next use.
     */
    public static void initialize(Context context) {
        Store.open(context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null));
    }

    public static void beginTransaction() {
        Store.database().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Store.database().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Store.database().endTransaction();
    }
}
