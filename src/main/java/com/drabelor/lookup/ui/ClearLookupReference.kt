/*
 * Wraps one LookupActivity's clearLookup as a no-argument function object bound to that activity.
 */
package com.drabelor.lookup.ui

internal class ClearLookupReference(receiver: LookupActivity) : () -> Unit by receiver::clearLookup
