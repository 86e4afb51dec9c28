/*
 * Declares a private TAG string constant, visible only to code in this file.
 */
package com.drabelor.lookup.sync

private const val TAG = "SyncService"
