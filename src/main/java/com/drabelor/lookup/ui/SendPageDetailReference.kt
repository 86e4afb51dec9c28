/*
 * Wraps one LookupActivity's sendPageDetail as a two-argument function that accepts a null reason.
 */
package com.drabelor.lookup.ui

internal class SendPageDetailReference(receiver: LookupActivity) :
    (FeedbackReason?, String) -> Unit by receiver::sendPageDetail
