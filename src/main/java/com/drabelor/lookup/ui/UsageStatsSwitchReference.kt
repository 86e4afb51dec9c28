package com.drabelor.lookup.ui

import com.drabelor.lookup.usage.Usage

/**
 * The usage-stats switch's callback: passes the switch's new state on to [Usage.setEnabled].
 */
internal class UsageStatsSwitchReference(private val usage: Usage) : (Boolean) -> Unit {
    /**
     * Both on and off states are forwarded unchanged; false is never ignored.
     */
    override fun invoke(enabled: Boolean) {
        usage.setEnabled(enabled)
    }
}
