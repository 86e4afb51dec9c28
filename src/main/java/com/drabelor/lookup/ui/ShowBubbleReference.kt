/*
 * Wraps one LookupActivity's showBubble as an (Int) -> Unit value that forwards each call.
 */
package com.drabelor.lookup.ui

internal class ShowBubbleReference(receiver: LookupActivity) :
    (Int) -> Unit by receiver::showBubble
