/*
 * Reads and writes a Danbooru tag JSON object as DanbooruRetrofitService.Tag, keeping only its
 * name. Other keys are skipped on read. The name must be present and non-null, or a
 * JsonDataException with the reader path is thrown. A repeated name keeps the last value.
 */
package com.example.forgottenumbrella.cardboardmuseum

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DanbooruRetrofitService_TagJsonAdapter(moshi: Moshi) : JsonAdapter<DanbooruRetrofitService.Tag>() {

  private val options: JsonReader.Options = JsonReader.Options.of("name")

  private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "name")

  override fun fromJson(reader: JsonReader): DanbooruRetrofitService.Tag {
    reader.beginObject()

    var name: String? = null

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          name = stringAdapter.fromJson(reader) ?:
          throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
        }
        else -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }

    reader.endObject()

    // This check runs only after endObject, so an object without a name is read to its end before
    // it fails.
    return DanbooruRetrofitService.Tag(name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"))
  }

  override fun toJson(writer: JsonWriter, value: DanbooruRetrofitService.Tag?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    // The output holds just the name key, so other fields sent by the server are not written back.
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)

    writer.endObject()
  }

  override fun toString() = "GeneratedJsonAdapter(DanbooruRetrofitService.Tag)"
}
