package com.drabelor.lookup.sync

/**
 * A file in the app data folder as Drive reports it. [md5] may be null.
 */
data class OwnFileRecord(val id: String, val version: String, val md5: String?, val hash: String)
