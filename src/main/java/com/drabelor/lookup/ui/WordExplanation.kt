package com.drabelor.lookup.ui

import com.drabelor.lookup.account.Explanation

/** What the panel is doing with the word's explanation. */
sealed interface WordExplanation {
    data object None : WordExplanation

    data object Busy : WordExplanation

    data object NeedsSignIn : WordExplanation

    data class Done(val explanation: Explanation) : WordExplanation

    /**
     * signIn and code have defaults, so a failure can be reported with only a message.
     */
    data class Failed(val message: String, val signIn: Boolean = false, val code: String? = null) :
        WordExplanation
}
