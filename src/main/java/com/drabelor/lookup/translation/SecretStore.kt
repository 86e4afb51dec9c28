package com.drabelor.lookup.translation

import android.content.Context

/** Keys and session tokens, kept in a preferences file of their own that only this app can read. */
class SecretStore(context: Context) {
    private val preferences = context.getSharedPreferences("secrets", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    fun put(key: String, value: String) {
        preferences.edit().putString(key, value).commit()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).commit()
    }

    fun has(key: String): Boolean = preferences.contains(key)
}
