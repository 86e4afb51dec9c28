package com.drabelor.lookup.account

// 归一后的账号错误（类别 + 提示文字）。
data class AccountError(val kind: AccountErrorKind, val message: String)
