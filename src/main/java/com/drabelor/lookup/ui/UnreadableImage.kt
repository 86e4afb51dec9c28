package com.drabelor.lookup.ui

/**
 * Thrown when an image can't be read.
 */
internal class UnreadableImage :
    Exception("An image couldn't be read.")
