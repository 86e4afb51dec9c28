package com.drabelor.lookup.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import com.drabelor.lookup.app
import kotlin.jvm.internal.Ref

/** Decodes the page at [path], reuses [screenshot] if it still exists or saves a new one and writes it to [made], then holds it.
 *  Null when the file can't be decoded or anything fails. */
class ShownPageLoader(
    private val path: String,
    private val screenshot: String?,
    private val activity: LookupActivity,
    private val made: Ref.ObjectRef<String?>,
) {
    suspend operator fun invoke(): ShownPage? = runCatching {
        // This return leaves invoke itself, so an undecodable file yields null.
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        val shot = if (screenshot != null && activity.app.screenshots.exists(screenshot)) {
            screenshot
        } else {
            // Only a newly saved screenshot is written to made, so the caller can tell which one
            // it created.
            activity.app.screenshots.save(bitmap).also { made.element = it }
        }
        // Reused and new screenshots are both held here.
        activity.app.screenshots.hold(shot)
        ShownPage(bitmap.asImageBitmap(), PageZoom(bitmap.width, bitmap.height), shot)
    }.getOrNull()
}
