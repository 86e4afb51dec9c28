package com.drabelor.lookup.ui

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R
import com.drabelor.lookup.app
import com.drabelor.lookup.ui.theme.NotebookTheme

/**
 * The credits screen as its own activity; the OUT_OF_CREDITS extra marks an entry with an empty balance.
 */
class CreditsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A null intent or an absent extra both give false, so a plain launch shows the normal
        // credits screen.
        val outOfCredits =
            intent?.getBooleanExtra("com.drabelor.lookup.OUT_OF_CREDITS", false) == true
        setContent {
            NotebookTheme {
                // Paint the window with the theme background.
                val scrim = MaterialTheme.colorScheme.background
                // SideEffect runs after every successful composition, so the window background
                // follows the theme colour when it changes.
                SideEffect { window.setBackgroundDrawable(ColorDrawable(scrim.toArgb())) }
                val app = this.app
                // Passing finish lets the screen close this activity itself.
                CreditsScreen(app, outOfCredits, ::finish)
            }
        }
    }
}

/** Opens the credits screen, marked as reached from an empty balance unless [outOfCredits] is false. */
@Composable
fun GetCreditsButton(outOfCredits: Boolean = true) {
    val context = LocalContext.current
    TextButton(onClick = {
        context.startActivity(
            Intent(context, CreditsActivity::class.java).putExtra("com.drabelor.lookup.OUT_OF_CREDITS", outOfCredits),
        )
    }) { Text(stringResource(R.string.credits_get)) }
}
