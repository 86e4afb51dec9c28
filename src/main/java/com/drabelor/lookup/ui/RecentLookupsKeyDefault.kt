package com.drabelor.lookup.ui

/** Default content-type selector: every item gets a `null` content type. */
private object RecentLookupsKeyDefault : (Any?) -> Any? {
    /**
     * The value is ignored, so any item type is accepted.
     */
    override fun invoke(value: Any?): Any? = null
}
