/*
 * Parses text in two independent steps: blocks splits it into headings, bullets and paragraphs
 * line by line, and spans splits one piece of text into plain, bold and italic runs.
 */
package com.drabelor.lookup.notebook

/**
 * The book's small markdown dialect: headings, bullets, bold and italics.
 */
object NotesMarkdown {

    sealed interface Block {
        data class Heading(val level: Int, val text: String) : Block
        data class Bullet(val text: String) : Block
        /** Consecutive non-blank lines of one paragraph. */
        data class Paragraph(val lines: List<String>) : Block
    }

    /** A run of text sharing one style. */
    data class Span(val text: String, val bold: Boolean = false, val italic: Boolean = false)

    /**
     * One to three hashes then whitespace; the hash count becomes the level, so "## Tips" gives
     * level 2, while "#### Tips" falls through to paragraph text.
     */
    private val heading = Regex("""^(#{1,3})\s+(.*)$""")
    private val bullet = Regex("""^[-*]\s+(.*)$""")
    /** **bold** before *italic* so a doubled star is never read as italic. */
    private val inline = Regex("""\*\*(.+?)\*\*|\*(\S(?:.*?\S)?)\*""")

    fun blocks(text: String): List<Block> {
        val blocks = mutableListOf<Block>()
        val paragraph = mutableListOf<String>()
        fun flush() {
            if (paragraph.isNotEmpty()) blocks.add(Block.Paragraph(paragraph.toList()))
            paragraph.clear()
        }
        for (raw in text.replace("\r\n", "\n").split('\n')) {
            // Only this trimmed copy is matched against the patterns; paragraph lines keep their
            // leading indentation.
            val line = raw.trimEnd().trimStart()
            val head = heading.find(line)
            val item = bullet.find(line)
            when {
                // A blank line ends the paragraph; repeated blanks add nothing because flush skips
                // an empty buffer.
                line.isEmpty() -> flush()
                head != null -> {
                    flush()
                    blocks.add(Block.Heading(head.groupValues[1].length, head.groupValues[2].trim()))
                }
                item != null -> {
                    flush()
                    blocks.add(Block.Bullet(item.groupValues[1].trim()))
                }
                else -> paragraph.add(raw.trimEnd())
            }
        }
        /**
         * Emits a last paragraph that no blank line followed.
         */
        flush()
        return blocks
    }

    fun spans(text: String): List<Span> {
        val spans = mutableListOf<Span>()
        var cursor = 0
        for (m in inline.findAll(text)) {
            // Text between matches becomes unstyled spans, so "a **b** c" gives "a ", bold "b",
            // then " c".
            if (m.range.first > cursor)
                spans.add(Span(text.substring(cursor, m.range.first)))
            val bold = m.groups[1]
            if (bold != null) spans.add(Span(bold.value, bold = true))
            else spans.add(Span(m.groupValues[2], italic = true))
            cursor = m.range.last + 1
        }
        if (cursor < text.length) spans.add(Span(text.substring(cursor)))
        return spans
    }
}
