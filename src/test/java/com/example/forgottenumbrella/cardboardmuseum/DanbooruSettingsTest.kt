/*
 * Checks that DanbooruSettings round-trips through shared preferences and falls back to defaults,
 * logging, for preferences never saved.
 */
package com.example.forgottenumbrella.cardboardmuseum

import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class DanbooruSettingsTest : AppTest() {
  @Test fun savedSettingsLoadBackAndMissingOnesFallBack() {
    // Nothing is saved yet, so tags and login come back empty, safe mode true, and exactly three
    // "preference missing" lines are logged.
    assertEquals(DanbooruSettings("", true, "", ""), DanbooruSettings.load(context))
    assertEquals(3, ShadowLog.getLogsForTag("DanbooruSettings").count { it.msg.endsWith("preference missing") })

    val settings = DanbooruSettings("landscape", false, "alice", "alice-api-key")
    settings.save(context, PreferenceManager.getDefaultSharedPreferences(context))
    assertEquals(settings, DanbooruSettings.load(context))
  }
}
