package com.drabelor.lookup.ui

// Holds the action run when the reader starts reading.
class ReadScreen(val onRead: () -> Unit)
