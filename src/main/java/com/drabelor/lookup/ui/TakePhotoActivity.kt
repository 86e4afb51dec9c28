/*
 * Takes one photo with the system camera and turns it into a page to read. onCreate makes a
 * uniquely named JPEG file under the cache's photos folder, keeps its path in photoPath and hands
 * the camera a FileProvider URI for it. The result callback in camera picks that path up again.
 * photoPath is saved across recreation, so the callback still finds the file. Either way, the
 * activity finishes once the photo is handled.
 */
package com.drabelor.lookup.ui

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.drabelor.lookup.R
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TakePhotoActivity : ComponentActivity() {

    private var photoPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val takePicture = camera
        // After recreation the camera request is already under way, so only the path is restored
        // and the camera is not launched a second time.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString(STATE_PHOTO)
            return
        }
        val directory = File(cacheDir, "photos").apply { mkdirs() }
        val photo = File(directory, "${UUID.randomUUID()}.jpg")
        photoPath = photo.path
        try {
            takePicture.launch(FileProvider.getUriForFile(this, "$packageName.photos", photo))
        } catch (cantFindCamera: ActivityNotFoundException) {
            photoPath = null
            Toast.makeText(
                applicationContext,
                R.string.image_no_camera,
                Toast.LENGTH_SHORT,
            ).show()
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_PHOTO, photoPath)
    }

    private val camera = registerForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { imageSaved ->
        val photo = photoPath?.let { File(it) }
        // Cleared first, so the file is used by this one result only.
        photoPath = null
        // A cancelled shot or a zero-length file ends here, and whatever file exists is deleted.
        if (photo == null || !imageSaved || photo.length() == 0L) {
            photo?.delete()
            finish()
            return@registerForActivityResult
        }
        // Render the photo into a page off the main thread, then open it.
        lifecycleScope.launch {
            val page = withContext(Dispatchers.IO) {
                try {
                    preparePage(applicationContext, Uri.fromFile(photo))
                } finally {
                    // The photo is deleted whether preparePage returns a page, returns null or
                    // throws.
                    photo.delete()
                }
            }
            if (page != null) {
                startActivity(LookupActivity.readPageIntent(this@TakePhotoActivity, page))
            } else {
                Toast.makeText(
                    applicationContext,
                    R.string.ocr_image_failed,
                    Toast.LENGTH_SHORT,
                ).show()
            }
            finish()
        }
    }

    private companion object {
        const val STATE_PHOTO = "photo"
    }
}
