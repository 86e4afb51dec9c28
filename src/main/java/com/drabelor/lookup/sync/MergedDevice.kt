package com.drabelor.lookup.sync

import com.drabelor.lookup.notebook.MergeSummary

/** The result for one phone, and which phone produced it. */
data class MergedDevice(val device: String, val name: String, val summary: MergeSummary)
