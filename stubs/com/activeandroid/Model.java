// Part of a small stand-in that replaces the ActiveAndroid library, which no registry here serves.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.util.List;

/**
 * Base class of a stored row. Its @Column fields are the table's columns; the row id is "Id".
 */
public abstract class Model {
    Long mId;

    /**
     * The row id, or null before the first save.
     */
    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row, or updates it once it has an id.
     */
    public void save() {
        SQLiteDatabase db = Store.database(getClass());
        String table = Store.table(getClass());
        ContentValues values = Store.values(this);
        if (mId != null) {
            if (db.update(table, values, "Id = ?", new String[] { mId.toString() }) > 0) {
                return;
            }
            // The row was deleted meanwhile: store it again under the same id.
            values.put("Id", mId);
        }
        mId = db.insertOrThrow(table, null, values);
    }

    public void delete() {
        if (mId != null) {
            Store.execute(getClass(), "DELETE FROM " + Store.table(getClass()) + " WHERE Id = ?",
                    new Object[] { mId });
        }
    }

    /**
     * Rows of type whose foreignColumn holds this row's id.
     */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignColumn) {
        return new Select().from(type).where(foreignColumn + " = ?", getId()).execute();
    }
}
