package com.drabelor.lookup.translation

/** `GET /v2/usage`. */
data class DeepLUsage(val characterCount: Long, val characterLimit: Long)
