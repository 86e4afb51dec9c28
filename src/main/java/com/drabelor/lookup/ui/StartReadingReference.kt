/*
 * Wraps one LookupActivity's startReading as a no-argument function object bound to that activity.
 */
package com.drabelor.lookup.ui

internal class StartReadingReference(receiver: LookupActivity) :
    () -> Unit by receiver::startReading
