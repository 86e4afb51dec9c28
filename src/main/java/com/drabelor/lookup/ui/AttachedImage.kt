package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/** The attached picture, if there is one, with its remove and scan actions. */
@Composable
private fun attachedImage(
    image: String?,
    attachImage: ImagePicker?,
    onAttachImage: (String) -> Unit,
    session: LookupSession,
    scanImage: (String) -> Unit,
) {
    // Nothing is drawn unless both a picker and an image exist.
    if (attachImage == null || image == null) return
    // Keyed remember keeps the lambda stable across recompositions. Passing null removes the
    // image.
    val replace = remember(onAttachImage, session) {
        { lookupPopupSetImage(onAttachImage, session, null) }
    }
    val scan = remember(scanImage, image) { { scanImage(image) } }
    // Scanning is offered only when the account has OCR enabled.
    PassageImage(image, onReplace = attachImage, onChange = replace,
        onScan = scan.takeIf { session.account.ocrOffered }, width = 120.dp)

}
