package com.drabelor.lookup.account

/**
 * What kind of page a capture shows; [wire] is its string form.
 */
enum class PageKind(val wire: String) {
    COMIC("comic"),
    SCREEN("screen"),
    PRINT("print"),
    PHOTO("photo"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive; "Comic", null or unknown strings give null.
         */
        fun of(wire: String?): PageKind? = entries.firstOrNull { it.wire == wire }
    }
}
