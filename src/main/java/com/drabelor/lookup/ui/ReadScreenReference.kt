/*
 * Wraps one LookupActivity's readScreen as a no-argument function object bound to that activity.
 */
package com.drabelor.lookup.ui

internal class ReadScreenReference(receiver: LookupActivity) :
    () -> Unit by receiver::readScreen
