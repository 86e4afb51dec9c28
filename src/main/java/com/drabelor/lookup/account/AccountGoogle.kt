package com.drabelor.lookup.account

/**
 * Google 登录取 ID Token 的端口。
 */
interface AccountGoogle {
    /**
     * Nullable, so callers must handle having no ID token.
     */
    fun idToken(): String?
    val isSignedIn: Boolean
}
