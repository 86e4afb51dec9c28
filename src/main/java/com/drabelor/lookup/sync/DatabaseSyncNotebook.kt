/*
 * Adapts the app's notebook database and screenshot store to the sync interface, so sync can read
 * rows, build backups, merge incoming rows and read screenshots. A merge first plans against the
 * incoming rows and applies only if the caller's accept callback approves the plan's summary and
 * live entry count.
 */
package com.drabelor.lookup.sync

import com.drabelor.lookup.notebook.MergePlan
import com.drabelor.lookup.notebook.MergeSummary
import com.drabelor.lookup.notebook.NotebookDatabase
import com.drabelor.lookup.notebook.NotebookJson
import com.drabelor.lookup.notebook.NotebookRows
import com.drabelor.lookup.notebook.ScreenshotStore
import com.drabelor.lookup.notebook.Timestamps
import org.json.JSONException

/** SyncNotebook backed by the app's notebook database and screenshot store. */
class DatabaseSyncNotebook(
    private val database: NotebookDatabase,
    private val appVersion: String,
    private val screenshots: ScreenshotStore,
    private val dictionaryNotices: () -> List<String>,
) : SyncNotebook {
    override fun rows(): NotebookRows = database.notebookRows()

    /**
     * The dictionary notices are fetched again on each backup, and the JSON text is encoded as
     * UTF-8 bytes.
     */
    override fun backup(rows: NotebookRows): ByteArray =
        NotebookJson.backup(rows, appVersion, dictionaryNotices()).toByteArray(Charsets.UTF_8)

    @Throws(JSONException::class)
    override fun merge(
        incoming: NotebookRows,
        accept: (summary: MergeSummary, liveEntries: Int) -> Boolean,
    ): IncomingMerge {
        val (plan, applied) =
            database.mergeIf(incoming) { planned: MergePlan -> accept(planned.summary, planned.liveEntries) }
        // Applied is checked first, so DECLINED means the plan had changes that accept refused; a
        // plan without changes that was not applied counts as UNCHANGED.
        val status = when {
            applied -> MergeStatus.APPLIED
            plan.changed -> MergeStatus.DECLINED
            else -> MergeStatus.UNCHANGED
        }
        return IncomingMerge(status, plan.summary, plan.liveEntries)
    }

    @Throws(JSONException::class)
    override fun keepRowsDeletedBy(incoming: NotebookRows) {
        // Only the rows that rowsDeletedBy picks from the current local rows and the incoming rows
        // are stamped, all with one shared current time.
        val kept = rowsDeletedBy(database.notebookRows(), incoming)
        database.stampRows(kept.collections, kept.entries, Timestamps.now(), kept.terms, kept.details)
    }


    override fun liveScreenshots(): List<String> = database.liveScreenshots()
    override fun readScreenshot(name: String): ByteArray? = screenshots.read(name)
}
