/*
 * Marks a match as exact or derived; EXACT has ordinal zero.
 */
package com.drabelor.lookup.dictionary

enum class MatchKind {
    EXACT,
    DERIVED
}
