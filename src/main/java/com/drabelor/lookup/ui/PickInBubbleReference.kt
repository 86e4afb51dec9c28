/*
 * Wraps one LookupActivity's pickInBubble as an (Int) -> Unit value that forwards each call.
 */
package com.drabelor.lookup.ui

internal class PickInBubbleReference(receiver: LookupActivity) :
    (Int) -> Unit by receiver::pickInBubble
