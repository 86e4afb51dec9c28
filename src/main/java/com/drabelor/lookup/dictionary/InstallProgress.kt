package com.drabelor.lookup.dictionary

/**
 * Progress of an in-flight install. [fraction] is null when progress is
 * indeterminate.
 */
data class InstallProgress(
    val phase: Phase,
    val fraction: Float?,
) {
    /**
     * The percent below truncates and clamps, so a fraction of 0.999 gives 99 and 1.5 gives 100.
     */
    enum class Phase { DOWNLOADING, BUILDING, COPYING }

    /** 0..100 or null for indeterminate. */
    val percent: Int? get() = fraction?.let { (it * 100).toInt().coerceIn(0, 100) }
}
