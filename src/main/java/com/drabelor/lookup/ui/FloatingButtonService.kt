/*
 * Draws a round lookup button over other apps and decides, when the app starts, whether that
 * button should come back. floatingButtonRestore turns the saved intent, whether the button is
 * showing and the overlay permission into one action. The service builds and adds the view in
 * onCreate, sets the shared running flow to true, then waits for the setting to turn off and stops
 * itself. onDestroy removes the view and sets running back to false.
 */
package com.drabelor.lookup.ui

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import com.drabelor.lookup.R
import com.drabelor.lookup.app
import com.drabelor.lookup.ui.theme.themeAccent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** What the app's start does about the floating button. */
enum class FloatingButtonRestore { START, FORGET, NOTHING }

/**
 * The button is started again when it was turned on and is not showing; it is forgotten (turned off) when the
 * overlay permission was taken away meanwhile.
 */
fun floatingButtonRestore(intended: Boolean, running: Boolean, permissionGranted: Boolean): FloatingButtonRestore =
    when {
        !intended -> FloatingButtonRestore.NOTHING
        // Permission is checked before running, so a showing button whose permission was taken
        // away is still forgotten: intended=true, running=true, permission=false gives FORGET.
        !permissionGranted -> FloatingButtonRestore.FORGET
        running -> FloatingButtonRestore.NOTHING
        else -> FloatingButtonRestore.START
    }

/**
 * The floating lookup button: a round button drawn over other apps (with the overlay permission) that opens the
 * lookup popup. It goes away when the setting is turned off.
 */
class FloatingButtonService : Service() {
    /**
     * Runs on the main thread and is cancelled in onDestroy, which ends the settings watch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var button: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Without the permission the service stops before any view is made, so button stays null
        // and running stays false.
        if (!Settings.canDrawOverlays(this)) return stopSelf()
        // 56 dp in pixels, for example 56 × 2.75 density gives 154.
        val size = (56 * resources.displayMetrics.density).toInt()
        val params = WindowManager.LayoutParams(
            size, size,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        val (accent, onAccent) = themeAccent(this)
        button = TextView(this).apply {
            text = getString(R.string.floating_button_label)
            gravity = Gravity.CENTER
            setTextColor(onAccent.toArgb())
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(accent.toArgb())
            }
            setOnClickListener {
                // NEW_TASK is needed because the activity is started from a service rather than an
                // activity.
                startActivity(Intent(context, LookupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }.also { (getSystemService(WINDOW_SERVICE) as WindowManager).addView(it, params) }
        // Set only after addView, so running means the view is on screen.
        _running.value = true
        scope.launch {
            // Suspends until the flow emits false, then the service stops itself.
            app.settings.floatingButtonEnabled.first { !it }
            stopSelf()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        // The view was never added when onCreate returned early.
        button?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        button = null
        _running.value = false
        super.onDestroy()
    }

    companion object {
        /**
         * Shared by the whole process rather than by one service instance.
         */
        private val _running = MutableStateFlow(false)

        /** Whether the button is showing. */
        val running: StateFlow<Boolean> = _running.asStateFlow()

        fun start(context: Context) {
            // A second call while the service runs does not create a second button, because
            // onCreate runs only once per service instance.
            context.startService(Intent(context, FloatingButtonService::class.java))
        }
    }
}
