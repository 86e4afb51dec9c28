/*
 * Wraps one LookupActivity's confirmReading as a () -> Unit value that forwards each call.
 */
package com.drabelor.lookup.ui

internal class ConfirmReadingReference(receiver: LookupActivity) :
    () -> Unit by receiver::confirmReading
