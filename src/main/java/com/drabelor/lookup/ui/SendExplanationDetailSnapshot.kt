/*
 * Supplies the session's explanation feedback snapshot as a callable JSON producer.
 */
package com.drabelor.lookup.ui

import org.json.JSONObject

internal class SendExplanationDetailSnapshot(private val receiver: LookupSession) : (() -> JSONObject) {
  override fun invoke(): JSONObject = receiver.explanationFeedbackSnapshot()
}
