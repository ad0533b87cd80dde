/*
 * Provides one shared single-argument function that takes an IBinder, converts it through b_2.a
 * into a c_2 and returns that object.
 */
package com.yandex.metrica.identifiers.impl;

import android.os.IBinder;

final class n_2 extends he.o_2 implements ge.l {
    public static final n_2 a = new n_2();

    n_2() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        IBinder iBinder = (IBinder) o;
        he.n_2.e(iBinder, "it");
        c_2 advIdInterface = b_2.a(iBinder);
        he.n_2.d(advIdInterface, "YandexAdvIdInterface.Stub.asInterface(it)");
        return advIdInterface;
    }
}
