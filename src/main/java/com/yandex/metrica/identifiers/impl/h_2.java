/*
 * Looks up a provider by name in a map and returns the Bundle from its result, or null when the
 * name has no provider or the provider yields no result.
 */
package com.yandex.metrica.identifiers.impl;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import ud.i0_2;

public final class h_2 {
    private final Map<String, i_2> a;

    public h_2(Map providers) {
        he.n_2.e(providers, "providers");
        this.a = providers;
    }

    // Bit 0 of the mask selects the default google, huawei and yandex providers.
    public h_2(Map map, int mask) {
        // With bit 0 set the passed map is ignored; with mask 0 the map is used as given.
        this((mask & 1) != 0 ? i0_2.k(td.s_2.a("google", new k_2()), td.s_2.a("huawei", new r_2()), td.s_2.a("yandex", new o_2())) : map);
    }

    public final Bundle a(Context context, String str) {
        he.n_2.e(context, "context");
        g_2 result;
        i_2 provider = this.a.get(str);
        if (provider == null || (result = provider.a(context)) == null) {
            return null;
        }
        return result.a();
    }
}
