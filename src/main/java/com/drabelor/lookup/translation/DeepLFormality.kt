package com.drabelor.lookup.translation

/** The DeepL formality option. */
enum class DeepLFormality(val code: String) {
  /**
   * The code is the value sent to the server; DEFAULT is never sent.
   */
  DEFAULT("default"), PREFER_MORE("prefer_more"), PREFER_LESS("prefer_less"),
}
