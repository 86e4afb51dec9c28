/*
 * Supplies the session's translation feedback snapshot as a callable JSON producer.
 */
package com.drabelor.lookup.ui

import org.json.JSONObject

internal class SendTranslationDetailSnapshot(private val receiver: LookupSession) : (() -> JSONObject) {
  override fun invoke(): JSONObject = receiver.translationFeedbackSnapshot()
}
