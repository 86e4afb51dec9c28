/*
 * Turns each picked image string into a setImage call with the stored attach callback and session.
 */
package com.drabelor.lookup.ui

internal class LookupPopupPickImage(
    private val onAttachImage: (String?) -> Unit,
    private val session: LookupSession,
) : (String) -> Unit {

    override fun invoke(picked: String) {
        setImage(onAttachImage, session, picked)
    }
}
