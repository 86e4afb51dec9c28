/*
 * Selects a collection's vocabulary terms that are relevant to a Japanese passage and renders them
 * as prompt text for translation engines. forPassage matches each term against the normalized
 * passage and context, and recentTerms ignores the passage and keeps the most recently updated
 * terms. Both cap the list at MAX_TERMS and convert entries through toAiTerm, which trims fields
 * and turns blank optional fields into null. promptSection and sakuraSection render the resulting
 * TranslationTerms as either a tagged block with English guidance or a one-line-per-term glossary.
 */
package com.drabelor.lookup.translation

import com.drabelor.lookup.account.AiTerm
import com.drabelor.lookup.notebook.CollectionVocabulary
import com.drabelor.lookup.notebook.Term
import java.text.Normalizer
import java.util.Locale

fun CollectionVocabulary.forPassage(passage: String, context: List<String>): TranslationTerms {
    val normalizedTitle = title.trim().ifEmpty { null }
    val normalizedPassage = normalized(passage)
    val normalizedContext = normalized(context.joinToString("\n"))
    return TranslationTerms(
        title = normalizedTitle,
        terms = terms
            .mapNotNull { term ->
                val strings = listOfNotNull(term.text, term.written)
                    .map(::normalized)
                    .filter { it.isNotEmpty() }
                // A term counts if any of its forms is a substring of the passage or the joined
                // context. The Boolean records whether the passage itself matched. For example, a
                // term written カナ still matches a passage containing かな, because both sides
                // normalize to hiragana.
                val inPassage = strings.any { it in normalizedPassage }
                val inContext = strings.any { it in normalizedContext }
                if (inPassage || inContext) term to inPassage else null
            }
            .sortedWith(
                compareByDescending<Pair<Term, Boolean>> { it.second }
                    .thenByDescending { it.first.updatedAt },
            )
            .take(MAX_TERMS)
            .map { it.first.toAiTerm() },
    )
}

fun CollectionVocabulary.recentTerms(): TranslationTerms {
    val normalizedTitle = title.trim().ifEmpty { null }
    return TranslationTerms(
        title = normalizedTitle,
        terms = terms
            .sortedByDescending { it.updatedAt }
            .take(MAX_TERMS)
            .map { it.toAiTerm() },
    )
}

fun TranslationTerms.promptSection(target: TranslationLanguage): String {
    if (isEmpty) return ""
    val names = target.promptName()

    val lines = buildList {
        title?.trim()?.takeIf { it.isNotEmpty() }?.let { add("Title: ${it.oneLine()}") }
        terms.forEach { add(termLine(it)) }
    }
    val guidance = buildList {
        if (!title.isNullOrBlank()) {
            add(
                "The \"Title:\" line in <terms> names the work the text is from: " +
                    "if you know it, use its official $names names.",
            )
        }
        if (terms.isNotEmpty()) {
            add(
                "Each term line in <terms> is a name or word from this work, " +
                    "as it appears in the Japanese text. \"(written …)\" is how it " +
                    "is written in Japanese, which tells you which name or word it " +
                    "is. After \"→\" is how to translate it: always use that in " +
                    "$names. After \"—\" is a note on it, for background only: " +
                    "never put a note in your answer.",
            )
        }
    }.joinToString(" ")
    return "<terms>\n${lines.joinToString("\n")}\n</terms>\n$guidance\n\n"
}

fun TranslationTerms.sakuraSection(): String {
    if (isEmpty) return ""
    return buildList {
        title?.trim()?.takeIf { it.isNotEmpty() }?.let { add("# 作品：${it.oneLine()}") }
        terms.forEach { term ->
            val context = listOfNotNull(
                term.written?.let { "written ${it.oneLine()}" },
                term.note?.oneLine(),
            ).joinToString("; ")
            // Each term renders as text->translation, with an empty right side when there is no
            // translation. The written form and note are appended after " #", joined by "; ", only
            // when at least one exists. For example, text A with translation B and no extras gives
            // "A->B".
            add(
                "${term.text.oneLine()}->${term.translation?.oneLine().orEmpty()}" +
                    if (context.isEmpty()) "" else " #$context",
            )
        }
    }.joinToString(separator = "\n", postfix = "\n")
}

private const val MAX_TERMS = 30

fun TranslationLanguage.promptName(): String = when (this) {
    TranslationLanguage.EN -> "English"
    TranslationLanguage.ZH_HANS -> "Simplified Chinese"
    TranslationLanguage.ZH_HANT -> "Traditional Chinese"
    TranslationLanguage.KO -> "Korean"
    TranslationLanguage.DE -> "German"
    TranslationLanguage.FR -> "French"
    TranslationLanguage.ES -> "Spanish"
    TranslationLanguage.RU -> "Russian"
}

private fun Term.toAiTerm(): AiTerm = AiTerm(
    text = text.trim(),
    written = written?.trim()?.ifEmpty { null },
    translation = translation?.trim()?.ifEmpty { null },
    note = note?.trim()?.ifEmpty { null },
)

private fun termLine(term: AiTerm): String = buildString {
    append(term.text.oneLine())
    term.written?.let { append(" (written ${it.oneLine()})") }
    term.translation?.let { append(" → ${it.oneLine()}") }
    term.note?.let { append(" — ${it.oneLine()}") }
}

/**
 * Collapses every whitespace run, including newlines, to one space, so no value can break the
 * line-per-term layout.
 */
private fun String.oneLine(): String =
    trim().replace(Regex("\\s+"), " ")

// NFKC, katakana folded to hiragana, then lowercased, so matching ignores those differences.
private fun normalized(value: String): String {
    // NFKC first turns halfwidth katakana into fullwidth forms so they fold too. Subtracting 0x60
    // maps each katakana in ァ..ヶ to its hiragana counterpart, for example ヶ to ゖ.
    val nfkc = Normalizer.normalize(value, Normalizer.Form.NFKC)
        .map { char ->
            when (char) {
                in 'ァ'..'ヶ' -> (char.code - 0x60).toChar()
                else -> char
            }
        }
        .joinToString("")
    return nfkc.lowercase(Locale.ROOT)
}
