/*
 * Runs the whole app once under Robolectric as Muzei would drive it, printing what happens rather
 * than asserting anything. It starts the local Danbooru server, overrides the saved settings from
 * system properties, creates the components the manifest declares, and opens the settings activity
 * that Muzei would open. It then requests a load, waits for the worker and prints its state, the
 * service's log and the provider's rows.
 */
package com.example.forgottenumbrella.cardboardmuseum

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.google.android.apps.muzei.api.provider.ProviderContract
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.danbooru.DanbooruStandIn

/**
 * The start example, no test: plays Muzei's part under Robolectric against the local Danbooru stand-in.
 * Settings come from -Dtags, -DsafeMode, -Dusername and -Dkey; the README says how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  /**
   * use closes the server when run returns, even if it throws.
   */
  @Test fun run() = DanbooruStandIn().use { danbooru ->
    System.setProperty("danbooru.url", danbooru.url)
    val context = RuntimeEnvironment.getApplication()
    // Each property left unset keeps the value already saved or defaulted, and safeMode turns true
    // only for the text true, in any case.
    DanbooruSettings.load(context).run {
      copy(System.getProperty("tags") ?: tags, System.getProperty("safeMode")?.toBoolean() ?: safeMode,
          System.getProperty("username") ?: username, System.getProperty("key") ?: key)
    }.save(context)

    // What Android creates from the manifest at start, on a network that has been checked to work.
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    // A validated capability on the active network is what the work's CONNECTED constraint is
    // checked against.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
        .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
    // InitializationProvider runs the androidx.startup initializers, which set up WorkManager as
    // at app start, so no test helper is used.
    Robolectric.buildContentProvider(InitializationProvider::class.java).create()
    val provider = Robolectric.buildContentProvider(DanbooruMuzeiService::class.java).create().get()

    // Muzei opens the settings activity that the provider's meta-data names.
    val providerInfo = context.packageManager.getProviderInfo(
        ComponentName(context, DanbooruMuzeiService::class.java), PackageManager.GET_META_DATA)
    // The class name comes from the manifest meta-data, and !! fails here if that entry is
    // missing.
    val settingsActivity = providerInfo.metaData.getString("settingsActivity")!!
    // asSubclass fails at once if the named class is not DanbooruSettingsActivity or a subclass of
    // it.
    val activity = Robolectric.buildActivity(Class.forName(settingsActivity).asSubclass(DanbooruSettingsActivity::class.java),
        Intent().setClassName(context, settingsActivity)).setup().get()
    val screen = (activity.supportFragmentManager.fragments.single() as PreferenceFragmentCompat).preferenceScreen
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    // Each preference prints with its stored value, or null where nothing is saved.
    println("Settings screen:")
    (0 until screen.preferenceCount).map(screen::getPreference).forEach { println("  ${it.title}: ${prefs.all[it.key]}") }

    // Muzei asks for artwork; the queued work runs once the network is there.
    provider.onLoadRequested(true)
    val workManager = WorkManager.getInstance(context)
    // WorkManager tags each request with its worker's class name, which is how the load request is
    // found.
    val tag = DanbooruMuzeiService.LoadWorker::class.java.name
    var waits = 0
    // Polls at most 100 times, about 10 seconds of sleep, until every request with the tag has
    // finished; all is true on an empty list, so with no request the wait ends at once.
    while (!workManager.getWorkInfosByTag(tag).get().all { it.state.isFinished } && waits++ < 100) {
      // Runs the tasks posted to the main looper, which Robolectric's paused looper otherwise
      // holds back while the worker runs on its own thread.
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(100)
    }
    // A request still pending when the wait ran out prints as ENQUEUED or RUNNING instead of a
    // finished state.
    workManager.getWorkInfosByTag(tag).get().forEach { println("Load request: ${it.state}") }
    // The service's log shows why a load failed or was retried.
    ShadowLog.getLogsForTag("DanbooruMuzeiService").forEach { println("  ${it.msg}") }
    val uri = ProviderContract.getProviderClient(context, DanbooruMuzeiService::class.java).contentUri
    context.contentResolver.query(uri, null, null, null, null)!!.use {
      println("Artworks: ${it.count}")
      // Each row prints as an indented list of column and value lines.
      while (it.moveToNext()) println(it.columnNames.joinToString("\n    ", "  - ") { c -> "$c: ${it.getString(it.getColumnIndex(c))}" })
    }
  }
}
