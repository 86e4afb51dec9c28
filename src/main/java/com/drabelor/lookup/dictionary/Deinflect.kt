package com.drabelor.lookup.dictionary

/**
 * Recovers candidate dictionary forms of a conjugated Japanese word.
 *
 * Dictionaries only index lemmas, so a surface form is rewound by suffix
 * rewrite rules: each rule strips a suffix from a word of one of its source
 * classes and appends the base ending of its target class. Candidates are
 * walked breadth-first with loop protection.
 */
object Deinflect {

    /** Conjugation reasons a [Deinflection] can carry, surface-facing. */
    val REASONS = listOf(
        "polite", "past", "negative", "te", "volitional", "imperative",
        "ba", "tara", "tari", "potential", "passive", "potential-passive",
        "causative", "causative-passive", "progressive", "shimau", "oku",
        "tai", "nagara", "sugiru", "sou", "yasui", "nikui", "nasai", "must",
        "adverb", "suru",
    )

    /** Word classes a rule maps between; ANY marks the unanalysed input. */
    enum class Type { ANY, V1, V5, VK, VS, ADJ_I, STEM, NEG, TE, TA }

    /**
     * reasons lists the rule nearest the dictionary form first, because each step prepends its
     * reasons.
     */
    data class Deinflection(
        val term: String,
        val type: Type,
        val reasons: List<String>,
    )

    // Only these classes are dictionary forms; STEM, NEG, TE and TA are
    // intermediate states that further rules rewind.
    private val dictionaryTypes = setOf(Type.V1, Type.V5, Type.VK, Type.VS, Type.ADJ_I)

    /**
     * Fields are named by the vowel row of the ending. [te] and [ta] hold the full te/ta endings.
     */
    private class Godan(
        val u: String, val a: String, val i: String,
        val e: String, val o: String, val te: String, val ta: String,
    )

    // One entry per godan ending (う, く, ぐ, す, つ, ぬ, ぶ, む, る).
    private val godan = listOf(
        Godan("う", "わ", "い", "え", "お", "って", "った"),
        Godan("く", "か", "き", "け", "こ", "いて", "いた"),
        Godan("ぐ", "が", "ぎ", "げ", "ご", "いで", "いだ"),
        Godan("す", "さ", "し", "せ", "そ", "して", "した"),
        Godan("つ", "た", "ち", "て", "と", "って", "った"),
        Godan("ぬ", "な", "に", "ね", "の", "んで", "んだ"),
        Godan("ぶ", "ば", "び", "べ", "ぼ", "んで", "んだ"),
        Godan("む", "ま", "み", "め", "も", "んで", "んだ"),
        Godan("る", "ら", "り", "れ", "ろ", "って", "った"),
    )

    /**
     * Applies only to a state whose type is in [from], and yields a state of type [to].
     */
    private class Rule(
        val suffix: String,
        val replacement: String,
        val from: Set<Type>,
        val to: Type,
        val reasons: List<String>,
        val firstOnly: Boolean,
    )

    private val rules: List<Rule>

    init {
        val r = mutableListOf<Rule>()
        fun add(
            suffix: String, replacement: String, to: Type, from: Set<Type>,
            reasons: Array<String>, firstOnly: Boolean = false,
        ) = r.add(Rule(suffix, replacement, from, to, reasons.toList(), firstOnly))

        val any = setOf(Type.ANY)

        // Godan: negative and masu stems, te/ta, potential, volitional, imperative, ba.
        for (g in godan) {
            add(g.a, g.u, Type.V5, setOf(Type.NEG), arrayOf())
            add(g.i, g.u, Type.V5, setOf(Type.STEM), arrayOf())
            add(g.te, g.u, Type.V5, setOf(Type.ANY, Type.TE), arrayOf("te"), firstOnly = true)
            add(g.ta, g.u, Type.V5, setOf(Type.ANY, Type.TA), arrayOf("past"), firstOnly = true)
            // Accepts V1 because potential verbs conjugate as ichidan. Example: 書けない gives 書け NEG,
            // then 書ける V1, then 書く [potential].
            add(g.e + "る", g.u, Type.V5, setOf(Type.ANY, Type.V1), arrayOf("potential"))
            add(g.o + "う", g.u, Type.V5, any, arrayOf("volitional"))
            add(g.e, g.u, Type.V5, any, arrayOf("imperative"))
            add(g.e + "ば", g.u, Type.V5, any, arrayOf("ba"))
        }
        // 行く is irregular only in its te/ta forms.
        for (k in listOf("行", "い")) {
            // Covers both the kanji and the kana spelling of 行く.
            add(k + "って", k + "く", Type.V5, setOf(Type.ANY, Type.TE), arrayOf("te"), firstOnly = true)
            add(k + "った", k + "く", Type.V5, setOf(Type.ANY, Type.TA), arrayOf("past"), firstOnly = true)
        }

        // Ichidan: all conjugations surface the bare stem.
        add("", "る", Type.V1, setOf(Type.NEG, Type.STEM), arrayOf())
        add("て", "る", Type.V1, setOf(Type.ANY, Type.TE), arrayOf("te"), firstOnly = true)
        add("た", "る", Type.V1, setOf(Type.ANY, Type.TA), arrayOf("past"), firstOnly = true)
        add("よう", "る", Type.V1, any, arrayOf("volitional"))
        add("ろ", "る", Type.V1, any, arrayOf("imperative"))
        add("よ", "る", Type.V1, any, arrayOf("imperative"))
        add("れば", "る", Type.V1, any, arrayOf("ba"))

        // する and its irregular stem.
        add("し", "する", Type.VS, setOf(Type.NEG, Type.STEM), arrayOf())
        add("さ", "する", Type.VS, setOf(Type.NEG), arrayOf())
        add("せ", "する", Type.VS, setOf(Type.NEG), arrayOf())
        add("して", "する", Type.VS, setOf(Type.ANY, Type.TE), arrayOf("te"), firstOnly = true)
        add("した", "する", Type.VS, setOf(Type.ANY, Type.TA), arrayOf("past"), firstOnly = true)
        add("しよう", "する", Type.VS, any, arrayOf("volitional"))
        add("しろ", "する", Type.VS, any, arrayOf("imperative"))
        add("せよ", "する", Type.VS, any, arrayOf("imperative"))
        add("すれば", "する", Type.VS, any, arrayOf("ba"))
        add("させる", "する", Type.VS, setOf(Type.ANY, Type.V1), arrayOf("causative"))
        /**
         * Strips する off a compound, e.g. 勉強する gives 勉強 typed VS, which matches "vs" tags in
         * [fits].
         */
        add("する", "", Type.VS, setOf(Type.ANY, Type.VS), arrayOf("suru"))

        // 来る, in kana and in kanji.
        add("こ", "くる", Type.VK, setOf(Type.NEG), arrayOf())
        add("き", "くる", Type.VK, setOf(Type.STEM), arrayOf())
        add("来", "来る", Type.VK, setOf(Type.NEG, Type.STEM), arrayOf())
        add("きて", "くる", Type.VK, setOf(Type.ANY, Type.TE), arrayOf("te"), firstOnly = true)
        add("来て", "来る", Type.VK, setOf(Type.ANY, Type.TE), arrayOf("te"), firstOnly = true)
        add("きた", "くる", Type.VK, setOf(Type.ANY, Type.TA), arrayOf("past"), firstOnly = true)
        add("来た", "来る", Type.VK, setOf(Type.ANY, Type.TA), arrayOf("past"), firstOnly = true)
        add("こよう", "くる", Type.VK, any, arrayOf("volitional"))
        add("来よう", "来る", Type.VK, any, arrayOf("volitional"))
        add("こい", "くる", Type.VK, any, arrayOf("imperative"))
        add("来い", "来る", Type.VK, any, arrayOf("imperative"))
        add("くれば", "くる", Type.VK, any, arrayOf("ba"))
        add("来れば", "来る", Type.VK, any, arrayOf("ba"))

        // い adjectives.
        add("かった", "い", Type.ADJ_I, setOf(Type.ANY, Type.TA), arrayOf("past"), firstOnly = true)
        add("くて", "い", Type.ADJ_I, setOf(Type.ANY, Type.TE), arrayOf("te"), firstOnly = true)
        add("ければ", "い", Type.ADJ_I, any, arrayOf("ba"))
        add("くない", "い", Type.ADJ_I, setOf(Type.ANY, Type.ADJ_I), arrayOf("negative"))
        add("く", "い", Type.ADJ_I, any, arrayOf("adverb"))
        add("すぎる", "い", Type.ADJ_I, setOf(Type.ANY, Type.V1), arrayOf("sugiru"))
        add("そう", "い", Type.ADJ_I, any, arrayOf("sou"))
        /**
         * Typed ADJ_I so the NEG "ない" rule, which accepts ADJ_I, continues on to なる.
         */
        add("なりません", "ならない", Type.ADJ_I, any, arrayOf("polite"))

        // Auxiliaries on the masu stem.
        add("ます", "", Type.STEM, any, arrayOf("polite"))
        add("ました", "", Type.STEM, any, arrayOf("polite", "past"))
        add("ません", "", Type.STEM, any, arrayOf("polite", "negative"))
        add("ませんでした", "", Type.STEM, any, arrayOf("polite", "negative", "past"))
        add("ましょう", "", Type.STEM, any, arrayOf("polite", "volitional"))
        add("まして", "", Type.STEM, any, arrayOf("polite", "te"))
        /**
         * Accepts ADJ_I so further-inflected forms chain. Example: 食べたくない gives 食べたい [negative],
         * then 食べ STEM, then 食べる.
         */
        add("たい", "", Type.STEM, setOf(Type.ANY, Type.ADJ_I), arrayOf("tai"))
        add("ながら", "", Type.STEM, any, arrayOf("nagara"))
        add("すぎる", "", Type.STEM, setOf(Type.ANY, Type.V1), arrayOf("sugiru"))
        add("そう", "", Type.STEM, any, arrayOf("sou"))
        add("やすい", "", Type.STEM, setOf(Type.ANY, Type.ADJ_I), arrayOf("yasui"))
        add("にくい", "", Type.STEM, setOf(Type.ANY, Type.ADJ_I), arrayOf("nikui"))
        add("なさい", "", Type.STEM, any, arrayOf("nasai"))

        // Auxiliaries on the negative stem.
        add("ない", "", Type.NEG, setOf(Type.ANY, Type.ADJ_I), arrayOf("negative"))
        add("ず", "", Type.NEG, any, arrayOf("negative"))
        add("ずに", "", Type.NEG, any, arrayOf("negative"))
        add("ぬ", "", Type.NEG, any, arrayOf("negative"))
        add("ん", "", Type.NEG, any, arrayOf("negative"))
        add("なきゃ", "", Type.NEG, any, arrayOf("must"))
        add("なくちゃ", "", Type.NEG, any, arrayOf("must"))
        /**
         * Passive and causative forms conjugate as ichidan, so these also accept V1. Example: 書かれる
         * gives 書か NEG, then 書く.
         */
        add("れる", "", Type.NEG, setOf(Type.ANY, Type.V1), arrayOf("passive"))
        add("られる", "", Type.NEG, setOf(Type.ANY, Type.V1), arrayOf("potential-passive"))
        add("せる", "", Type.NEG, setOf(Type.ANY, Type.V1), arrayOf("causative"))
        add("させる", "", Type.NEG, setOf(Type.ANY, Type.V1), arrayOf("causative"))
        add("される", "", Type.NEG, setOf(Type.ANY, Type.V1), arrayOf("causative-passive"))

        // 〜たら / 〜たり on the past form.
        add("たら", "た", Type.TA, any, arrayOf("tara"))
        add("だら", "だ", Type.TA, any, arrayOf("tara"))
        add("たり", "た", Type.TA, any, arrayOf("tari"))
        add("だり", "だ", Type.TA, any, arrayOf("tari"))

        // Auxiliaries on the te form, with their contractions.
        for (h in listOf("て", "で")) {
            // Keeps the て or で so the result is a TE state that the te rules rewind.
            add(h + "いる", h, Type.TE, setOf(Type.ANY, Type.V1), arrayOf("progressive"))
            add(h + "る", h, Type.TE, setOf(Type.ANY, Type.V1), arrayOf("progressive"))
            add(h + "しまう", h, Type.TE, setOf(Type.ANY, Type.V5), arrayOf("shimau"))
            add(h + "おく", h, Type.TE, setOf(Type.ANY, Type.V5), arrayOf("oku"))
        }
        add("ちゃう", "て", Type.TE, setOf(Type.ANY, Type.V5), arrayOf("shimau"))
        add("じゃう", "で", Type.TE, setOf(Type.ANY, Type.V5), arrayOf("shimau"))
        add("とく", "て", Type.TE, setOf(Type.ANY, Type.V5), arrayOf("oku"))
        add("どく", "で", Type.TE, setOf(Type.ANY, Type.V5), arrayOf("oku"))

        /**
         * Rule order fixes the order of results within a round.
         */
        rules = r
    }

    /**
     * Breadth-first walk from [text] back toward dictionary forms, bounded by
     * [MAX_STEPS] rounds and [MAX_FORMS] seen (term, type) states. Only results
     * of a dictionary word class are returned, excluding [text] itself.
     */
    fun deinflect(text: String): List<Deinflection> {
        // Texts shorter than two characters are never rewound.
        if (text.length < 2) return emptyList()
        val found = ArrayList<Deinflection>()
        // Seeded with the input so no rule can rewind back to the raw text at ANY.
        val seen = hashSetOf(text to Type.ANY)
        var frontier = listOf(Deinflection(text, Type.ANY, emptyList()))
        var steps = 0
        // MAX_FORMS is only checked between rounds, so one round can push seen past it.
        while (frontier.isNotEmpty() && steps < MAX_STEPS && seen.size < MAX_FORMS) {
            steps++
            val next = ArrayList<Deinflection>()
            for (state in frontier) {
                for (rule in rules) {
                    if (state.type !in rule.from) continue
                    if (!state.term.endsWith(rule.suffix)) continue
                    val base = state.term.dropLast(rule.suffix.length) + rule.replacement
                    // Guards the する rule, whose replacement is empty: bare する would become "". The
                    // seen set keys on term and type, so a rule pair that rewrites a form back to
                    // one already met ends the chain instead of looping.
                    if (base.isEmpty() || !seen.add(base to rule.to)) continue
                    // First-only reasons are recorded only when applied to the input itself.
                    val reasons = if (rule.firstOnly && state.type != Type.ANY) state.reasons
                    else rule.reasons + state.reasons
                    val deinflection = Deinflection(base, rule.to, reasons)
                    next.add(deinflection)
                    // Intermediate forms keep walking but are not reported. A result may still not
                    // be a real word, so callers check it with [fits].
                    if (rule.to in dictionaryTypes && base != text) found.add(deinflection)
                }
            }
            frontier = next
        }
        return found
    }

    /** Distinct terms of [deinflect], in the order they were found. */
    fun candidates(text: String): List<String> =
        deinflect(text).map { it.term }.distinct()

    /**
     * Whether any part-of-speech tag in [pos], optionally written as an entity
     * such as `&v1;`, matches [type].
     */
    fun fits(type: Type, pos: Collection<String>): Boolean =
        pos.any { tag ->
            val code = tag.removePrefix("&").removeSuffix(";")
            when (type) {
                // The "v5" and "vs" prefixes match every subtype tag. Classes that are not
                // dictionary forms never fit.
                Type.V1 -> code == "v1" || code == "v1-s"
                Type.V5 -> code.startsWith("v5")
                Type.VK -> code == "vk"
                Type.VS -> code.startsWith("vs")
                Type.ADJ_I -> code == "adj-i" || code == "adj-ix"
                else -> false
            }
        }

    private const val MAX_STEPS = 7
    private const val MAX_FORMS = 400
}
