/*
 * Wraps one LookupCounting's scanned as a two-argument function object bound to that instance.
 */
package com.drabelor.lookup.ui

internal class ScannedReference(receiver: LookupCounting) :
    (LookupRequest, Boolean) -> Unit by receiver::scanned
