/*
 * Names the setup pages: dictionary, sign-in and lookup.
 */
package com.drabelor.lookup.ui

internal enum class SetupPage {
    Dictionary,
    SignIn,
    Lookup,
}
