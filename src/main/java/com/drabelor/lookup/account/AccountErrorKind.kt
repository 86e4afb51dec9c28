package com.drabelor.lookup.account

// 账号远端接口出错类别。
enum class AccountErrorKind { NETWORK, SERVER, UNAVAILABLE, UNAUTHENTICATED, BLOCKED, UPDATE_REQUIRED, RATE_LIMITED, OTHER }
