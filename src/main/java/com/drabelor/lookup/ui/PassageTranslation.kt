package com.drabelor.lookup.ui

/** What the translation box holds. */
sealed interface PassageTranslation {
    /**
     * The box is off; also the default for a new PassageState.
     */
    data object None : PassageTranslation
    /** Work in progress. */
    data object Busy : PassageTranslation
    /**
     * With no terms given, this holds an empty list, never null.
     */
    data class Done(
        val text: String,
        val terms: List<String> = emptyList(),
    ) : PassageTranslation
    data object NeedsSetup : PassageTranslation
    data class Failed(
        val message: String,
        /** True when opening the provider settings can fix this. */
        val fixInSettings: Boolean = false,
        /** A provider error code, or null. */
        val code: String? = null,
    ) : PassageTranslation
}
