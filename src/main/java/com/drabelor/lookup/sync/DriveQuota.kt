package com.drabelor.lookup.sync

/** The account's Drive quota: bytes in use, bytes in the trash, and the limit, which is null
 *  when no limit is given.
 */
data class DriveQuota(val usage: Long, val trash: Long, val limit: Long?)
