/*
 * Bundles seven read-only integers, all set once at construction.
 */
package com.drabelor.lookup.ui

class PageWords(
    val count: Int,
    val previous: Int,
    val next: Int,
    val list: Int,
    val open: Int,
    val position: Int,
    val hint: Int,
)
