package ir.talriria.app

import android.content.Context

/** Keeps the session token in the app's private storage. */
class Vault(context: Context) {
    private val prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE)
    /**
     * Reads as empty when unset; apply() writes in the background, but reads see the new value at
     * once.
     */
    var token: String
        get() = prefs.getString("token", "").orEmpty()
        set(value) { prefs.edit().putString("token", value).apply() }
}
