package com.torrora.android.sdk.innerbean

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/** Writes the history uid list as a JSON array of strings and reads it back. */
class HistoryAccountTypeAdapter : TypeAdapter<ArrayList<String>>() {
    override fun write(out: JsonWriter, value: ArrayList<String>?) {
        out.beginArray()
        value?.forEach { out.value(it) }
        out.endArray()
    }

    override fun read(reader: JsonReader): ArrayList<String> {
        val list = ArrayList<String>()
        reader.beginArray()
        while (reader.hasNext()) list.add(reader.nextString())
        reader.endArray()
        return list
    }
}
