/*
 * Wraps a stream to report how many bytes callers have taken from it, keeping the count in step
 * with the position when mark and reset move it.
 */
package com.drabelor.lookup.dictionary

import java.io.FilterInputStream
import java.io.InputStream

/** Counts the bytes read through it; [reset] rewinds the count to the [mark]. */
internal class CountingInputStream(input: InputStream) : FilterInputStream(input) {
    var count = 0L
        private set
    private var marked = 0L

    override fun read(): Int = super.read().also { if (it >= 0) count++ }

    /**
     * End of stream gives -1, so only positive results are added.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int =
        super.read(b, off, len).also { if (it > 0) count += it }

    override fun skip(n: Long): Long = super.skip(n).also { count += it }

    override fun mark(readlimit: Int) {
        super.mark(readlimit)
        marked = count
    }

    override fun reset() {
        super.reset()
        count = marked
    }
}
