/*
 * Defines three mutually exclusive busy states: NONE, SAVE and MODELS.
 */
package com.drabelor.lookup.ui

internal enum class OpenAiBusy { NONE, SAVE, MODELS }
