/*
 * Holds the editable state of a report before it is sent: a description, the offered images, the
 * ticked image paths, three flags that start on, and the sending progress and error. Every field
 * but job is Compose snapshot state, so UI that reads it updates on change. toggle and add keep
 * the ticked list below REPORT_MAX_IMAGES, and discard ends the draft's work.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.drabelor.lookup.account.REPORT_MAX_IMAGES
import com.drabelor.lookup.report.LookupReportInput
import java.io.File
import kotlinx.coroutines.Job

class ReportDraft(
    val input: LookupReportInput,
    images: List<ReportImage>,
    selected: List<String>,
) {
    var description by mutableStateOf("")
    /**
     * The given list is copied into a snapshot list, so later changes to the caller's list are not
     * seen here.
     */
    val images: SnapshotStateList<ReportImage> = mutableStateListOf<ReportImage>().apply { addAll(images) }
    // Paths of the ticked images; at most the first two given are kept.
    val selected: SnapshotStateList<String> = mutableStateListOf<String>().apply { addAll(selected.take(REPORT_MAX_IMAGES)) }
    var passage by mutableStateOf(true)
    var results by mutableStateOf(true)
    var translation by mutableStateOf(true)
    var sending by mutableStateOf(false)
    var error by mutableStateOf<ReportError?>(null)
    var job: Job? = null

    // More than two can never be ticked here.
    val canTickMore get() = selected.size < REPORT_MAX_IMAGES

    /**
     * Unticking always works, but ticking a new path does nothing once the limit is reached.
     */
    fun toggle(image: ReportImage) {
        if (image.path in selected) selected.remove(image.path)
        else if (canTickMore) selected.add(image.path)
    }

    fun add(path: String) {
        // Numbered one past the highest added image, so added images numbered 1 and 3 give 4, and
        // the first gets 1.
        images.add(
            ReportImage(
                ReportImageKind.ADDED,
                path,
                owned = true,
                number = images.filter { it.kind == ReportImageKind.ADDED }.maxOfOrNull { it.number }
                    ?.plus(1) ?: 1,
            ),
        )
        if (canTickMore) selected.add(path)
    }

    // Cancels any send in progress and deletes the files this draft owns.
    fun discard() {
        job?.cancel()
        // Images whose owned is false keep their files.
        images.filter { it.owned }.forEach { File(it.path).delete() }
    }
}
