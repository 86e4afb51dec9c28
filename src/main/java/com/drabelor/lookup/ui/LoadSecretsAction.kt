/*
 * Runs the application's secret loading as a suspend function value, moving the blocking work onto
 * the IO dispatcher; the passed scope is unused.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadSecretsAction(private val app: NotebookApplication) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        return withContext(Dispatchers.IO, {
            app.settings.loadSecrets()
        })
    }
}
