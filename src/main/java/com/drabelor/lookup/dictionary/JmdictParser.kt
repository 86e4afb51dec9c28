/*
 * Reads JMdict XML from a pull parser token by token and hands each finished entry to a callback,
 * so memory holds only the entry being built. Start tags reset the buffers for their element, text
 * accumulates in one builder, and end tags either store that trimmed text or assemble headwords,
 * readings, senses and entries from the buffers. Entity references other than XML's predefined
 * ones become tag names for part of speech, field and misc, and their labels collect in a map that
 * persists across calls.
 */
package com.drabelor.lookup.dictionary

import java.io.IOException
import java.io.Reader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Streams JMdict entries one at a time, without materialising the whole file.
 */
class JmdictParser(
    private val newParser: () -> XmlPullParser,
    /** Gloss languages to keep; null keeps all. */
    private val keepLanguages: Set<String>? = null,
) {
    /**
     * Keyed by entity name, and the first label seen for a name is kept. It is never cleared, so
     * it grows across every parse call on the same instance and keeps insertion order.
     */
    private val _tagLabels = linkedMapOf<String, String>()
    val tagLabels: Map<String, String> get() = _tagLabels

    /**
     * Returns the number of entry elements closed. This count includes entries skipped for having
     * no ent_seq or no kept sense, so it can exceed the number of callbacks.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(reader: Reader, onEntry: (JmdictEntry) -> Unit): Int {
        val parser = newParser()
        parser.setInput(reader)
        val text = StringBuilder()

        // The entity last seen inside a tag element; it names the tag and carries its label.
        var referenceElement: String? = null
        // Uses the entity seen inside the element when there is one and records the element's text
        // as its label. Otherwise it unwraps an unexpanded reference, so the value "&n;" with no
        // entity event gives "n".
        fun tag(value: String): String {
            val element = referenceElement ?: return entityName(value)
            if (value.isNotEmpty()) _tagLabels.putIfAbsent(element, value)
            return element
        }

        // Buffers are reused across elements. Each build below copies them with toList, so the
        // clears at the next start tag cannot change an emitted entry.
        var entSeq = ""
        val kanji = mutableListOf<JmdictHeadword>()
        val readings = mutableListOf<JmdictReading>()
        val senses = mutableListOf<JmdictSense>()
        val kePriorities = mutableListOf<String>()
        val reRestrictions = mutableListOf<String>()
        val rePriorities = mutableListOf<String>()
        val senseParts = mutableListOf<String>()
        val senseFields = mutableListOf<String>()
        val senseMisc = mutableListOf<String>()
        val senseStagk = mutableListOf<String>()
        val senseStagr = mutableListOf<String>()
        val senseGlosses = linkedMapOf<String, MutableList<String>>()

        var kanjiText = ""
        var readingText = ""
        var noKanji = false
        var language = "eng"
        var senseNumber = 0
        var entryNumber = 0

        // nextToken, unlike next, reports entity references as ENTITY_REF events, which the tag
        // handling depends on.
        var event = parser.nextToken()
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    // Clearing here drops whitespace between child elements, so an end tag sees
                    // only its own element's text.
                    text.setLength(0)
                    referenceElement = null
                    when (parser.name) {
                        "entry" -> {
                            kanji.clear(); readings.clear(); senses.clear(); senseNumber = 0
                            entSeq = ""
                        }
                        "k_ele" -> { kanjiText = ""; kePriorities.clear() }
                        "r_ele" -> {
                            readingText = ""; reRestrictions.clear(); rePriorities.clear()
                            noKanji = false
                        }
                        "sense" -> {
                            senseParts.clear(); senseFields.clear(); senseMisc.clear()
                            senseStagk.clear(); senseStagr.clear(); senseGlosses.clear()
                        }
                        "gloss" -> language = languageOf(parser)
                        "re_nokanji" -> noKanji = true
                    }
                }
                // Built-in entities expand to text; any other entity names a tag.
                XmlPullParser.ENTITY_REF -> {
                    val name = parser.name.orEmpty()
                    // append returns the builder, which is non-null, so the branch after ?: runs
                    // only for names that are not predefined. An empty name does nothing.
                    builtInEntities[name]?.let(text::append)
                        ?: if (name.isNotEmpty()) {
                            referenceElement = name
                            // The entity's replacement text, when the parser knows it, is the tag's label.
                            parser.text?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("&") }
                                ?.let { _tagLabels.putIfAbsent(name, it) }
                        } else Unit
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> text.append(parser.text)
                XmlPullParser.END_TAG -> {
                    val value = text.toString().trim()
                    when (parser.name) {
                        "ent_seq" -> entSeq = value
                        "keb" -> kanjiText = value
                        "ke_pri" -> if (value.isNotEmpty()) kePriorities += value
                        "reb" -> readingText = value
                        "re_restr" -> if (value.isNotEmpty()) reRestrictions += value
                        "re_pri" -> if (value.isNotEmpty()) rePriorities += value
                        "pos" -> tag(value).let { if (it.isNotEmpty()) senseParts += it }
                        "field" -> tag(value).let { if (it.isNotEmpty()) senseFields += it }
                        "misc" -> tag(value).let { if (it.isNotEmpty()) senseMisc += it }
                        "stagk" -> if (value.isNotEmpty()) senseStagk += value
                        "stagr" -> if (value.isNotEmpty()) senseStagr += value
                        "gloss" -> if (value.isNotEmpty() && (keepLanguages?.contains(language) != false)) {
                            senseGlosses.getOrPut(language) { mutableListOf() } += value
                        }
                        "k_ele" -> if (kanjiText.isNotEmpty()) {
                            kanji += JmdictHeadword(text = kanjiText, priorities = kePriorities.toList())
                        }
                        "r_ele" -> if (readingText.isNotEmpty()) {
                            readings += JmdictReading(
                                text = readingText,
                                restrictions = reRestrictions.toList(),
                                noKanji = noKanji,
                                priorities = rePriorities.toList(),
                            )
                        }
                        "sense" -> {
                            if (senseGlosses.isNotEmpty()) {
                                senses += JmdictSense(
                                    index = senseNumber,
                                    glossesByLanguage = senseGlosses.mapValues { it.value.toList() },
                                    pos = senseParts.toList(),
                                    fields = senseFields.toList(),
                                    misc = senseMisc.toList(),
                                    headwordRestrictions = senseStagk.toList(),
                                    readingRestrictions = senseStagr.toList(),
                                )
                            }
                            // The counter advances even for senses dropped for having no kept
                            // gloss, so index is the position among all sense elements. For
                            // example, if the second sense has only German glosses and only eng is
                            // kept, the third sense is emitted with index 2.
                            senseNumber++
                        }
                        "entry" -> {
                            entryNumber++
                            if (entSeq.isNotEmpty() && senses.isNotEmpty()) {
                                onEntry(
                                    JmdictEntry(
                                        id = entSeq,
                                        headwords = kanji.toList(),
                                        readings = readings.toList(),
                                        senses = senses.toList(),
                                    ),
                                )
                            }
                        }
                    }
                    // Resetting after every end tag keeps text and entity state from leaking into
                    // the parent element's value.
                    text.setLength(0)
                    referenceElement = null
                }
            }
            event = parser.nextToken()
        }
        return entryNumber
    }

    /**
     * The attribute appears as xml:lang when namespace processing is off and as lang when it is
     * on. A gloss without either is taken as eng, and the value is lowercased before the
     * keepLanguages check.
     */
    private fun languageOf(parser: XmlPullParser): String {
        for (i in 0 until parser.attributeCount) {
            when (parser.getAttributeName(i)) {
                "xml:lang", "lang" -> return parser.getAttributeValue(i).lowercase()
            }
        }
        return "eng"
    }

    companion object {
        /** XML's predefined entities, which expand to text. */
        private val builtInEntities = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'")

        /**
         * Strips a leading & and trailing ; only when something lies between them: "&n;" gives
         * "n", while "&;" and plain text come back unchanged.
         */
        fun entityName(value: String): String =
            if (value.length > 2 && value.startsWith("&") && value.endsWith(";")) value.substring(1, value.length - 1)
            else value

        /** Same as [entityName]. */
        fun tagLabel(value: String): String = entityName(value)
    }
}
