package com.drabelor.lookup.sync

/** The outcome of merging incoming entries. */
enum class MergeStatus { UNCHANGED, APPLIED, DECLINED }
