/*
 * Renders one filter chip per draft image, followed by the add chip, inside the caller's flow row.
 * Ticking, removal and the add action all change the shared ReportDraft directly, and the row
 * shows its images and selected paths on the next recomposition. Ticking is capped through
 * report.canTickMore: once it is false, unticked chips and the add chip are disabled, but ticked
 * chips stay enabled so they can still be unticked. Nothing is enabled when editable is false.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import com.drabelor.lookup.R
import com.drabelor.lookup.report.ReportSurface
import java.io.File

/**
 * The image row.
 *
 * Each image gets a toggle chip; while the report is editable, added images
 * also get a remove icon. The row ends with the chip for adding another image.
 */
internal class ReportImageChips(
    private val report: ReportDraft,
    private val picker: ImagePicker,
    private val editable: Boolean,
    private val surface: ReportSurface,
) {

    @Composable
    operator fun FlowRowScope.invoke() {
        // A chip counts as ticked when its image's path is in report.selected, so selection is
        // matched by path and not by image object.
        report.images.forEach { image ->
            val ticked = image.path in report.selected
            // The click lambda is remembered per draft and image, so it is rebuilt only when
            // either one changes. Enabled example: with editable true and canTickMore false, a
            // ticked chip gives true || false, so it stays enabled, while an unticked chip is
            // disabled.
            FilterChip(
                selected = ticked,
                onClick = remember(report, image) { { report.toggle(image) } },
                label = {
                    Text(
                        when (image.kind) {
                            // The capture label depends on where the report is shown: the POPUP
                            // surface gets the popup label and every other surface gets the screen
                            // label.
                            ReportImageKind.CAPTURE -> stringResource(
                                if (surface == ReportSurface.POPUP) {
                                    R.string.report_image_popup
                                } else {
                                    R.string.report_image_screen
                                },
                            )

                            ReportImageKind.PAGE -> stringResource(
                                R.string.report_image_page,
                            )

                            // Added images pass their number into the label so that several added
                            // images can be told apart.
                            ReportImageKind.ADDED -> stringResource(
                                R.string.report_image_added,
                                image.number,
                            )
                        },
                    )
                },
                enabled = editable && (ticked || report.canTickMore),
                leadingIcon = if (ticked) {
                    {
                        // The check mark only repeats the chip's selected state, so it has no
                        // content description.
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(FilterChipDefaults.IconSize),
                        )
                    }
                } else {
                    // Unticked chips show no leading icon.
                    null
                },
                trailingIcon = if (image.kind == ReportImageKind.ADDED && editable) {
                    {
                        // Only ADDED images get a remove icon, and only while the report is
                        // editable. Capture and page images can only be unticked.
                        val removeLabel = stringResource(R.string.report_image_remove)
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = removeLabel,
                            modifier = Modifier
                                .size(FilterChipDefaults.IconSize)
                                .clickable(
                                    role = Role.Button,
                                ) {
                                    // The path is dropped from the selection as well as from the
                                    // list, so a removed image cannot stay ticked. The image file
                                    // on disk is then deleted.
                                    report.selected.remove(image.path)
                                    report.images.remove(image)
                                    File(image.path).delete()
                                },
                        )
                    }
                } else {
                    null
                },
            )
        }
        // The add chip opens the image source menu.
        ImageSourceMenu(picker) { pick ->
            AssistChip(
                onClick = pick,
                label = { Text(stringResource(R.string.report_image_add)) },
                enabled = editable && report.canTickMore,
                leadingIcon = {
                    Icon(Icons.Filled.AttachFile, contentDescription = null)
                },
            )
        }
    }
}
