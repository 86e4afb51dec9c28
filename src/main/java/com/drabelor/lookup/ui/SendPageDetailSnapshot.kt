/*
 * Supplies the lookup activity's page feedback snapshot as JSON, asking the activity again on
 * every call.
 */
package com.drabelor.lookup.ui

import org.json.JSONObject

class SendPageDetailSnapshot(private val activity: LookupActivity) : () -> JSONObject {
    override fun invoke(): JSONObject = activity.pageFeedbackSnapshot()
}
