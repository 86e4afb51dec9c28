package com.drabelor.lookup.sync

import com.drabelor.lookup.notebook.MergeSummary
import com.drabelor.lookup.notebook.NotebookRows
import org.json.JSONException

/**
 * The merge-side notebook surface the sync orchestration calls.
 */
interface SyncNotebook {
    /** This device's complete live rows as a backup blob. */
    fun backup(rows: NotebookRows): ByteArray
    /** The live notebook's rows, for the row-level pass. */
    fun rows(): NotebookRows
    /** Merge `incoming` into the notebook, asking `accept` whether to apply the result. */
    @Throws(JSONException::class)
    fun merge(
        incoming: NotebookRows,
        accept: (MergeSummary, Int) -> Boolean,
    ): IncomingMerge
    /** Dropped-row protection: reinstate `incoming`'s rows named in this store's tombstones. */
    @Throws(JSONException::class)
    fun keepRowsDeletedBy(incoming: NotebookRows)
    /** The live screenshots, by name. */
    fun liveScreenshots(): List<String>
    /** One screenshot's bytes. */
    fun readScreenshot(name: String): ByteArray?
}
