package com.drabelor.lookup.ui

import androidx.compose.ui.graphics.ImageBitmap

/** A captured page held in memory, with its zoom and screenshot. */
class ShownPage(val image: ImageBitmap, val zoom: PageZoom, val screenshot: String)
