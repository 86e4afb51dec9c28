/*
 * Declares three constants, None, Copied and Fresh, with no other members.
 */
package com.drabelor.lookup.ui

enum class ClipboardRead { None, Copied, Fresh }
