/*
 * Wraps the session so calling it returns the translation feedback snapshot.
 */
package com.drabelor.lookup.ui

import org.json.JSONObject

internal class VoteTranslationSnapshot(private val receiver: LookupSession) : (() -> JSONObject) {
  override fun invoke(): JSONObject = receiver.translationFeedbackSnapshot()
}
