/*
 * Pairs a product id with an integer credits count.
 */
package com.drabelor.lookup.account

data class CreditProduct(val id: String, val credits: Int)
