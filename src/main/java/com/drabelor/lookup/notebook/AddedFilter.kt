package com.drabelor.lookup.notebook

/**
 * When an added word was added to the notebook; [days] is the window size, null for any time.
 */
enum class AddedFilter(val days: Int?) {
    /**
     * Days is null here, so this entry carries no window size.
     */
    Any(null),
    Today(1),
    Week(7),
    Month(30),
}
