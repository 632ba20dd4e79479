/*
 * Keeps the secrets of the recognition client, such as the device token that the MelsaVel
 * recognition server gave at registration, by name in the app's private preferences. Nothing here
 * leaves the phone; clear drops one name, which MainActivity does for an old entry at each start.
 */
package org.melsavel.melsavel;

import android.content.Context;
import android.content.SharedPreferences;

final class RecognitionVault {
    private final SharedPreferences store;

    RecognitionVault(Context context) {
        store = context.getSharedPreferences("recognition_vault", Context.MODE_PRIVATE);
    }

    /** The secret stored under name, or "" when there is none. */
    String get(String name) {
        return store.getString(name, "");
    }

    void put(String name, String secret) {
        store.edit().putString(name, secret).commit();
    }

    void clear(String name) {
        store.edit().remove(name).commit();
    }
}
