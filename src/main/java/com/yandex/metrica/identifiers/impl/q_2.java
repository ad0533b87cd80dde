/*
 * Provides one shared single-argument function that turns an IBinder into a v_2 service object,
 * either the binder's own local object or a t_2 proxy.
 */
package com.yandex.metrica.identifiers.impl;

import android.os.IBinder;
import android.os.IInterface;

final class q_2 extends he.o_2 implements ge.l {
    public static final q_2 a = new q_2();

    q_2() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        IBinder iBinder = (IBinder) o;
        he.n_2.e(iBinder, "it");
        int stubValue = u_2.a;
        // Uses the local interface if the binder has one, else wraps the binder in a proxy.
        v_2 service;
        if (iBinder == null) {
            service = null;
        } else {
            // queryLocalInterface returns an object only when one was attached under this exact
            // descriptor, so a binder from another process gets null here.
            IInterface localInterface = iBinder.queryLocalInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            // The instanceof check also keeps a local object of some other type from being cast.
            if (localInterface != null && localInterface instanceof v_2) {
                service = (v_2) localInterface;
            } else {
                service = new t_2(iBinder);
            }
        }
        he.n_2.d(service, "OpenDeviceIdentifierService.Stub.asInterface(it)");
        return service;
    }
}
