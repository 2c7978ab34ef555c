package com.example.forgottenumbrella.cardboardmuseum

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.apps.muzei.api.provider.ProviderContract
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.danbooru.DanbooruStandIn

/**
 * Runs each test against the local Danbooru stand-in, with the app's provider and WorkManager created
 * as Android would create them from the manifest.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  val context = RuntimeEnvironment.getApplication()!!
  private val danbooru = DanbooruStandIn()
  lateinit var provider: DanbooruMuzeiService

  @Before fun startApp() {
    System.setProperty("danbooru.url", danbooru.url)
    WorkManagerTestInitHelper.initializeTestWorkManager(context)
    provider = Robolectric.buildContentProvider(DanbooruMuzeiService::class.java).create().get()
  }

  @After fun stopApp() {
    danbooru.close()
    WorkManagerTestInitHelper.closeWorkDatabase()
  }

  fun providerClient() = ProviderContract.getProviderClient(context, DanbooruMuzeiService::class.java)

  // The rows the provider holds, as Muzei reads them.
  fun artworks() = context.contentResolver.query(providerClient().contentUri, null, null, null, null)!!.use {
    generateSequence { if (it.moveToNext()) it.columnNames.associateWith { c -> it.getString(it.getColumnIndex(c)) } else null }.toList()
  }

  // Lets the work queued for this worker run as if its network constraint were met.
  fun runQueuedWork(worker: Class<*>) = WorkManager.getInstance(context).getWorkInfosByTag(worker.name).get()
      .forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
}
