package com.drabelor.lookup.billing

import android.app.Activity
import com.drabelor.lookup.account.AccountApi
import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.AccountService
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.account.StripeCheckout
import com.drabelor.lookup.account.StripePlan
import com.drabelor.lookup.account.StripeProduct
import com.drabelor.lookup.account.accountErrorInfo
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Price label with locale currency formatting; falls back to the ISO code and raw amount for unknown currencies. */
fun stripePrice(product: StripeProduct): String = stripePrice(product.amount, product.currency)

/** Price label for a plan, formatted like [stripePrice] for products. */
fun stripePrice(plan: StripePlan): String = stripePrice(plan.amount, plan.currency)

private fun stripePrice(amount: Int, currencyCode: String): String {
    // Currency.getInstance throws on unknown codes; those fall back to the code and raw amount,
    // e.g. "ABC 500".
    val currency = runCatching {
        Currency.getInstance(currencyCode.uppercase(Locale.ROOT))
    }.getOrNull() ?: return "${currencyCode.uppercase(Locale.ROOT)} $amount"
    val format = NumberFormat.getCurrencyInstance().apply {
        this.currency = currency
        // defaultFractionDigits is -1 for pseudo-currencies, so clamp to zero.
        val digits = currency.defaultFractionDigits.coerceAtLeast(0)
        minimumFractionDigits = digits
        maximumFractionDigits = digits
    }
    // Amount is in minor units: 1999 USD becomes 19.99, while 500 JPY stays 500.
    val displayAmount = BigDecimal(amount)
        .movePointLeft(currency.defaultFractionDigits.coerceAtLeast(0))
    return format.format(displayAmount)
}

/**
 * Card purchases through Stripe. Loads the offered Stripe packs and plans,
 * buys one (a one-time credit pack) or subscribes (a card-billed plan), hands
 * the payment page to the customer's browser, then reconciles the purchase
 * with the service when they return.
 *
 * [checkout], [purchaseId] and [setPurchaseId] are supplied by
 * the caller: opening the page and remembering what was bought are not this
 * class's to know.
 */
class StripePurchases(
    private val account: AccountService,
    private val checkout: CheckoutLauncher,
    private val purchaseId: () -> String?,
    private val setPurchaseId: (String?) -> Unit,
    /** Records a failure; defaults to nowhere. */
    private val log: (String, Throwable) -> Unit = { _, _ -> },
) {
    private val _state = MutableStateFlow(CreditShop())
    val state: StateFlow<CreditShop> = _state.asStateFlow()

    /** The purchase opened in the payment page, if it was a subscription. */
    @Volatile
    private var planPurchaseId: String? = null

    /**
     * The customer portal is open, so the return has to refresh the account.
     */
    @Volatile
    private var portalOpened = false

    private val checking = Mutex()

    /** Stripe is offered when the account is connected and has packs or plans. */
    private fun offered(status: AccountStatus = account.status()): Boolean =
        status.state == AccountStatus.State.CONNECTED &&
            (status.stripeProducts.isNotEmpty() || status.stripePlans.isNotEmpty())

    /**
     * Loads the Stripe packs and plans the service offers for the signed-in
     * account, then reconciles any purchase left pending.
     */
    suspend fun load() {
        val status = account.status()
        // Empties both lists so offers from an earlier account don't linger, and returns before
        // reconciling, leaving any pending id as it is.
        if (!offered(status)) {
            _state.update { it.copy(offers = emptyList(), plans = emptyList()) }
            return
        }
        _state.update {
            it.copy(
                offers = status.stripeProducts.map { pack ->
                    CreditOffer(pack.id, pack.credits, stripePrice(pack))
                },
                plans = status.stripePlans.map { plan ->
                    PlanOffer(plan.id, plan.credits, stripePrice(plan))
                },
            )
        }
        purchaseId()?.let { reconcile(it) }
    }

    /** Buys a pack: opens the payment page. */
    suspend fun buy(activity: Activity, productId: String) {
        checkout(activity, subscribe = false) { api, session ->
            api.createStripeCheckout(session, productId)
        }
    }

    /** Subscribes: opens the payment page for the plan. */
    suspend fun subscribe(activity: Activity, planId: String) {
        checkout(activity, subscribe = true) { api, session ->
            api.createStripeSubscriptionCheckout(session, planId)
        }
    }

    private suspend fun checkout(
        activity: Activity,
        subscribe: Boolean,
        create: (AccountApi, String) -> StripeCheckout,
    ) {
        // Drops the previous banner so it never sits beside the new attempt.
        _state.update { it.copy(busy = true, notice = null) }
        try {
            val pending = account.withSession { api, session -> create(api, session) }
            // Saved before the page opens so that load or onReturn can reconcile the purchase even
            // if the customer never comes back through this call.
            setPurchaseId(pending.purchaseId)
            // Kept only for subscriptions and only in memory; reconcile compares it with the
            // pending id to pick Subscribed over Added, so an id that outlives this object is
            // reported as a pack.
            planPurchaseId = pending.purchaseId.takeIf { subscribe }
            if (!checkout.open(activity, pending.url)) {
                // No page was shown, so nothing was paid; clearing the id keeps the next return
                // from checking a purchase that never happened.
                setPurchaseId(null)
                notify(
                    PurchaseNotice.StoreFailed(
                        "There is no browser to open the payment page with.",
                    ),
                )
            }
        } catch (error: CancellationException) {
            // Rethrown so cancelling the coroutine is not reported as a failed purchase.
            throw error
        } catch (error: Exception) {
            // Routine conditions get a line; only a real failure earns an
            // entry in the log.
            if (error !is AccountApiException) log("stripe checkout", error)
            // The service reports an existing plan; refreshing lets the shown account match it.
            if ((error as? AccountApiException)?.code == "already_subscribed") {
                account.refresh()
                notify(PurchaseNotice.AlreadySubscribed)
            } else {
                notify(PurchaseNotice.Failed(accountErrorInfo(error)))
            }
        } finally {
            // Runs on success, failure and cancellation alike, so busy never sticks.
            _state.update { it.copy(busy = false) }
        }
    }

    /** Opens the customer portal — card, invoices, cancellation. */
    suspend fun manage(activity: Activity) {
        _state.update { it.copy(busy = true, notice = null) }
        try {
            val url = account.withSession { api, session -> api.stripePortal(session) }
            // Set before the page opens so a quick return already sees it; reset below when no
            // page was shown.
            portalOpened = true
            if (!checkout.open(activity, url)) {
                portalOpened = false
                notify(PurchaseNotice.StoreFailed("There is no browser to open the page with."))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (error !is AccountApiException) log("stripe portal", error)
            notify(PurchaseNotice.Failed(accountErrorInfo(error)))
        } finally {
            _state.update { it.copy(busy = false) }
        }
    }

    /** Called when the customer returns to the app. */
    suspend fun onReturn() {
        // After a visit to the portal, fetch the account again.
        if (portalOpened) {
            // Cleared first so a second return does not refresh again.
            portalOpened = false
            account.refresh()
        }
        purchaseId()?.let { reconcile(it) }
    }

    /** Clears the banner once the customer has seen it. */
    fun clearNotice() {
        _state.update { it.copy(notice = null) }
    }

    // Both load and onReturn call this; the lock keeps their checks from
    // overlapping.
    private suspend fun reconcile(purchaseId: String) = checking.withLock {
        try {
            val result = account.withSession { api, session ->
                api.stripePurchaseStatus(session, purchaseId)
            }
            // Cleared only once the service has answered; a failed call above leaves the id for a
            // later try.
            setPurchaseId(null)
            val subscribed = purchaseId == planPurchaseId
            planPurchaseId = null
            // A zero grant gets no banner, only the refresh.
            if (result.granted > 0) {
                // Credits were granted; fetch the updated account.
                account.refresh()
                notify(
                    if (subscribed) PurchaseNotice.Subscribed(result.granted)
                    else PurchaseNotice.Added(result.granted),
                )
            } else {
                // Nothing was granted; fetch the account to see where it
                // stands now.
                account.refresh()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (error !is AccountApiException) log("stripe purchase", error)
            // invalid_purchase and purchase_used are final, so the id is dropped; purchase_pending
            // and any other failure keep it, and the next load or onReturn checks again.
            when ((error as? AccountApiException)?.code) {
                "invalid_purchase" -> {
                    setPurchaseId(null)
                    notify(PurchaseNotice.NotPaid)
                }
                "purchase_pending" -> notify(PurchaseNotice.Pending)
                "purchase_used" -> {
                    setPurchaseId(null)
                    notify(PurchaseNotice.UsedElsewhere)
                }
                else -> notify(PurchaseNotice.Failed(accountErrorInfo(error)))
            }
        }
    }

    private fun notify(notice: PurchaseNotice) {
        _state.update { it.copy(notice = notice) }
    }
}
