/*
 * Data record pairing a deletion date string with a within7Days flag.
 */
package com.drabelor.lookup.usage

data class CountedDelete(val date: String, val within7Days: Boolean)
