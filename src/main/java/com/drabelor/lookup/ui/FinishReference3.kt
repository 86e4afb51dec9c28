/*
 * Exposes finish of a single LookupActivity as a callable () -> Unit value.
 */
package com.drabelor.lookup.ui

internal class FinishReference3(receiver: LookupActivity) : () -> Unit by receiver::finish
