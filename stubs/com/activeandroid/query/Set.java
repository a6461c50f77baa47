// Part of a small stand-in that replaces the ActiveAndroid library, which no registry here serves.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SET part and conditions of an Update. Conditions are joined with AND and all arguments are
 * bound as SQL parameters.
 */
public final class Set {
    private final Class<? extends Model> mType;
    private final String mSet;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArgs = new ArrayList<Object>();

    Set(Class<? extends Model> type, String set, Object[] args) {
        mType = type;
        mSet = set;
        Collections.addAll(mArgs, args);
    }

    public Set where(String clause, Object... args) {
        mWhere.append(mWhere.length() == 0 ? " WHERE (" : " AND (").append(clause).append(')');
        Collections.addAll(mArgs, args);
        return this;
    }

    public void execute() {
        Store.execute(mType, "UPDATE " + Store.table(mType) + " SET " + mSet + mWhere,
                mArgs.toArray());
    }
}
