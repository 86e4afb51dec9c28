/*
 * Gives the activity's page feedback snapshot as JSON, asking the activity again on every
 * invocation.
 */
package com.drabelor.lookup.ui

import org.json.JSONObject

class VotePageSnapshot(private val activity: LookupActivity) : () -> JSONObject {
    override fun invoke(): JSONObject = activity.pageFeedbackSnapshot()
}
