package com.drabelor.lookup.usage

/** install block for the ping body. */
internal data class UsageInstall(val firstPing: Boolean, val firstThisMonth: Boolean, val ageDays: Long)
