package com.drabelor.lookup.account

import com.drabelor.lookup.sync.SyncErrorKind
import com.drabelor.lookup.sync.SyncStoreError

/**
 * Config cache lifetime: 3600 seconds is one hour.
 */
const val CONFIG_CACHE_SECONDS = 3600L

// 把任意错误归一为 [AccountError]（[AccountApiException] 沿用其类别；[SyncStoreError] 按网络/服务器/其它
// 分类；其余归为 OTHER）。
fun accountErrorInfo(error: Throwable): AccountError =
    if (error is AccountApiException) AccountError(error.kind, error.message ?: "")
    else if (error is SyncStoreError) AccountError(
        when (error.kind) {
            // Only NETWORK and SERVER keep their category; every other sync kind maps to OTHER.
            SyncErrorKind.NETWORK -> AccountErrorKind.NETWORK
            SyncErrorKind.SERVER -> AccountErrorKind.SERVER
            else -> AccountErrorKind.OTHER
        },
        error.message ?: "",
    )
    else AccountError(AccountErrorKind.OTHER, error.message ?: error.toString())
