/*
 * Shows the credits store: it reads the account status and the two purchase stores' state flows,
 * refreshes the account and loads both stores once when the screen appears, then draws the
 * balance, this month's use, any purchase notice and a Monthly or Packs tab. creditUsage and
 * planState turn the server's account fields into what the screen shows, and purchaseNoticeText
 * turns a store's notice into one line. Each buy, subscribe or manage call is launched on the
 * composition's coroutine scope and needs an Activity. While either store is busy, every purchase
 * and manage button is disabled.
 */
package com.drabelor.lookup.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountCredits
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.account.SubscriptionInfo
import com.drabelor.lookup.billing.CreditShop
import com.drabelor.lookup.billing.PurchaseNotice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** This month's credit use from the account's balance; null when the server reports neither allowance nor spending. */
internal fun creditUsage(credits: AccountCredits): CreditUsage? {
    // Spent stays null when the server sends no per-kind breakdown, which decides both how used is
    // found and whether brokenDown is set.
    val spent = credits.spent
    // Used is the sum of all spent kinds when a breakdown exists. Otherwise it is allowance minus
    // free, floored at zero. Otherwise the function returns null. For example, spent {translation
    // 10, ocr 3} gives 13; no spent with allowance 500 and free 120 gives 380; free 600 gives 0.
    // An empty spent map gives 0, not null.
    val used = spent?.values?.sum() ?: credits.allowance?.let { (it - credits.free).coerceAtLeast(0) } ?: return null
    // A kind missing from spent shows as 0, and brokenDown tells the screen whether those three
    // counts mean anything. Kinds other than the three named still count toward used.
    return CreditUsage(
        translation = spent?.get("translation") ?: 0,
        explanation = spent?.get("explanation") ?: 0,
        used = used,
        left = creditsLeft(credits),
        brokenDown = spent != null,
        ocr = spent?.get("ocr") ?: 0,
    )
}

/** Where a subscription stands, from the status the server reports. */
internal fun planState(subscription: SubscriptionInfo): PlanState = when {
    // The checks run in order, so a paused subscription that is also set to cancel shows PAUSED,
    // and a failed payment outranks ENDING.
    subscription.status == "paused" -> PlanState.PAUSED
    subscription.status == "past_due" || subscription.status == "unpaid" -> PlanState.PAYMENT_FAILED
    // Any other status string counts as ACTIVE unless the subscription is set to cancel at the
    // period's end.
    subscription.cancelAtPeriodEnd -> PlanState.ENDING
    else -> PlanState.ACTIVE
}

/** The line a purchase's outcome shows. */
internal fun purchaseNoticeText(context: Context, notice: PurchaseNotice): String = when (notice) {
    is PurchaseNotice.Added -> context.resources.getQuantityString(R.plurals.credits_added, notice.credits, notice.credits)
    is PurchaseNotice.Subscribed -> context.resources.getQuantityString(R.plurals.credits_subscribed, notice.credits, notice.credits)
    // Notices that carry no data map to fixed strings. Added and Subscribed above pass the count
    // twice, once to pick the plural form and once to fill it in.
    PurchaseNotice.UsedElsewhere -> context.getString(R.string.credits_used_elsewhere)
    PurchaseNotice.Invalid -> context.getString(R.string.credits_invalid)
    PurchaseNotice.Pending -> context.getString(R.string.credits_pending)
    PurchaseNotice.NotPaid -> context.getString(R.string.credits_not_paid)
    PurchaseNotice.AlreadySubscribed -> context.getString(R.string.credits_already_subscribed)
    is PurchaseNotice.StoreFailed -> context.getString(R.string.credits_store_failed, notice.message)
    is PurchaseNotice.Failed -> accountErrorText(context, notice.error)
}

/**
 * The credits store: the balance and this month's use, monthly plans (Stripe) and credit packs
 * (Google Play and Stripe). [outOfCredits] says the balance ran out; [onClose] leaves.
 */
@Composable
fun CreditsScreen(app: NotebookApplication, outOfCredits: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    // The context may not be an Activity, and then activity is null and every purchase and manage
    // click does nothing, since each is wrapped in activity?.let.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val account by app.account.status.collectAsStateWithLifecycle()
    val purchases = app.purchases
    val stripe = app.stripePurchases
    // This empty shop is collected in place of a store that is null, so the screen reads the same
    // fields either way. It is remembered so the flow is not rebuilt on each recomposition.
    val none = remember { MutableStateFlow(CreditShop()) }
    val play by (purchases?.state ?: none).collectAsStateWithLifecycle()
    val card by (stripe?.state ?: none).collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen tab across configuration changes.
    var tab by rememberSaveable { mutableStateOf(CreditsTab.MONTHLY) }
    LaunchedEffect(Unit) {
        // A failed refresh is swallowed so the store loads below still start.
        runCatching { app.account.refresh() }
        // Apart, so a store that never answers keeps no other offer from loading.
        launch { purchases?.load() }
        launch { stripe?.load() }
    }
    // Coming back from the payment page or the portal settles what happened there.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch { stripe?.onReturn() } }
    // One flag for both stores, so a purchase running in one store blocks the buttons of the other
    // too.
    val busy = play.busy || card.busy
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.credits_title)) },
                navigationIcon = {
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, stringResource(R.string.action_close)) }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This warning shows whatever the sign-in state.
            if (outOfCredits) Text(stringResource(R.string.credits_out), color = MaterialTheme.colorScheme.error)
            // Any state other than CONNECTED shows only the sign-in prompt, with no balance, tabs
            // or offers.
            if (account.state != AccountStatus.State.CONNECTED) {
                Text(stringResource(R.string.credits_sign_in))
            } else {
                // With no credits reported, the balance lines are skipped but the notice and tabs
                // still show.
                account.credits?.let { credits ->
                    val left = creditsLeft(credits)
                    Text(pluralStringResource(R.plurals.account_credits_left, left, left), style = MaterialTheme.typography.titleLarge)
                    // When creditUsage returns null, the usage lines are hidden and only the
                    // balance shows.
                    creditUsage(credits)?.let { usage ->
                        Text(stringResource(R.string.credits_used_month, usage.used))
                        if (usage.brokenDown) {
                            Text(
                                stringResource(R.string.credits_used_kinds, usage.translation, usage.explanation, usage.ocr),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                (play.notice ?: card.notice)?.let { notice ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only one notice shows, and the Play store's wins when both are set.
                        // Dismiss clears both stores, so the hidden one does not surface next.
                        Text(purchaseNoticeText(context, notice), Modifier.weight(1f))
                        TextButton(onClick = { purchases?.clearNotice(); stripe?.clearNotice() }) { Text(stringResource(R.string.import_pending_dismiss)) }
                    }
                }
                // The selected index is the enum ordinal, which lines up because the tabs are
                // drawn from CreditsTab.entries in their order.
                TabRow(selectedTabIndex = tab.ordinal) {
                    // MONTHLY gets the monthly label, and any other entry gets the packs label.
                    CreditsTab.entries.forEach { entry ->
                        Tab(
                            selected = tab == entry,
                            onClick = { tab = entry },
                            text = { Text(stringResource(if (entry == CreditsTab.MONTHLY) R.string.credits_tab_monthly else R.string.credits_tab_packs)) },
                        )
                    }
                }
                when (tab) {
                    CreditsTab.MONTHLY -> {
                        // With no subscription, the plan header and manage button are skipped, and
                        // only the plan offers below show.
                        account.subscription?.let { subscription ->
                            val state = planState(subscription)
                            Text(pluralStringResource(R.plurals.credits_plan, subscription.credits, subscription.credits), style = MaterialTheme.typography.titleMedium)
                            // A null periodEnd passes an empty string as the date argument to
                            // whichever string is chosen.
                            Text(
                                stringResource(
                                    when (state) {
                                        PlanState.ACTIVE -> R.string.credits_plan_active
                                        PlanState.ENDING -> R.string.credits_plan_ending
                                        PlanState.PAUSED -> R.string.credits_plan_paused
                                        PlanState.PAYMENT_FAILED -> R.string.credits_plan_payment_failed
                                    },
                                    subscription.periodEnd?.let { formatDate(it) }.orEmpty(),
                                ),
                                color = if (state == PlanState.PAYMENT_FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                            )
                            // Manage needs the card store to exist and nothing busy. It opens from
                            // the Activity, and nothing happens without one.
                            OutlinedButton(onClick = { activity?.let { scope.launch { stripe?.manage(it) } } }, enabled = !busy && stripe != null) {
                                Text(stringResource(R.string.credits_manage))
                            }
                        }
                        if (card.plans.isEmpty()) Text(stringResource(R.string.credits_no_plans), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Plans stay listed while subscribed, but their buttons are disabled
                        // whenever account.subscription is set.
                        card.plans.forEach { plan ->
                            Offer(pluralStringResource(R.plurals.credits_plan, plan.credits, plan.credits), plan.price, !busy && account.subscription == null) {
                                activity?.let { scope.launch { stripe?.subscribe(it, plan.planId) } }
                            }
                        }
                    }
                    CreditsTab.PACKS -> {
                        // Google Play answers only where its billing service runs; elsewhere no pack is priced.
                        if (play.offers.isEmpty()) Text(stringResource(R.string.credits_play_unavailable), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Play packs are listed first, then the card packs, and only the Play list
                        // gets an empty message.
                        play.offers.forEach { offer ->
                            Offer(pluralStringResource(R.plurals.credits_pack, offer.credits, offer.credits), offer.price, !busy) {
                                activity?.let { scope.launch { purchases?.buy(it, offer.productId) } }
                            }
                        }
                        // The card store's packs use their own plural label, so the two kinds of
                        // pack can be told apart.
                        card.offers.forEach { offer ->
                            Offer(pluralStringResource(R.plurals.credits_pack_card, offer.credits, offer.credits), offer.price, !busy) {
                                activity?.let { scope.launch { stripe?.buy(it, offer.productId) } }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One thing to buy: what it gives, its price on the button. */
@Composable
private fun Offer(title: String, price: String, enabled: Boolean, onBuy: () -> Unit) {
    // weight(1f) gives the title all the width the price button leaves, which keeps the buttons
    // aligned at the end.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Button(onClick = onBuy, enabled = enabled) { Text(price) }
    }
}
