// Stand-in for ActiveAndroid (an ORM that no registry serves): keeps the models' tables in one
// SQLite database of the app, made from the models' @Table and @Column annotations.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    private static SQLiteDatabase database;

    /** Opens the app's database (closing one opened before) and makes the tables of the given models that it lacks. */
    @SafeVarargs
    public static void initialize(Context context, Class<? extends Model>... models) {
        if (database != null) database.close();
        database = context.openOrCreateDatabase("activeandroid.db", Context.MODE_PRIVATE, null);
        for (Class<? extends Model> model : models) database.execSQL(Model.createTable(model));
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }
}
