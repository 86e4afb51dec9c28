package com.drabelor.lookup.ui

/**
 * The part of [passage] around the word at [start]..[end]: at most [lead] characters before it
 * (never more than [radius]) and [radius] after, with "…" where the passage is cut. Returns the
 * text and the word's start and end within it.
 */
fun excerpt(passage: String, start: Int, end: Int, radius: Int, lead: Int): Triple<String, Int, Int> {
    val from = start - lead.coerceIn(0, minOf(radius, start))
    val to = minOf(passage.length, end + radius)
    val head = if (from > 0) "…" else ""
    val text = head + passage.substring(from, to) + if (to < passage.length) "…" else ""
    return Triple(text, head.length + start - from, head.length + end - from)
}
