// Stand-in for ActiveAndroid's column annotation (see com.activeandroid.ActiveAndroid): a unique
// column replaces the row that holds the same value. Indexes are left to SQLite's own choice.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum ConflictAction { REPLACE }

    String name();

    boolean unique() default false;

    boolean index() default false;

    ConflictAction onUniqueConflict() default ConflictAction.REPLACE;
}
