package com.drabelor.lookup.notebook

/** How a merge changed one side of the writable surface. */
data class MergeCounts(val added: Int = 0, val updated: Int = 0, val deleted: Int = 0) {
    /**
     * Any nonzero count, even a negative one, makes this false.
     */
    val isEmpty: Boolean get() = added == 0 && updated == 0 && deleted == 0
}
