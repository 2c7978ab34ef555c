package com.example.forgottenumbrella.cardboardmuseum

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.apps.muzei.api.provider.Artwork
import com.google.android.apps.muzei.api.provider.MuzeiArtProvider
import com.google.android.apps.muzei.api.provider.ProviderContract
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

import java.io.IOException

/**
 * The art provider that Muzei loads: it turns random Danbooru posts into Muzei artworks.
 */
class DanbooruMuzeiService : MuzeiArtProvider() {

  companion object {
    private val TAG = DanbooruMuzeiService::class.simpleName
  }

  // Error body of a failed Danbooru API call.
  @JsonClass(generateAdapter = true)
  data class Error(val message: String?, val reason: String?)

  // Kept as JSON in each artwork's metadata.
  @JsonClass(generateAdapter = true)
  data class Metadata(val tags: String, val rating: String)

  // Muzei calls this on its own thread; the fetch waits for a network in a worker instead.
  override fun onLoadRequested(initial: Boolean) {
    val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
    WorkManager.getInstance().enqueue(
        OneTimeWorkRequest.Builder(LoadWorker::class.java).setConstraints(constraints).build())
  }

  class LoadWorker(private val context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork() = DanbooruMuzeiService().addArtworks(context)
  }

  // The user's tags, plus the rating filter when safe mode is on.
  fun fullTags(settings: DanbooruSettings) =
      if (settings.safeMode) "${settings.tags} rating:safe".trim() else settings.tags

  /**
   * Fetches random posts for the saved settings and hands them to Muzei: refresh = true replaces the
   * provider's artworks, false adds to them.
   */
  fun addArtworks(context: Context, refresh: Boolean = false): ListenableWorker.Result {
    val settings = DanbooruSettings.load(context)
    val moshi = Moshi.Builder().build()
    val response = try {
      DanbooruRetrofitService.create().listPosts(fullTags(settings),
          settings.username.ifEmpty { null }, settings.key.ifEmpty { null }).execute()
    } catch (e: IOException) {
      Log.w(TAG, "Fetching posts failed", e)
      return ListenableWorker.Result.retry()
    }
    val posts = response.body()
    if (posts == null) {
      val error = response.errorBody()?.string()?.let {
        try { moshi.adapter(Error::class.java).fromJson(it) } catch (e: IOException) { null }
      }
      Log.e(TAG, "Danbooru answered ${response.code()}: ${error?.message ?: error?.reason}")
      return ListenableWorker.Result.failure()
    }
    val metadata = moshi.adapter(Metadata::class.java)
    val artworks = posts.filter { it.fileUrl != null }.map {
      Artwork(token = it.id, title = it.characters, byline = it.artists, attribution = it.copyrights,
          persistentUri = Uri.parse(it.fileUrl), webUri = Uri.parse(it.source),
          metadata = metadata.toJson(Metadata(it.tags, it.rating)))
    }
    val client = ProviderContract.getProviderClient(context, DanbooruMuzeiService::class.java)
    if (refresh) client.setArtwork(artworks) else client.addArtwork(artworks)
    return ListenableWorker.Result.success()
  }
}
