package com.drabelor.lookup.notebook

/**
 * Closed set of three filter options, so a when over it can be exhaustive.
 */
enum class DetailFilter { Any, NoDictionary, WithNotes }
