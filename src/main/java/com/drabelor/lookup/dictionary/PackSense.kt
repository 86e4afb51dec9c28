/*
 * One sense as a list of glosses plus a reviewed flag.
 */
package com.drabelor.lookup.dictionary

data class PackSense(val glosses: List<String>, val reviewed: Boolean)
