package com.example.forgottenumbrella.cardboardmuseum

import android.util.Log

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * This class is responsible for communicating with the Danbooru API endpoint.
 * It also contains data classes for relevant JSON data.
 */
interface DanbooruRetrofitService {
    // Obtains a list of random posts, with optional tag filter and user authentication.
    @GET("posts.json?random=true")
    fun listPosts(
        @Query("tags") tags: String? = null,
        @Query("login") username: String? = null,
        @Query("api_key") key: String? = null
    ): Call<List<Post>>

    // Obtains a list of tags that match a pattern.
    @GET("tags.json")
    fun listTags(@Query("search[name_matches]") pattern: String? = null): Call<List<Tag>>

    // Post data as returned by the Danbooru API.
    @JsonClass(generateAdapter = true)
    data class Post(
        val id: String,
        @Json(name = "tag_string_character") val characters: String,
        @Json(name = "tag_string_copyright") val copyrights: String,
        @Json(name = "tag_string_artist") val artists: String,
        val source: String,
        @Json(name = "file_url") val fileUrl: String?,
        @Json(name = "tag_string") val tags: String,
        val rating: String
    )

    /**
     * Only the name is read; other fields in each tag object are skipped.
     */
    @JsonClass(generateAdapter = true)
    data class Tag(
        val name: String
    )

    companion object {
        private val TAG = DanbooruRetrofitService::class.simpleName

        fun create(): DanbooruRetrofitService {
            val logger = object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request: Request = chain.request()
                    // The API key is left out of the logged URL.
                    val loggedUrl = request.url().newBuilder().removeAllQueryParameters("api_key").build()
                    // Only the request URL is logged, not its headers.
                    Log.d(TAG, "Request URL is " + loggedUrl.toString())
                    val response: Response = chain.proceed(request)
                    // peekBody copies at most 4 * 1024 = 4096 bytes without consuming the body, so
                    // the Moshi converter still reads the full response; longer bodies are cut
                    // short only in the log.
                    Log.d(TAG, "Peek into response: " + response.peekBody(4 * 1024L).string())
                    return response
                }
            }

            // Added with addInterceptor, so the logger runs once per call rather than once per
            // network hop.
            val okHttp: OkHttpClient = OkHttpClient.Builder()
                .addInterceptor(logger)
                .build()

            val retrofit: Retrofit = Retrofit.Builder()
                // The danbooru.url system property points the app at another server, such as a local one.
                .baseUrl(System.getProperty("danbooru.url", "https://danbooru.donmai.us/"))
                .client(okHttp)
                .addConverterFactory(MoshiConverterFactory.create())
                .build()

            return retrofit.create(DanbooruRetrofitService::class.java)
        }
    }
}
