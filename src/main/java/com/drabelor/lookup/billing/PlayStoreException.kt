package com.drabelor.lookup.billing

/** A Play-side failure, with a message. */
class PlayStoreException(message: String) : Exception(message)
