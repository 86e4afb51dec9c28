package com.drabelor.lookup.account

// 已登录会话所用的登录方式及邮箱。
data class AccountMethod(val type: SignInMethod, val email: String)
