package com.drabelor.lookup.ui

import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.R
import com.drabelor.lookup.account.REPORT_MAX_DESCRIPTION_LENGTH
import com.drabelor.lookup.app
import com.drabelor.lookup.phoneName
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The drawer's "Send feedback" action: a dialog whose text goes to the account server as a report
 * of kind "app", with the app's version and the device. Null while the account offers no reports.
 */
@Composable
fun rememberSendFeedback(): (() -> Unit)? {
    val context = LocalContext.current
    val app = context.app
    val account by app.account.status.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<ReportError?>(null) }
    if (open) {
        AlertDialog(
            onDismissRequest = { if (!sending) open = false },
            confirmButton = {
                // A refusal that can't be mended by trying again leaves only the way out.
                if (error?.retry != false) {
                    TextButton(
                        onClick = {
                            sending = true
                            error = null
                            scope.launch {
                                try {
                                    val snapshot = JSONObject().put("version", 1).put("app", appJson(context))
                                        .put("device", JSONObject().put("model", phoneName()).put("sdk", Build.VERSION.SDK_INT))
                                    withContext(Dispatchers.IO) { app.account.sendReport("app", text, snapshot, emptyList()) }
                                    open = false
                                    text = ""
                                    Toast.makeText(context.applicationContext, R.string.app_feedback_sent, Toast.LENGTH_SHORT).show()
                                } catch (cancelled: CancellationException) {
                                    throw cancelled
                                } catch (thrown: Exception) {
                                    error = reportError(context, thrown)
                                } finally {
                                    sending = false
                                }
                            }
                        },
                        enabled = !sending && text.isNotBlank(),
                    ) { Text(stringResource(if (error != null) R.string.action_retry else R.string.report_send)) }
                }
            },
            dismissButton = {
                TextButton(onClick = { open = false }, enabled = !sending) {
                    Text(stringResource(if (error == null) R.string.action_cancel else R.string.action_close))
                }
            },
            title = { Text(stringResource(R.string.feedback_send)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it.take(REPORT_MAX_DESCRIPTION_LENGTH) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !sending,
                        label = { Text(stringResource(R.string.app_feedback_hint)) },
                        minLines = 3,
                        maxLines = 6,
                    )
                    error?.let { Text(it.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
                }
            },
        )
    }
    if (!account.reportsOffered) return null
    return remember {
        {
            error = null
            open = true
        }
    }
}
