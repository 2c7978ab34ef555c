/*
 * Converts Danbooru post JSON objects to and from DanbooruRetrofitService.Post using Moshi's
 * streaming reader and writer. Reading matches each key against a fixed option table and holds
 * each value in a local. It skips unknown keys and builds the Post once the object closes. Writing
 * emits the same eight keys in a fixed order. Every field except file_url must be present and
 * non-null, while file_url may be absent or null.
 */
package com.example.forgottenumbrella.cardboardmuseum

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DanbooruRetrofitService_PostJsonAdapter(moshi: Moshi) : JsonAdapter<DanbooruRetrofitService.Post>() {


  /**
   * The order matters because selectName returns the index of the matched key, so 0 is id and 7 is
   * rating, and the when branches in fromJson depend on that numbering. The JSON keys differ from
   * the property names; for example, tag_string fills tags.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id",
      "tag_string_character",
      "tag_string_copyright",
      "tag_string_artist",
      "source",
      "file_url",
      "tag_string",
      "rating")

  private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "id")

  override fun fromJson(reader: JsonReader): DanbooruRetrofitService.Post {
    reader.beginObject()
    // Locals start as null, so a null after the loop means the key never appeared. A repeated key
    // simply overwrites the earlier value.
    var id: String? = null
    var characters: String? = null
    var copyrights: String? = null
    var artists: String? = null
    var source: String? = null
    var fileUrl: String? = null
    var tags: String? = null
    var rating: String? = null

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = stringAdapter.fromJson(reader) ?:
          throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
        }
        1 -> {
          characters = stringAdapter.fromJson(reader) ?:
          throw JsonDataException("Non-null value 'characters' was null at ${reader.path}")
        }
        2 -> {
          copyrights = stringAdapter.fromJson(reader) ?:
          throw JsonDataException("Non-null value 'copyrights' was null at ${reader.path}")
        }
        3 -> {
          artists = stringAdapter.fromJson(reader) ?:
          throw JsonDataException("Non-null value 'artists' was null at ${reader.path}")
        }
        4 -> {
          source = stringAdapter.fromJson(reader) ?:
          throw JsonDataException("Non-null value 'source' was null at ${reader.path}")
        }
        5 -> {
          // file_url is the only optional field: a JSON null and an absent key both leave fileUrl
          // null.
          fileUrl = nullableStringAdapter.fromJson(reader)
        }
        6 -> {
          tags = stringAdapter.fromJson(reader) ?:
          throw JsonDataException("Non-null value 'tags' was null at ${reader.path}")
        }
        7 -> {
          rating = stringAdapter.fromJson(reader) ?:
          throw JsonDataException("Non-null value 'rating' was null at ${reader.path}")
        }
        else -> {
          // selectName returns -1 for an unknown key without consuming it, so both the name and
          // its value must be skipped or the loop would not advance.
          reader.skipName()
          reader.skipValue()
        }
      }
    }


    reader.endObject()

    // Missing required keys are only detected here, after the whole object has been read, so the
    // first missing one in constructor order is the one reported.
    return DanbooruRetrofitService.Post(id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
        characters ?: throw JsonDataException("Required property 'characters' missing at ${reader.path}"),
        copyrights ?: throw JsonDataException("Required property 'copyrights' missing at ${reader.path}"),
        artists ?: throw JsonDataException("Required property 'artists' missing at ${reader.path}"),
        source ?: throw JsonDataException("Required property 'source' missing at ${reader.path}"),
        fileUrl,
        tags ?: throw JsonDataException("Required property 'tags' missing at ${reader.path}"),
        rating ?: throw JsonDataException("Required property 'rating' missing at ${reader.path}"))

  }

  private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "fileUrl")
  override fun toJson(writer: JsonWriter, value: DanbooruRetrofitService.Post?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    // Writing mirrors reading: the same keys in the same order, with only file_url allowed to be
    // written as null.
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)

    writer.name("tag_string_character")
    stringAdapter.toJson(writer, value.characters)

    writer.name("tag_string_copyright")
    stringAdapter.toJson(writer, value.copyrights)

    writer.name("tag_string_artist")
    stringAdapter.toJson(writer, value.artists)

    writer.name("source")
    stringAdapter.toJson(writer, value.source)

    writer.name("file_url")
    nullableStringAdapter.toJson(writer, value.fileUrl)

    writer.name("tag_string")
    stringAdapter.toJson(writer, value.tags)

    writer.name("rating")
    stringAdapter.toJson(writer, value.rating)

    writer.endObject()
  }

  override fun toString() = "GeneratedJsonAdapter(DanbooruRetrofitService.Post)"


}
