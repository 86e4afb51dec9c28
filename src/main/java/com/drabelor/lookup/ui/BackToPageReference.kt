/*
 * Wraps one LookupActivity's backToPage as a no-argument function object bound to that activity.
 */
package com.drabelor.lookup.ui

internal class BackToPageReference(receiver: LookupActivity) :
    () -> Unit by receiver::backToPage
