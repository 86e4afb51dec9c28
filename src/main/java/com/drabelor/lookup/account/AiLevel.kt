/*
 * Pairs a level id with a model id and an integer credits value.
 */
package com.drabelor.lookup.account

data class AiLevel(val id: String, val modelId: String, val credits: Int)
