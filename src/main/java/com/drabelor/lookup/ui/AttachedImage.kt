package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The attached picture, if there is one, with its remove and scan actions. */
@Composable
internal fun attachedImage(
    image: String?,
    attachImage: ImagePicker?,
    onAttachImage: (String?) -> Unit,
    session: LookupSession,
    scanImage: (String) -> Unit,
) {
    // Nothing is drawn unless both a picker and an image exist.
    if (attachImage == null || image == null) return
    // Keyed remember keeps the lambda stable across recompositions. Passing null removes the
    // image.
    val replace = remember(onAttachImage, session) {
        { setImage(onAttachImage, session, null) }
    }
    val scan = remember(scanImage, image) { { scanImage(image) } }
    // Scanning is offered only when the account has OCR enabled.
    PassageImage(image, onReplace = attachImage, onChange = replace,
        onScan = scan.takeIf { session.account.ocrOffered }, width = 120.dp)

}

/**
 * The stored picture [image] as a preview [width] wide that opens full screen, with buttons to change
 * it through [onReplace], take it off ([onChange]) and, when given, read its text ([onScan]).
 */
@Composable
fun PassageImage(image: String, onReplace: ImagePicker, onChange: () -> Unit, onScan: (() -> Unit)?, width: Dp) {
    var viewing by remember { mutableStateOf(false) }
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        rememberScreenshot(image)?.let { bitmap ->
            ScreenshotPreview(bitmap, null, { viewing = true }, Modifier.width(width), maxHeight = width)
            if (viewing) ScreenshotViewer(bitmap, null) { viewing = false }
        }
        Column(Modifier.padding(start = 8.dp)) {
            ImageSourceMenu(onReplace) { open -> WordImageChangeButton(open) }
            IconButton(onClick = onChange) { WordImageRemoveIcon() }
            onScan?.let { TextButton(onClick = it) { LookupImageScanText() } }
        }
    }
}
