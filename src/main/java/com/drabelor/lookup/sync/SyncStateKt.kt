package com.drabelor.lookup.sync

/**
 * Switching to a different account (or from none) clears every account-scoped field;
 * the state then carries the new account as signed in.
 */
fun stateForAccount(state: SyncState, account: SyncAccount): SyncState {
    // Account-scoped fields survive only when the incoming account has the same id as the current
    // one.
    val base = if (state.account == null || state.account?.id != account.id) state.withoutAccountFields() else state
    // Every call marks the state signed in and clears needsSignIn, whichever branch ran.
    return base.copy(account = account, signedIn = true, needsSignIn = false)
}
