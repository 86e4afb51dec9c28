package com.drabelor.lookup.sync

/** The signed-in account. Either field may be null. */
data class SyncAccount(val id: String?, val email: String?)
