/*
 * Holds the key and output settings that DeepLEngine reads per call.
 */
package com.drabelor.lookup.translation

data class DeepLOptions(
  val apiKey: String,
  val englishVariant: DeepLEnglishVariant = DeepLEnglishVariant.EN_US,
  val formality: DeepLFormality = DeepLFormality.DEFAULT,
)
