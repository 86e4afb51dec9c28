/*
 * Three possible end states of a sync run: OK, FAILED or SKIPPED.
 */
package com.drabelor.lookup.sync

enum class SyncRunResult { OK, FAILED, SKIPPED }
