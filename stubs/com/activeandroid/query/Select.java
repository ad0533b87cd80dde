// Stand-in for ActiveAndroid's query builder (see com.activeandroid.ActiveAndroid).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
