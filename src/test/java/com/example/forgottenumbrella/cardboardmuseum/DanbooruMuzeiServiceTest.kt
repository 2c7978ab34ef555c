/*
 * Checks that DanbooruMuzeiService turns fetched posts into provider rows, builds the tag query,
 * and maps error answers and unreachable servers to WorkManager results. Each test runs against
 * the local Danbooru server that AppTest starts and points danbooru.url at.
 */
package com.example.forgottenumbrella.cardboardmuseum

import androidx.work.ListenableWorker.Result
import com.google.android.apps.muzei.api.provider.Artwork
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class DanbooruMuzeiServiceTest : AppTest() {
  @Test fun loadRequestAddsArtworksForPostsWithFiles() {
    DanbooruSettings("vocaloid", false).save(context)
    // This row must survive, because LoadWorker calls addArtworks with refresh left false, so even
    // an initial load request appends rather than replaces.
    providerClient().addArtwork(listOf(Artwork(token = "old")))
    provider.onLoadRequested(true)
    // Without this the request stays enqueued behind its CONNECTED constraint and no rows appear.
    runQueuedWork(DanbooruMuzeiService.LoadWorker::class.java)

    val artworks = artworks().sortedBy { it["token"] }
    // Only posts with a file URL become artworks, so the vocaloid results yield just 101 and 102
    // next to the old row.
    assertEquals(listOf("101", "102", "old"), artworks.map { it["token"] })
    assertEquals(mapOf("token" to "101", "title" to "hatsune_miku", "byline" to "artist_a",
        "attribution" to "vocaloid", "persistent_uri" to "https://example.com/data/101.png",
        "web_uri" to "https://example.com/art/101",
        "metadata" to """{"tags":"1girl artist_a hatsune_miku long_hair vocaloid","rating":"s"}"""), artworks[0])
  }

  @Test fun fullTagsAddsRatingFilterInSafeMode() {
    val service = DanbooruMuzeiService()
    assertEquals("scenery rating:safe", service.fullTags(DanbooruSettings("scenery", true)))
    // With empty tags only the filter remains, because trim removes the leading space.
    assertEquals("rating:safe", service.fullTags(DanbooruSettings("", true)))
    assertEquals("scenery", service.fullTags(DanbooruSettings("scenery", false)))
  }

  @Test fun errorAnswersFailAndNetworkFailuresRetry() {
    DanbooruSettings("vocaloid", true, "alice", "wrong-key").save(context)
    // The wrong key makes the server answer 401 with a JSON error body, which addArtworks parses
    // and logs before failing, ahead of any provider write.
    assertEquals(Result.failure(), DanbooruMuzeiService().addArtworks(context, refresh = true))
    assertEquals("Danbooru answered 401: Invalid login or API key",
        ShadowLog.getLogsForTag("DanbooruMuzeiService").last().msg)

    // Nothing is expected to listen on port 1, so execute throws IOException and addArtworks asks
    // WorkManager to retry.
    System.setProperty("danbooru.url", "http://localhost:1/")
    assertEquals(Result.retry(), DanbooruMuzeiService().addArtworks(context))
  }
}
