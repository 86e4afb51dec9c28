package com.drabelor.lookup.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher

/** Hands an intent to the activity result launcher. */
internal fun intentLauncher(launcher: ManagedActivityResultLauncher<Intent, *>): (Intent) -> Unit =
    { intent -> launcher.launch(intent) }
