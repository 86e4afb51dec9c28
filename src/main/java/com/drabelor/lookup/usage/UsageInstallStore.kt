/*
 * Mutable ping bookkeeping: a first-ping flag, the last ping UTC day and month, and the last
 * failure time.
 */
package com.drabelor.lookup.usage

interface UsageInstallStore {
    var firstPingDone: Boolean
    var lastPingUtcDay: String?
    var lastPingUtcMonth: String?
    var lastFailureAt: Long
}
