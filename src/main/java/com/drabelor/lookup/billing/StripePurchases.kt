package com.drabelor.lookup.billing

import com.drabelor.lookup.account.StripePlan
import com.drabelor.lookup.account.StripeProduct

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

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
