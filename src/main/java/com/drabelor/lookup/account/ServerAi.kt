package com.drabelor.lookup.account

/**
 * AI capability snapshot.
 */
data class ServerAi(
    val enabled: Boolean,
    val features: List<String>,
    val modelVersion: String?,
    val levels: List<AiLevel> = emptyList(),
    /** What an OCR page costs in credits, when known. */
    val ocrPageCredits: Int? = null,
)
