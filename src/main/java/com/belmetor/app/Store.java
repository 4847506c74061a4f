/*
 * Wraps the private "belmetor" SharedPreferences, storing every value as a string; null tokens
 * become empty and empty API addresses fall back to DEFAULT_API. Writes use apply(), which saves
 * asynchronously.
 */
package com.belmetor.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Small shared persistence backed by SharedPreferences. */
final class Store {

    static final String DEFAULT_API = "https://api.service.example";

    static SharedPreferences p(Context c) {
        return c.getSharedPreferences("belmetor", Context.MODE_PRIVATE);
    }

    static String token(Context c) { return p(c).getString("token", ""); }
    static void setToken(Context c, String t) { p(c).edit().putString("token", t == null ? "" : t).apply(); }

    static String api(Context c) { return p(c).getString("api", DEFAULT_API); }
    static void setApi(Context c, String a) {
        p(c).edit().putString("api", a == null || a.isEmpty() ? DEFAULT_API : a).apply();
    }

    static String get(Context c, String k, String def) { return p(c).getString(k, def); }
    static void put(Context c, String k, String v) { p(c).edit().putString(k, v).apply(); }

    private Store() {}
}
