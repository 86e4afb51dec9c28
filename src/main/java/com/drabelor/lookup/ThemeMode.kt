package com.drabelor.lookup

/** Which scheme the screens use. */
enum class ThemeMode { Auto, Light, Dark }
