package com.drabelor.lookup.ui

import com.drabelor.lookup.account.AiLevel

/** The standard and advanced AI levels, and the one chosen. */
class AiLevelChoice(val standard: AiLevel, val advanced: AiLevel, val chosen: AiLevel)
