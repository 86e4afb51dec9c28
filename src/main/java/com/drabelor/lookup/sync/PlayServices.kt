package com.drabelor.lookup.sync

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Presence of Google Play services on this device: usable, missing, or installed but switched
 * off or in need of an update.
 */
enum class PlayServices {
    AVAILABLE,
    MISSING,
    OFF,
    ;

    companion object {
        /** Map a [com.google.android.gms.common.ConnectionResult] error code. */
        fun of(code: Int): PlayServices =
            when (code) {
                ConnectionResult.SUCCESS -> AVAILABLE
                ConnectionResult.SERVICE_MISSING -> MISSING
                // Installed but unusable until updated, enabled or finished updating, so these map
                // to OFF rather than MISSING.
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
                ConnectionResult.SERVICE_DISABLED,
                ConnectionResult.SERVICE_UPDATING,
                -> OFF
                // Any other result counts as missing.
                else -> MISSING
            }

        /**
         * Nothing is cached here; each call asks the device again.
         */
        fun check(context: Context): PlayServices =
            of(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context))
    }
}
