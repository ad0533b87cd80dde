// Stand-in for ActiveAndroid's query builder (see com.activeandroid.ActiveAndroid): selects the
// rows of one model's table, joined, filtered and ordered as the SQL parts given say; a boolean
// argument is 1 or 0.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final StringBuilder sql;
    private final List<String> args = new ArrayList<>();
    private String orderBy = "";

    From(Class<? extends Model> type) {
        this.type = type;
        String table = Model.tableName(type);
        sql = new StringBuilder("SELECT " + table + ".* FROM " + table);
    }

    /**
     * Returns this From, whereas ActiveAndroid's innerJoin returns a Join whose on() gives the
     * From.
     */
    public From innerJoin(Class<? extends Model> table) {
        sql.append(" INNER JOIN ").append(Model.tableName(table));
        return this;
    }

    public From on(String on) {
        sql.append(" ON ").append(on);
        return this;
    }

    public From where(String clause, Object... args) {
        sql.append(" WHERE ").append(clause);
        return add(args);
    }

    public From and(String clause, Object... args) {
        sql.append(" AND ").append(clause);
        return add(args);
    }

    public From orderBy(String orderBy) {
        this.orderBy = " ORDER BY " + orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return SQLiteUtils.rawQuery((Class<T>) type, sql + orderBy, args.toArray(new String[0]));
    }

    /**
     * Reads every matching row and keeps the first; ActiveAndroid's own adds LIMIT 1.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private From add(Object[] values) {
        for (Object value : values) args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        return this;
    }
}
