package com.drabelor.lookup.notebook

import org.json.JSONObject

/** A read backup: the parsed backup document beside the screenshot names staged on disk. */
class BackupContents(val backup: JSONObject, val screenshots: Set<String>)
