package com.drabelor.lookup.account

// 账号接口的异常：[kind] 为错误类别，其余字段可选附带。
class AccountApiException(
    val kind: AccountErrorKind,
    message: String,
    val code: String? = null,
    val credits: AccountCredits? = null,
    val triesLeft: Int? = null,
    val retryAfterSeconds: Int? = null,
) : Exception(message)
