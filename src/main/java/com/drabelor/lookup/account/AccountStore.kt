package com.drabelor.lookup.account

/**
 * Persistence for the session id and the last cached status JSON.
 */
interface AccountStore {
    fun session(): String?
    fun setSession(token: String?)
    fun setStateJson(json: String)
    fun stateJson(): String?
}
