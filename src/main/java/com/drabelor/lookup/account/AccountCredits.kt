package com.drabelor.lookup.account

// 账号点数。
// [spent] 按 key 记录各项用量；[subscription] 与 [subscriptionExpiresAt] 描述订阅状态。
data class AccountCredits(
    val free: Int,
    val freeResetsAt: String,
    val paid: Int,
    val allowance: Int? = null,
    val spent: Map<String, Int>? = null,
    val subscription: Int = 0,
    val subscriptionExpiresAt: String? = null,
)
