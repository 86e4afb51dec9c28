package com.drabelor.lookup.account

/**
 * The result of signing in with the sync server: the session bearer token plus the signed-in [user].
 */
data class SignInResult(val sessionToken: String, val user: AccountUser)
