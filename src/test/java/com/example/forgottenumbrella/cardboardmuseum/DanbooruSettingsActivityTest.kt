/*
 * Checks DanbooruSettingsActivity: the preference screen and its defaults, the preview menu item
 * that opens a browser on a Danbooru search, and the refresh of artworks after a preference
 * changes. The activity is built through Robolectric's full lifecycle, and a browser is registered
 * with the shadow package manager only where a test needs one.
 */
package com.example.forgottenumbrella.cardboardmuseum

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.google.android.apps.muzei.api.provider.Artwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class DanbooruSettingsActivityTest : AppTest() {
  private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

  /**
   * setup() drives the activity through create, start and resume, so its fragment and preference
   * screen exist when this returns.
   */
  private fun openSettings() = Robolectric.buildActivity(DanbooruSettingsActivity::class.java).setup().get()

  /**
   * single() fails the test if the activity hosts anything other than exactly one fragment.
   */
  private fun settingsFragment(activity: DanbooruSettingsActivity) =
      activity.supportFragmentManager.fragments.single() as PreferenceFragmentCompat

  @Test fun settingsScreenShowsFourPreferencesWithDefaultsAppliedOnce() {
    val screen = settingsFragment(openSettings()).preferenceScreen
    val keys = listOf(R.string.pref_tags, R.string.pref_safe_mode, R.string.pref_username, R.string.pref_key)
    // Keys are compared in screen order, so reordering the preferences breaks this check.
    assertEquals(keys.map(context::getString), (0 until screen.preferenceCount).map { screen.getPreference(it).key })
    // Safe mode defaults to on, and opening the screen writes that default to the preferences.
    assertTrue(prefs.getBoolean(context.getString(R.string.pref_safe_mode), false))

    // commit() writes synchronously, so the second opening sees false.
    prefs.edit().putBoolean(context.getString(R.string.pref_safe_mode), false).commit()
    openSettings()
    // Safe mode stays off, so the defaults are not applied again over a saved value.
    assertFalse(prefs.getBoolean(context.getString(R.string.pref_safe_mode), true))
  }

  @Test fun previewOpensBrowserOnSearchAndLogsMaskedKey() {
    DanbooruSettings("hatsune_miku", true, "alice", "alice-api-key").save(context)
    val activity = openSettings()
    val clickPreview = {
      activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.performIdentifierAction(R.id.preview, 0)
    }
    // No activity handles the view intent yet, so the click starts nothing and only logs.
    clickPreview()
    assertNull(shadowOf(activity).nextStartedActivity)
    assertEquals("No browser for previews found", ShadowLog.getLogsForTag("DanbooruSettingsActivity").last().msg)

    val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
    shadowOf(context.packageManager).addActivityIfNotPresent(browser)
    // The filter must match the preview intent: ACTION_VIEW, the default category that implicit
    // starts require, and the https scheme.
    shadowOf(context.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT)
      addDataScheme("https")
    })
    clickPreview()
    // Safe mode adds rating:safe to the tags, and login and key travel as query parameters.
    assertEquals("https://danbooru.donmai.us/posts?tags=hatsune_miku rating:safe&login=alice&api_key=alice-api-key",
        shadowOf(activity).nextStartedActivity.dataString)
    // The log masks the key as ***, while the started intent carries it in full.
    assertEquals("Preview URL is https://danbooru.donmai.us/posts?tags=hatsune_miku rating:safe&login=alice&api_key=***",
        ShadowLog.getLogsForTag("DanbooruSettingsActivity").last().msg)
  }

  @Test fun changingAPreferenceRefreshesArtworks() {
    providerClient().addArtwork(listOf(Artwork(token = "old")))
    val fragment = settingsFragment(openSettings())
    // Changing the tags preference is expected to queue a RefreshWorker, which the next line runs.
    fragment.findPreference<EditTextPreference>(context.getString(R.string.pref_tags))!!.text = "hatsune_miku"
    runQueuedWork(DanbooruSettingsActivity.SettingsFragment.RefreshWorker::class.java)
    // The old row is gone, so the refresh replaced the artworks rather than adding to them.
    assertEquals(listOf("101"), artworks().map { it["token"] })
  }
}
