/*
 * Sends one page reading through the reader, then stores the answer in the reader's answers map
 * under answerKey before returning it.
 */
package com.drabelor.lookup.translation

/** Background page reading that stores its answer under [answerKey] once sent. */
internal class ReadingAnswerTask(
    private val reader: NotebookAiReader,
    private val image: ByteArray?,
    private val target: TranslationLanguage,
    private val kind: String,
    private val terms: TranslationTerms,
    private val owner: NotebookAiReader,
    private val answerKey: String,
) {
    suspend fun read(): PageAnswer {
        val answer = reader.send(image, target, kind, terms)
        // The write locks on owner, not on reader, so other code writing this map must hold the
        // same owner lock.
        synchronized(owner) {
            reader.answers[answerKey] = answer
        }
        return answer
    }
}
