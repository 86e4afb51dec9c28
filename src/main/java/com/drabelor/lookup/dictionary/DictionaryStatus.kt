package com.drabelor.lookup.dictionary

/** What the UI needs to know about the dictionary at a glance. */
data class DictionaryStatus(
    val loading: Boolean = true,
    val info: DictionaryInfo? = null,
    /** The optional language packs available to install (empty until loaded). */
    val packs: List<GlossPackInfo> = emptyList(),
    /** Language whose pack is being installed right now, if any. */
    val packInstalling: String? = null,
    /** Progress for the installing pack, null when unknown. */
    val packProgress: Float? = null,
    val install: InstallProgress? = null,
    val error: String? = null,
)
