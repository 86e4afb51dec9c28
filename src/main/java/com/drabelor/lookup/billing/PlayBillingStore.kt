/*
 * Wraps the Google Play Billing client as a PlayStore for one-time in-app products. Each public
 * suspend method first calls connect, which starts the connection at most once at a time. It then
 * turns one callback-style client call into a suspended result, and check throws
 * PlayStoreException for any response other than OK. prices must load a product before launch can
 * sell it, because launch only reads the details map that prices fills. The outcome of a purchase
 * sheet arrives later through the client listener, and update turns it into a PurchaseUpdate for
 * whatever function setListener last stored.
 */
package com.drabelor.lookup.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** The Google Play Billing implementation of [PlayStore]. */
class PlayBillingStore(context: Context) : PlayStore {

    /** Hands every purchase update from Google Play to [listener]. */
    private val client: BillingClient =
        BillingClient.newBuilder(context.applicationContext)
            .setListener { result, purchases -> listener(update(result, purchases.orEmpty())) }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
            )
            .enableAutoServiceReconnection()
            .build()

    @Volatile private var listener: (PurchaseUpdate) -> Unit = {}

    /** Keeps concurrent [connect] calls from starting the connection twice. */
    private val connecting = Mutex()

    /** Product details by product id, as [prices] last loaded them. */
    private val details = ConcurrentHashMap<String, ProductDetails>()

    /**
     * Replaces any earlier listener; only one receives updates.
     */
    override fun setListener(listener: (PurchaseUpdate) -> Unit) {
        this.listener = listener
    }

    /**
     * The mutex stays held across the suspended wait, so a second caller waits for the first
     * attempt and then sees isReady instead of calling startConnection again. After a failed
     * attempt, the next caller tries again.
     */
    private suspend fun connect() = connecting.withLock {
        if (client.isReady) return@withLock
        val result = suspendCancellableCoroutine<BillingResult> { continuation ->
            val answered = AtomicBoolean()
            client.startConnection(
                object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        if (answered.compareAndSet(false, true)) continuation.resume(result)
                    }

                    // A disconnect before setup finishes resumes with SERVICE_DISCONNECTED, so the
                    // caller gets a failure instead of waiting forever.
                    override fun onBillingServiceDisconnected() {
                        if (answered.compareAndSet(false, true)) {
                            continuation.resume(
                                BillingResult.newBuilder()
                                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                                    .build(),
                            )
                        }
                    }
                },
            )
        }
        // connect returns normally only when setup answered OK.
        check(result, "connect to Google Play")
    }

    override suspend fun prices(productIds: List<String>): Map<String, String> {
        connect()
        val params =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productIds.map {
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    },
                )
                .build()
        val (result, products) =
            suspendCancellableCoroutine<Pair<BillingResult, List<ProductDetails>>> { continuation ->
                client.queryProductDetailsAsync(params) { result, details ->
                    continuation.resume(result to details.productDetailsList)
                }
            }
        check(result, "load the credit packs")
        // Entries are overwritten, never removed, so a product missing from a later answer keeps
        // its older details.
        for (product in products) details[product.productId] = product
        // Products without a one-time offer are cached but left out of the map, and ids Play
        // doesn't return are absent. For example, asking for a and b when only a comes back priced
        // "$0.99" gives {a=$0.99}.
        return products
            .mapNotNull { product ->
                product.oneTimePurchaseOfferDetails?.formattedPrice?.let { product.productId to it }
            }
            .toMap()
    }

    override suspend fun launch(
        activity: Activity,
        productId: String,
        accountId: String,
    ): PurchaseUpdate? {
        connect()
        // Only ids that an earlier prices call returned can be launched.
        val product =
            details[productId] ?: throw PlayStoreException("Google Play doesn't offer $productId.")
        val flow =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product)
                            .build(),
                    ),
                )
                .setObfuscatedAccountId(accountId)
                .build()
        // This result only says whether the sheet opened; the purchase itself arrives
        // through the listener.
        val started =
            withContext(Dispatchers.Main) { client.launchBillingFlow(activity, flow) }
        // null means the sheet opened, and the result will come through the listener.
        if (started.responseCode == BillingClient.BillingResponseCode.OK) return null
        // The sheet didn't open; report why.
        return update(started, emptyList())
    }

    override suspend fun purchases(): List<StorePurchase> {
        connect()
        val params =
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        val (result, purchases) =
            suspendCancellableCoroutine<Pair<BillingResult, List<Purchase>>> { continuation ->
                client.queryPurchasesAsync(params) { result, purchases ->
                    continuation.resume(result to purchases)
                }
            }
        check(result, "load your purchases")
        // Purchases that storePurchase can't map, those with no product, are dropped.
        return purchases.mapNotNull(::storePurchase)
    }

    override suspend fun consume(token: String) {
        connect()
        val result =
            suspendCancellableCoroutine<BillingResult> { continuation ->
                client.consumeAsync(
                    ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                ) { result, _ ->
                    continuation.resume(result)
                }
            }
        check(result, "finish the purchase")
    }

    private fun update(result: BillingResult, purchases: List<Purchase>): PurchaseUpdate =
        when (result.responseCode) {
            // OK can still carry an empty purchase list, giving Purchased with no items.
            BillingClient.BillingResponseCode.OK -> PurchaseUpdate.Purchased(purchases.mapNotNull(::storePurchase))
            // Dismissing the sheet isn't reported as a failure.
            BillingClient.BillingResponseCode.USER_CANCELED -> PurchaseUpdate.Canceled
            // Reported apart from Failed, so callers can treat an item already held as its own
            // case.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> PurchaseUpdate.AlreadyOwned
            else -> PurchaseUpdate.Failed(describe(result))
        }

    private fun storePurchase(purchase: Purchase): StorePurchase? {
        // Only the first product of a purchase is kept.
        val product = purchase.products.firstOrNull() ?: return null
        val state =
            when (purchase.purchaseState) {
                // Any state other than PURCHASED or PENDING becomes OTHER.
                Purchase.PurchaseState.PURCHASED -> StorePurchase.State.PURCHASED
                Purchase.PurchaseState.PENDING -> StorePurchase.State.PENDING
                else -> StorePurchase.State.OTHER
            }
        return StorePurchase(product, purchase.purchaseToken, state)
    }

    /**
     * what completes the sentence "Couldn't …", as in "Couldn't load your purchases: …".
     */
    private fun check(result: BillingResult, what: String) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            throw PlayStoreException("Couldn't $what: ${describe(result)}")
        }
    }

    /**
     * Falls back to the numeric code when Play gives no message; code 3 with a blank message reads
     * "Google Play answered 3.".
     */
    private fun describe(result: BillingResult): String =
        result.debugMessage.ifBlank { "Google Play answered ${result.responseCode}." }
}
