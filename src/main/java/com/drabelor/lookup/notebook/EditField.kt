/*
 * Fixed set of seven field identifiers, so a when over them can be exhaustive.
 */
package com.drabelor.lookup.notebook

enum class EditField {
    WORD,
    HEADWORD,
    READING,
    EXPLANATION,
    TRANSLATION,
    NOTES,
    SOURCE_REFERENCE,
}
