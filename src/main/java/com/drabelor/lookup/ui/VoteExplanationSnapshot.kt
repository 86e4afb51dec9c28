/*
 * Wraps the session so calling it returns the explanation feedback snapshot.
 */
package com.drabelor.lookup.ui

import org.json.JSONObject

internal class VoteExplanationSnapshot(private val receiver: LookupSession) : (() -> JSONObject) {
  override fun invoke(): JSONObject = receiver.explanationFeedbackSnapshot()
}
