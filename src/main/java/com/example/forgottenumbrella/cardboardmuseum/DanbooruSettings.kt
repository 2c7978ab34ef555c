/*
 * Holds the Danbooru search settings and copies them between this data class and
 * SharedPreferences, using keys taken from string resources. load falls back to empty strings and
 * safe mode on, and save writes every field back in a single edit.
 */
package com.example.forgottenumbrella.cardboardmuseum

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager

data class DanbooruSettings(
    val tags: String = "",
    val safeMode: Boolean = true,
    val username: String = "",
    val key: String = ""
) {

  companion object {
    fun load(context: Context,
             prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)): DanbooruSettings {
      // The elvis operator binds looser than .apply, so the warning is logged only when the stored
      // value is missing and the empty string is used.
      val tags = prefs.getString(context.getString(R.string.pref_tags), null) ?: ""
              .apply { Log.w(TAG, "Tags preference missing") }
      val safeMode = prefs.getBoolean(context.getString(R.string.pref_safe_mode), true)
      val username = prefs.getString(context.getString(R.string.pref_username), null) ?: ""
              .apply { Log.w(TAG, "Username preference missing") }
      val key = prefs.getString(context.getString(R.string.pref_key), null) ?: ""
              .apply { Log.w(TAG, "Key preference missing") }
      return DanbooruSettings(tags, safeMode, username, key)
    }

    private val TAG = DanbooruSettings::class.simpleName
  }

  fun save(context: Context,
           prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)) {
    prefs.edit().let {
      it.putString(context.getString(R.string.pref_tags), tags)
      it.putBoolean(context.getString(R.string.pref_safe_mode), safeMode)
      it.putString(context.getString(R.string.pref_username), username)
      it.putString(context.getString(R.string.pref_key), key)
      // apply() updates the in-memory preferences at once and writes to disk later, so a load
      // right after save on the same prefs object already sees the new values.
      it.apply()
    }
  }
}
