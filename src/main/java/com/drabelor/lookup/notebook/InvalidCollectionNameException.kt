package com.drabelor.lookup.notebook

/** Thrown when a collection name is rejected; [reason] tells why. */
class InvalidCollectionNameException(val reason: Int) : IllegalArgumentException()
