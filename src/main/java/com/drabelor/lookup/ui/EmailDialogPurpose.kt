/*
 * Defines two cases, SIGN_IN and ADD, for callers to choose between.
 */
package com.drabelor.lookup.ui

enum class EmailDialogPurpose { SIGN_IN, ADD }
