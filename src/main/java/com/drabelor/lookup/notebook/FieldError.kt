package com.drabelor.lookup.notebook

/** A field rejection: a string resource [message] and, for length errors, the [limit]. */
data class FieldError(val message: Int, val limit: Int? = null)
