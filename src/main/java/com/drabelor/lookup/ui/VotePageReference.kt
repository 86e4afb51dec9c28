/*
 * Wraps one LookupActivity's votePage as a function that takes a FeedbackVerdict and forwards it.
 */
package com.drabelor.lookup.ui

internal class VotePageReference(receiver: LookupActivity) :
    (FeedbackVerdict) -> Unit by receiver::votePage
