package com.drabelor.lookup.billing

import android.app.Activity

import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.AccountService
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.account.accountErrorInfo

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the credit-pack purchase flow: price the offered packs, open the Play sheet, and redeem
 * purchases with the account service.
 *
 * [load] and [redeemOutstanding] recover purchases (their store failures are logged); [buy] drives
 * the Play sheet and surfaces the outcome on [state]. Updates pushed by the store listener go
 * through the same [finished] as the result of a launch.
 *
 * @param account redeems purchase tokens; the source of what is currently offered.
 * @param scope runs the handling of updates pushed by the store listener.
 * @param log receives failures worth reporting; defaults to a no-op.
 */
class CreditPurchases(
    private val store: PlayStore,
    private val account: AccountService,
    private val scope: CoroutineScope,
    private val log: (tag: String, e: Throwable) -> Unit = { _, _ -> },
) {
    private val _state = MutableStateFlow(CreditShop())
    val state: StateFlow<CreditShop> = _state.asStateFlow()

    // Held while a batch of purchases is being redeemed.
    private val redeeming = Mutex()

    init {
        // Updates pushed by the store are resolved on the scope.
        store.setListener { update -> scope.launch { finished(update) } }
    }

    private fun offered(status: AccountStatus = account.status()): Boolean =
        status.creditProducts.isNotEmpty() &&
            status.state == AccountStatus.State.CONNECTED &&
            status.purchaseAccountId != null

    /** Price the offered products, then redeem any outstanding purchases. */
    suspend fun load() {
        val status = account.status()
        // Checks the same status snapshot whose products are priced below.
        if (!offered(status)) {
            _state.update { it.copy(offers = emptyList()) }
            return
        }
        val prices = try {
            store.prices(status.creditProducts.map { it.id })
        } catch (e: PlayStoreException) {
            log("credit packs", e)
            // Without prices no pack is offered, but outstanding purchases are still redeemed.
            emptyMap()
        }
        // Only packs the store returned a price for are offered.
        val offers = status.creditProducts.mapNotNull { product ->
            prices[product.id]?.let { CreditOffer(product.id, product.credits, it) }
        }
        _state.update { it.copy(offers = offers) }
        redeemOutstanding()
    }

    /** Deliver any credit the store says we paid for. */
    suspend fun redeemOutstanding(quiet: Boolean = true) {
        if (!offered()) return
        val purchases = try {
            store.purchases()
        } catch (e: PlayStoreException) {
            log("credit purchases", e)
            return
        }
        handle(purchases, quiet)
    }

    /** Buy [productId]: open the sheet, then reconcile whatever it leaves behind. */
    suspend fun buy(activity: Activity, productId: String) {
        val accountId = account.status().purchaseAccountId ?: return
        // Drops the previous outcome so it is not mistaken for this purchase's.
        _state.update { it.copy(busy = true, notice = null) }
        val update = try {
            store.launch(activity, productId, accountId)
        } catch (e: PlayStoreException) {
            // A launch failure goes through finished like any other result, so busy is cleared and
            // the message shown.
            PurchaseUpdate.Failed(e.message.orEmpty())
        } ?: return // no result to reconcile here
        finished(update)
    }

    fun clearNotice() = _state.update { it.copy(notice = null) }

    internal suspend fun finished(update: PurchaseUpdate) {
        try {
            when (update) {
                is PurchaseUpdate.Purchased -> handle(update.purchases, quiet = false)
                // A cancelled sheet is not a failure to report; the shop simply stays as it was.
                PurchaseUpdate.Canceled -> Unit
                // "Already own it" carries no token, so recover through the queryable path.
                PurchaseUpdate.AlreadyOwned -> redeemOutstanding(quiet = false)
                is PurchaseUpdate.Failed -> notify(PurchaseNotice.StoreFailed(update.message))
            }
        } finally {
            // Cleared in finally so busy drops even when handling throws or is cancelled.
            _state.update { it.copy(busy = false) }
        }
    }

    /** Redeem every bought purchase in turn, reporting pending ones as they come. */
    private suspend fun handle(purchases: List<StorePurchase>, quiet: Boolean) = redeeming.withLock {
        for (purchase in purchases) {
            when (purchase.state) {
                StorePurchase.State.PURCHASED -> redeem(purchase, quiet)
                // Pending purchases are neither redeemed nor consumed, so they are seen again
                // later.
                StorePurchase.State.PENDING -> notify(PurchaseNotice.Pending)
                StorePurchase.State.OTHER -> Unit
            }
        }
    }

    /** Redeem one purchase with the account service and report the outcome. */
    private suspend fun redeem(purchase: StorePurchase, quiet: Boolean) {
        val notice = try {
            val result = account.redeemGooglePurchase(purchase.productId, purchase.token)
            // Consumed only after the service accepts the token; if redeeming throws, this is
            // skipped and the purchase stays queryable for a later redeemOutstanding.
            consume(purchase)
            // Nothing granted: nothing to report.
            if (result.granted > 0) PurchaseNotice.Added(result.granted) else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Service errors are expected answers and only other exceptions are logged.
            if (e !is AccountApiException) log("credit purchase", e)
            when ((e as? AccountApiException)?.code) {
                // Rejected receipt: left unconsumed, reported only when not quiet.
                "invalid_purchase" -> if (!quiet) PurchaseNotice.Invalid else null
                "purchase_pending" -> PurchaseNotice.Pending
                // Already redeemed elsewhere: the token is consumed.
                "purchase_used" -> {
                    consume(purchase)
                    PurchaseNotice.UsedElsewhere
                }
                // Any other failure leaves the purchase unconsumed.
                else -> if (!quiet) PurchaseNotice.Failed(accountErrorInfo(e)) else null
            }
        }
        if (notice != null) notify(notice)
    }

    private suspend fun consume(purchase: StorePurchase) {
        try {
            // A consume failure is only logged; the redeem outcome is still reported.
            store.consume(purchase.token)
        } catch (e: PlayStoreException) {
            log("consume credit purchase", e)
        }
    }

    // Each notice replaces the last, so a batch shows only its final one; Added then Pending
    // leaves Pending.
    private fun notify(notice: PurchaseNotice) = _state.update { it.copy(notice = notice) }
}
