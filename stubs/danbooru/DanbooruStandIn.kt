// Stand-in for Danbooru's JSON API (https://danbooru.donmai.us/), which this machine cannot reach.
// Serves GET posts.json and tags.json on a free localhost port from the users and posts in posts.json
// beside this file, filtering them for real. Errors are answered as Danbooru's are, with a JSON body
// that carries message and reason.
package stubs.danbooru

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class DanbooruStandIn : AutoCloseable {
  companion object {
    // Tags that a search may hold, besides metatags such as rating:
    const val TAG_LIMIT = 2
  }

  private val json = Moshi.Builder().build().adapter(Any::class.java)
  @Suppress("UNCHECKED_CAST")
  private val data = json.fromJson(File("stubs/danbooru/posts.json").readText()) as Map<String, *>
  @Suppress("UNCHECKED_CAST")
  private val posts = data["posts"] as List<Map<String, *>>
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}/"

  init {
    server.createContext("/posts.json") { answer(it, posts(query(it))) }
    server.createContext("/tags.json") { answer(it, tags(query(it))) }
    server.start()
  }

  override fun close() = server.stop(0)

  private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split('&')
      .filter { it.isNotEmpty() }
      .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to
          URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

  private fun error(message: String, reason: String) =
      mapOf("success" to false, "message" to message, "reason" to reason)

  private fun tagsOf(post: Map<String, *>) = (post["tag_string"] as String).split(' ')

  private fun posts(query: Map<String, String>): Pair<Int, Any> {
    val login = query["login"]
    if (login != null && (data["users"] as Map<*, *>)[login] != query["api_key"]) {
      return 401 to error("Invalid login or API key", "SessionLoader::AuthenticationFailure")
    }
    val tags = query["tags"].orEmpty().split(' ').filter { it.isNotEmpty() }
    if (tags.count { !it.startsWith("rating:") } > TAG_LIMIT) {
      return 422 to error("You cannot search for more than $TAG_LIMIT tags at a time", "PostQuery::TagLimitError")
    }
    // rating:safe, rating:s and so on match the post's one-letter rating.
    val found = posts.filter { post ->
      tags.all { tag ->
        if (tag.startsWith("rating:")) post["rating"] == tag.removePrefix("rating:").take(1)
        else tag in tagsOf(post)
      }
    }
    return 200 to if (query["random"] == "true") found.shuffled() else found
  }

  // Tag names that match the pattern, * matching any run of characters.
  private fun tags(query: Map<String, String>): Pair<Int, Any> {
    val pattern = Regex((query["search[name_matches]"] ?: "*").split('*').joinToString(".*") { Regex.escape(it) })
    return 200 to posts.flatMap(::tagsOf).groupingBy { it }.eachCount().filterKeys(pattern::matches)
        .map { (name, count) -> mapOf("name" to name, "post_count" to count) }
  }

  private fun answer(exchange: HttpExchange, answer: Pair<Int, Any>) {
    val body = json.toJson(answer.second).toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(answer.first, body.size.toLong())
    exchange.responseBody.use { it.write(body) }
  }
}
