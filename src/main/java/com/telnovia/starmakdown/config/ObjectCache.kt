/*
 * Stores lists as JSON in a private preferences file named ObjectCache. put writes a list's JSON
 * under a key, and get rebuilds an ArrayList of the given element class from it.
 */
package com.telnovia.starmakdown.config

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Keeps lists as JSON in SharedPreferences; a key with nothing stored gives an empty list. */
class ObjectCache(context: Context) {
    private val prefs = context.getSharedPreferences("ObjectCache", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun put(key: String, items: List<Any>) {
        // apply writes to disk later, but an immediate get already sees the new value in memory.
        prefs.edit().putString(key, gson.toJson(items)).apply()
    }

    fun <T> get(key: String, type: Class<T>): ArrayList<T> {
        val json = prefs.getString(key, null) ?: return ArrayList()
        // The parameterized ArrayList type tells Gson the element class, so items come back as
        // that class rather than as generic maps.
        return gson.fromJson(json, TypeToken.getParameterized(ArrayList::class.java, type).type)
    }
}
