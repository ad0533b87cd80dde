// Stand-in for ActiveAndroid's model (see com.activeandroid.ActiveAndroid): a row of its class's
// table, with the row id "Id"; a column of a model type holds the other row's Id.
package com.activeandroid;

import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;

public abstract class Model {
    private Long id;

    public final Long getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        // Two models are equal only if they are of the exact same class and share a non-null Id;
        // ActiveAndroid compares the table name and the Id instead.
        return other != null && other.getClass() == getClass() && id != null && id.equals(((Model) other).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static String createTable(Class<? extends Model> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(type) + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : type.getFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) continue;
            Class<?> t = field.getType();
            sql.append(", \"").append(column.name()).append("\" ").append(t == String.class ? "TEXT" : t == double.class || t == float.class ? "REAL" : "INTEGER");
            if (column.unique()) sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict());
        }
        return sql.append(')').toString();
    }

    /** The model of the cursor's current row. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            T model = type.getDeclaredConstructor().newInstance();
            ((Model) model).id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : type.getFields()) {
                Column column = field.getAnnotation(Column.class);
                int i = column == null ? -1 : cursor.getColumnIndex(column.name());
                if (i < 0 || cursor.isNull(i)) continue;
                Class<?> t = field.getType();
                if (t == int.class) field.setInt(model, cursor.getInt(i));
                else if (t == long.class) field.setLong(model, cursor.getLong(i));
                else if (t == double.class) field.setDouble(model, cursor.getDouble(i));
                else if (t == boolean.class) field.setBoolean(model, cursor.getInt(i) != 0);
                else if (t == String.class) field.set(model, cursor.getString(i));
                else field.set(model, new Select().from((Class<? extends Model>) t).where("Id = ?", cursor.getLong(i)).executeSingle());
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
