/*
 * Shows the Danbooru preference screen, lets the user open the current search in a browser, and
 * schedules an artwork refresh whenever a setting changes. onCreate fills default values from the
 * preferences XML and places SettingsFragment as the content. The fragment listens to the shared
 * preferences from creation until onDestroy. Each change enqueues a one-time RefreshWorker that
 * waits for a network connection and then calls addArtworks with refresh set.
 */
package com.example.forgottenumbrella.cardboardmuseum

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

class DanbooruSettingsActivity : AppCompatActivity() {

  companion object {
    private val TAG = DanbooruSettingsActivity::class.simpleName

    const val EXTRA_ERROR = "error"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Passing false applies the defaults only if they have not been applied before, so existing
    // user choices are kept.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false)
    supportFragmentManager.beginTransaction()
        .replace(android.R.id.content, SettingsFragment()).commitAllowingStateLoss()
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.menu_main, menu)
    return true
  }

  /**
   * The MenuItem parameter gives this overload a menu click handler signature. The item is ignored
   * and the defaults of the other overload are used.
   */
  fun previewPosts(menuItem: MenuItem?) = previewPosts()

  fun previewPosts(context: Context = this,
                   settings: DanbooruSettings = DanbooruSettings.load(context)) {
    DanbooruMuzeiService().let { service ->
      val uri = searchUri(service, settings)
      // The API key is masked so it never reaches the log
      Log.d(TAG, "Preview URL is ${searchUri(service, settings.copy(key = "***"))}")
      val intent = Intent(Intent.ACTION_VIEW, uri)
      // Without this check, startActivity would throw when no installed app can handle the view
      // intent.
      if (intent.resolveActivity(context.packageManager) != null) {
        context.startActivity(intent)
      } else {
        Log.w(TAG, "No browser for previews found")
      }
    }
  }

  /**
   * Username and key are appended as they are after the tag string from fullTags; for example,
   * user a and key b end the URI with &login=a&api_key=b.
   */
  private fun searchUri(service: DanbooruMuzeiService, settings: DanbooruSettings): Uri = Uri.parse(
      "https://danbooru.donmai.us/posts?tags=" +
          service.fullTags(settings) + "&login=" + settings.username +
          "&api_key=" + settings.key)

  class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
      setPreferencesFromResource(R.xml.preferences, rootKey)
      preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroy() {
      preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
      super.onDestroy()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String) {
      val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
      val request = OneTimeWorkRequest.Builder(RefreshWorker::class.java).setConstraints(
          constraints).build()
      // Every changed key enqueues its own request, so several quick edits can queue several
      // refreshes.
      WorkManager.getInstance().enqueue(request)
    }

    class RefreshWorker(private val context: Context,
                        params: WorkerParameters) : Worker(context, params) {
      /**
       * The worker's result is whatever addArtworks returns for a refresh.
       */
      override fun doWork() = DanbooruMuzeiService().addArtworks(context, refresh = true)
    }
  }
}
