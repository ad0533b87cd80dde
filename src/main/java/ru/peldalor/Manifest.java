/*
 * Holds one custom permission name as a string constant.
 */
package ru.peldalor;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.selrimex.android.permission.C2D_MESSAGE";
    }
}
