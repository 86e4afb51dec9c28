package com.drabelor.lookup.billing

/** A single purchase as reported by the store. */
data class StorePurchase(val productId: String, val token: String, val state: State) {
    /**
     * OTHER covers every store state that is neither purchased nor pending.
     */
    enum class State { PURCHASED, PENDING, OTHER }
}
