// Part of a small stand-in that replaces the ActiveAndroid library, which no registry here serves.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The table and conditions of a Select or a Delete. Conditions are joined with AND and their
 * arguments are always bound as SQL parameters.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArgs = new ArrayList<Object>();
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere.append(mWhere.length() == 0 ? " WHERE (" : " AND (").append(clause).append(')');
        Collections.addAll(mArgs, args);
        return this;
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /**
     * The matching rows of a Select; for a Delete, deletes them and returns an empty list.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            Store.execute(mType, "DELETE FROM " + Store.table(mType) + mWhere, mArgs.toArray());
            return new ArrayList<T>();
        }
        return (List<T>) Store.query(mType, select(""), mArgs.toArray());
    }

    /**
     * The first matching row of a Select, or null; for a Delete, deletes the rows and returns null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        if (mDelete) {
            execute();
            return null;
        }
        List<? extends Model> rows = Store.query(mType, select(" LIMIT 1"), mArgs.toArray());
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    private String select(String limit) {
        return "SELECT * FROM " + Store.table(mType) + mWhere
                + (mOrderBy != null ? " ORDER BY " + mOrderBy : "") + limit;
    }
}
