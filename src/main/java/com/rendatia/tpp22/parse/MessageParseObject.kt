package com.rendatia.tpp22.parse

import com.google.gson.Gson
import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Message")
class MessageParseObject : ParseObject() {
    val content: Map<String, Any> get() {
        val contentString = this.getString("content") ?: ""
        // Gson turns JSON numbers in this map into Double, so an integer field comes back as a
        // decimal such as 3.0. A missing or empty content parses to null and reads as an empty map.
        return gson.fromJson(contentString, MutableMap::class.java) as Map<String, Any>? ?: emptyMap()
    }

    /**
     * put only stages the field locally; nothing reaches the server until the object is saved.
     */
    fun setReceived(deviceId: String) {
        put("receivedByDevice", deviceId)
    }

    companion object {
        private val gson = Gson()
    }
}
