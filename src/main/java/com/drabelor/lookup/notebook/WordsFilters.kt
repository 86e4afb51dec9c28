package com.drabelor.lookup.notebook

/** Active filters for the words list; the default filters nothing out. */
data class WordsFilters(
    val added: AddedFilter = AddedFilter.Any,
    val source: String? = null,
    val details: DetailFilter = DetailFilter.Any,
) {
    /** True when any filter is set. */
    val isActive: Boolean
        get() = added != AddedFilter.Any || source != null || details != DetailFilter.Any

    /**
     * Set as source to select entries without one. Being non-null, it makes isActive true.
     */
    companion object {
        /** Source value standing for entries without a source. */
        const val NO_SOURCE = " no-source"
    }
}
