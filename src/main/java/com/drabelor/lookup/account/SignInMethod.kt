package com.drabelor.lookup.account

/**
 * A server-published Sign-in method. The wire form is the lower-case value the server emits; [of] parses it,
 * or returns `null` for an unknown value.
 */
enum class SignInMethod(val wire: String) {
    GOOGLE("google"),
    EMAIL("email");

    companion object {
        /**
         * Exact, case-sensitive match on the wire value; any other string yields null.
         */
        fun of(wire: String?): SignInMethod? = entries.firstOrNull { it.wire == wire }
    }
}
