package com.drabelor.lookup

/** The palette's accent colour. */
enum class ThemeColor { Pine, Teal, Blue, Indigo, Purple, Pink, Red, Orange, Green }
