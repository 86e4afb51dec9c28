package com.drabelor.lookup.notebook

/** An entry plus its `extra_json` sidecar. */
data class EntryUpdate(val entry: Entry, val extraJson: String)
