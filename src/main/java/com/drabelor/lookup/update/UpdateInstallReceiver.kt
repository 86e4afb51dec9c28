/*
 * Forwards broadcasts carrying ACTION_STATUS to the app's update handler, ignoring other actions
 * and doing nothing when that handler is null.
 */
package com.drabelor.lookup.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.drabelor.lookup.app

class UpdateInstallReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION_STATUS) return
    context.app.updates?.onInstallResult(intent)
  }

  companion object {
    const val ACTION_STATUS =
      "com.drabelor.lookup.action.UPDATE_INSTALL_STATUS"
    const val EXTRA_SESSION = "session"
  }
}
