// Stand-in for Muzei's API library (com.google.android.apps.muzei:muzei-api), which no registry here
// serves: only the members that DanbooruMuzeiService calls. The provider keeps the artworks handed to it
// through its client, and its query gives them back to the host.
package com.google.android.apps.muzei.api.provider

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

data class Artwork(
    val token: String? = null,
    val title: String? = null,
    val byline: String? = null,
    val attribution: String? = null,
    val persistentUri: Uri? = null,
    val webUri: Uri? = null,
    val metadata: String? = null
)

abstract class MuzeiArtProvider : ContentProvider() {
  private val artworks = mutableListOf<ContentValues>()

  abstract fun onLoadRequested(initial: Boolean)

  override fun onCreate() = true

  /**
   * Projection, selection and sort order are ignored here, always giving every stored row in
   * insertion order, unlike Muzei, whose provider passes them to its SQLite query.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                     selectionArgs: Array<String>?, sortOrder: String?): Cursor = synchronized(artworks) {
    MatrixCursor(ProviderContract.COLUMNS).apply {
      artworks.forEach { values -> addRow(ProviderContract.COLUMNS.map { values.get(it) }) }
    }
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? = synchronized(artworks) {
    artworks += ContentValues(values)
    Uri.withAppendedPath(uri, artworks.size.toString())
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = synchronized(artworks) {
    artworks.size.also { artworks.clear() }
  }

  /**
   * Update writes nothing and reports 0 here, while Muzei's provider updates the matching rows.
   */
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

  override fun getType(uri: Uri): String? = null
}

class ProviderClient(private val resolver: ContentResolver, val contentUri: Uri) {
  fun addArtwork(artworks: List<Artwork>) = artworks.forEach { artwork ->
    resolver.insert(contentUri, ContentValues().apply {
      ProviderContract.COLUMNS.zip(with(artwork) {
        listOf(token, title, byline, attribution, persistentUri, webUri, metadata)
      }).forEach { (column, value) -> put(column, value?.toString()) }
    })
  }

  /** Replaces all artworks the provider holds. */
  fun setArtwork(artworks: List<Artwork>) {
    resolver.delete(contentUri, null, null)
    addArtwork(artworks)
  }
}

object ProviderContract {
  val COLUMNS = arrayOf("token", "title", "byline", "attribution", "persistent_uri", "web_uri", "metadata")

  fun getProviderClient(context: Context, provider: Class<out MuzeiArtProvider>): ProviderClient {
    val info = context.packageManager.getProviderInfo(ComponentName(context, provider), 0)
    return ProviderClient(context.contentResolver, Uri.parse("content://" + info.authority))
  }
}
