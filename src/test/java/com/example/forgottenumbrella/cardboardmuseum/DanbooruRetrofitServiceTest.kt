/*
 * Checks DanbooruRetrofitService's calls against the local server, along with the Moshi adapter
 * generated for its Post type, including which fields may be null.
 */
package com.example.forgottenumbrella.cardboardmuseum

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class DanbooruRetrofitServiceTest : AppTest() {
  @Test fun listsPostsForTagsAndLoginAndTagsForPattern() {
    val service = DanbooruRetrofitService.create()
    // Login and key match the server's user table, so the tag and rating filters decide the
    // result.
    val posts = service.listPosts("hatsune_miku rating:safe", "alice", "alice-api-key").execute().body()!!
    assertEquals(listOf("101", "104"), posts.map { it.id }.sorted())
    // Post 104 has no file URL, the case addArtworks drops.
    assertNull(posts.single { it.id == "104" }.fileUrl)
    // The * in the pattern matches any run of characters.
    assertEquals(listOf("artist_a", "artist_b", "artist_c"),
        service.listTags("artist_*").execute().body()!!.map { it.name }.sorted())
  }

  @Test fun postAdapterRejectsMissingOrNullRequiredFields() {
    val adapter = Moshi.Builder().build().adapter(DanbooruRetrofitService.Post::class.java)
    // Holds every required field except source and file_url, so each case below can add those two
    // or leave them out.
    val post = """"id":"1","tag_string_character":"","tag_string_copyright":"","tag_string_artist":"","tag_string":"","rating":"s""""
    assertNull(adapter.fromJson("""{$post,"source":"","file_url":null}""")!!.fileUrl)
    // A missing source fails here and a null source fails below, while a null file_url is
    // accepted.
    assertThrows(JsonDataException::class.java) { adapter.fromJson("{$post}") }
    assertThrows(JsonDataException::class.java) { adapter.fromJson("""{$post,"source":null}""") }
  }
}
