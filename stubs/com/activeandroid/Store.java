// Part of a small stand-in that replaces the ActiveAndroid library, which no registry here serves.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal glue shared by Model and the query classes: the open database, the tables created in
 * it, the column fields of each class, and typed binding of arguments. Not meant for app code.
 */
public final class Store {
    private static final Object LOCK = new Object();
    private static SQLiteDatabase sDatabase;
    private static final Set<Class<?>> sCreated = new HashSet<Class<?>>();
    private static final Map<Class<?>, List<Field>> sColumns = new HashMap<Class<?>, List<Field>>();

    private Store() {
    }

    static void open(SQLiteDatabase db) {
        synchronized (LOCK) {
            if (sDatabase != null && sDatabase.isOpen()) {
                sDatabase.close();
            }
            sDatabase = db;
            sCreated.clear();
        }
    }

    static SQLiteDatabase database() {
        synchronized (LOCK) {
            if (sDatabase == null) {
                throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
            }
            return sDatabase;
        }
    }

    /**
     * The database, with the table of type (and its indexes) created if this is its first use.
     */
    public static SQLiteDatabase database(Class<? extends Model> type) {
        SQLiteDatabase db;
        synchronized (LOCK) {
            db = database();
            if (sCreated.contains(type)) {
                return db;
            }
        }
        // Run outside the lock: another thread may hold the connection in a transaction.
        String table = table(type);
        // The table and its indexes are created lazily on the first use of a model class in this
        // stub, unlike ActiveAndroid, which creates the tables of all its model classes when it
        // creates the database.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            sql.append(", \"").append(name(field)).append("\" ").append(sqlType(field));
        }
        db.execSQL(sql.append(')').toString());
        for (Field field : columns(type)) {
            if (field.getAnnotation(Column.class).index()) {
                db.execSQL("CREATE INDEX IF NOT EXISTS \"index_" + tableName(type) + "_" + name(field)
                        + "\" ON " + table + " (\"" + name(field) + "\")");
            }
        }
        // A transaction that is rolled back takes the table with it, so remember it only outside.
        if (!db.inTransaction()) {
            synchronized (LOCK) {
                if (db == sDatabase) {
                    sCreated.add(type);
                }
            }
        }
        return db;
    }

    /**
     * The quoted table name of type, ready to put in SQL.
     */
    public static String table(Class<? extends Model> type) {
        return "\"" + tableName(type) + "\"";
    }

    private static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    private static String name(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    private static List<Field> columns(Class<?> type) {
        synchronized (LOCK) {
            List<Field> fields = sColumns.get(type);
            if (fields == null) {
                fields = new ArrayList<Field>();
                for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (field.isAnnotationPresent(Column.class)) {
                            sqlType(field);
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                sColumns.put(type, fields);
            }
            return fields;
        }
    }

    private static String sqlType(Field field) {
        Class<?> t = field.getType();
        if (t == String.class) {
            return "TEXT";
        }
        // Only String, int, long and boolean (boxed or not) and Model references map to columns in
        // this stub, and any other field type throws, unlike ActiveAndroid, which also stores
        // float and double as REAL and handles further types through its serializers.
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type " + t.getName() + " of "
                + field.getDeclaringClass().getName() + "." + field.getName());
    }

    static ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                Object value = field.get(model);
                String name = name(field);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Model) {
                    values.put(name, ((Model) value).getId());
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else {
                    values.put(name, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /**
     * Runs a SELECT over the table of type and turns each row into a model. Model references are
     * loaded by id; within one call a referenced row is loaded once.
     */
    public static <T extends Model> List<T> query(Class<T> type, String sql, Object[] args) {
        // Referenced models are reused only within this one call in this stub, unlike
        // ActiveAndroid, which keeps loaded models in a cache shared across queries.
        return query(type, sql, args, new HashMap<String, Model>());
    }

    private static <T extends Model> List<T> query(Class<T> type, String sql, final Object[] args,
            Map<String, Model> loaded) {
        SQLiteDatabase db = database(type);
        Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                    SQLiteQuery query) {
                bind(query, args);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
        List<T> rows = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                rows.add(load(type, cursor, loaded));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static <T extends Model> T load(Class<T> type, Cursor cursor, Map<String, Model> loaded) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            model.mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            loaded.put(type.getName() + "#" + model.mId, model);
            for (Field field : columns(type)) {
                int i = cursor.getColumnIndex(name(field));
                Class<?> t = field.getType();
                if (i < 0 || cursor.isNull(i)) {
                    if (!t.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (t == String.class) {
                    field.set(model, cursor.getString(i));
                } else if (t == int.class || t == Integer.class) {
                    field.set(model, cursor.getInt(i));
                } else if (t == long.class || t == Long.class) {
                    field.set(model, cursor.getLong(i));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(model, cursor.getLong(i) != 0);
                } else {
                    field.set(model, find(t.asSubclass(Model.class), cursor.getLong(i), loaded));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot load " + type.getName(), e);
        }
    }

    private static Model find(Class<? extends Model> type, long id, Map<String, Model> loaded) {
        Model model = loaded.get(type.getName() + "#" + id);
        if (model == null) {
            List<? extends Model> rows = query(type, "SELECT * FROM " + table(type)
                    + " WHERE Id = ? LIMIT 1", new Object[] { id }, loaded);
            model = rows.isEmpty() ? null : rows.get(0);
        }
        return model;
    }

    /**
     * Runs an UPDATE or DELETE on the table of type and returns the number of rows changed.
     */
    public static int execute(Class<? extends Model> type, String sql, Object[] args) {
        SQLiteStatement statement = database(type).compileStatement(sql);
        try {
            bind(statement, args);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Model) {
                arg = ((Model) arg).getId();
            }
            if (arg == null) {
                program.bindNull(i + 1);
            } else if (arg instanceof Boolean) {
                program.bindLong(i + 1, (Boolean) arg ? 1 : 0);
            } else if (arg instanceof Float || arg instanceof Double) {
                program.bindDouble(i + 1, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                program.bindLong(i + 1, ((Number) arg).longValue());
            } else {
                program.bindString(i + 1, arg.toString());
            }
        }
    }
}
