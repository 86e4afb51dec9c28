/*
 * Wraps one LookupActivity's attachImage as a (String) -> Unit value, forwarding each call to that
 * activity.
 */
package com.drabelor.lookup.ui

internal class AttachImageReference(receiver: LookupActivity) :
    (String) -> Unit by receiver::attachImage
