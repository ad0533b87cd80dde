// Stand-in for ActiveAndroid's SQL helper (see com.activeandroid.ActiveAndroid).
package com.activeandroid.util;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class SQLiteUtils {
    /** The models of the rows that the query gives. */
    public static <T extends Model> List<T> rawQuery(Class<T> type, String sql, String[] args) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) rows.add(Model.load(type, cursor));
        }
        return rows;
    }
}
