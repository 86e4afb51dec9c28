package com.drabelor.lookup.notebook

import org.json.JSONObject

/** A shallow copy of this object's keys and values. */
fun JSONObject.copy(): JSONObject = JSONObject().also { copy ->
    val keys = this.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt keeps explicit JSON nulls; nested objects and arrays are shared, not cloned.
        copy.put(key, opt(key))
    }
}
