package com.drabelor.lookup.sync

import android.accounts.Account
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Authorises access to this user's own Drive app-data folder through the Identity API, and reads
 * Google ID tokens for an audience through [GoogleAuthUtil].
 */
class GoogleAuth(private val context: Context) : SyncAuthorizer {

  /** Authorises Drive access, returning a token or the consent UI to show first. */
  override fun authorize(email: String?): Authorization {
    val request = AuthorizationRequest.builder()
      .setRequestedScopes(listOf(Scope(DRIVE_APPDATA_SCOPE)))
      .apply { if (email != null) setAccount(Account(email, GOOGLE_ACCOUNT_TYPE)) }
      .build()
    val result = try {
      // Tasks.await blocks this thread until the task ends or the timeout passes, so authorize
      // must not run on the main thread.
      Tasks.await(Identity.getAuthorizationClient(context).authorize(request), TIMEOUT_SECONDS, TimeUnit.SECONDS)
    } catch (error: ExecutionException) {
      // Unwrap the task's failure so an ApiException's status code reaches errorFrom.
      throw errorFrom(error.cause ?: error)
    } catch (error: TimeoutException) {
      throw SyncStoreError(SyncErrorKind.NETWORK, "Google sign-in did not answer.")
    }
    return result.toAuthorization()
  }

  /** The granted token, once the consent UI has come back with [data]. */
  override fun tokenFromConsent(data: Intent?): String {
    val result = try {
      Identity.getAuthorizationClient(context).getAuthorizationResultFromIntent(data)
    } catch (error: ApiException) {
      throw errorFrom(error)
    }
    // A result that still asks for consent after consent came back counts as not granted.
    return (result.toAuthorization() as? Authorization.Granted)?.accessToken
      ?: throw SyncStoreError(SyncErrorKind.SIGNED_OUT, "Google did not grant access to Google Drive.")
  }

  /** Forgets a token Drive rejected, so the next authorise starts from Google again. */
  override fun clearToken(token: String) {
    // Best effort: a failed clear is ignored, and the next authorise asks Google again either way.
    runCatching { GoogleAuthUtil.clearToken(context, token) }
  }

  /**
   * The ID token for [audience] from [email]'s account, or null when there is no account or
   * audience, or when the user still has to consent. In that last case the consent Intent is kept
   * in [pendingConsent].
   */
  fun idToken(email: String?, audience: String): String? {
    if (email == null || audience.isEmpty()) return null
    val account = Account(email, GOOGLE_ACCOUNT_TYPE)
    // This scope asks GoogleAuthUtil for an ID token issued for the given audience client ID.
    val scope = "audience:server:client_id:$audience"
    return try {
      val token = GoogleAuthUtil.getToken(context, account, scope)
      // A cached token near its end is cleared and fetched once more, and the second token is
      // returned without another check.
      if (expiresSoon(token)) {
        GoogleAuthUtil.clearToken(context, token)
        GoogleAuthUtil.getToken(context, account, scope)
      } else {
        token
      }.also { pendingConsent = null }
    } catch (consent: UserRecoverableAuthException) {
      pendingConsent = consent.intent
      null
    } catch (error: GoogleAuthException) {
      throw SyncStoreError(SyncErrorKind.OTHER, error.message ?: error.toString())
    } catch (error: IOException) {
      throw SyncStoreError(SyncErrorKind.NETWORK, "Could not reach Google: ${error.message ?: error}")
    }
  }

  /**
   * True when the token's `exp` falls inside [ID_TOKEN_MARGIN_MILLIS] or has passed already, and
   * also when the token cannot be read.
   */
  private fun expiresSoon(token: String): Boolean = runCatching {
    // The claims are the second dot-separated part; a token with fewer parts throws and counts as
    // expiring.
    val payload = token.split('.')[1]
    val json = String(android.util.Base64.decode(payload, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING))
    // exp is in seconds. For exp 1,000 s (1,000,000 ms) and the 300,000 ms margin, the token
    // counts as spent once now passes 700,000 ms.
    JSONObject(json).getLong("exp") * 1000 < System.currentTimeMillis() + ID_TOKEN_MARGIN_MILLIS
  }.getOrDefault(true)

  /**
   * The consent request [idToken] last could not answer, so a caller that can ask can also hand
   * the user the way to grant it. Set by `idToken`, cleared by the next successful token.
   */
  @Volatile
  var pendingConsent: Intent? = null
    private set

  private fun AuthorizationResult.toAuthorization(): Authorization {
    val intent = pendingIntent
    // A resolution without an intent falls through and must carry an access token.
    if (hasResolution() && intent != null) {
      return Authorization.NeedsUser(intent)
    }
    return Authorization.Granted(accessToken ?: throw SyncStoreError(SyncErrorKind.AUTH, "Google gave no access token."))
  }

  /**
   * Folded into the one I/O taxonomy: network errors and timeouts, a closed dialog, and the rest.
   * A missing message survives as the type's own text.
   */
  private fun errorFrom(error: Throwable): SyncStoreError {
    // Errors already in the taxonomy pass through unchanged.
    if (error is SyncStoreError) return error
    val code = (error as? ApiException)?.statusCode
    val detail = error.message ?: error.toString()
    return when (code) {
      CommonStatusCodes.NETWORK_ERROR, CommonStatusCodes.TIMEOUT ->
        SyncStoreError(SyncErrorKind.NETWORK, "Could not reach Google: $detail")
      // The user closed the dialog: the caller stays signed out.
      CommonStatusCodes.CANCELED ->
        SyncStoreError(SyncErrorKind.SIGNED_OUT, detail)
      else -> SyncStoreError(SyncErrorKind.OTHER, detail)
    }
  }

  /** What the Identity API reported once it stopped asking; [NeedsUser] carries consent to continue. */
  sealed interface Authorization {
    /** An access token for Drive. */
    data class Granted(val accessToken: String) : Authorization

    /** The user still has to consent. Launch this to resume. */
    data class NeedsUser(val pendingIntent: PendingIntent) : Authorization
  }

  companion object {
    const val DRIVE_APPDATA_SCOPE = "https://www.googleapis.com/auth/drive.appdata"

    /** The Google account system name, fixed for every account, never a per-user identifier. */
    private const val GOOGLE_ACCOUNT_TYPE = "com.google"

    /**
     * Upper bound on waiting for the authorise call; passing it is reported as a network error.
     */
    private const val TIMEOUT_SECONDS = 60L

    /** A token with less than this left is treated as already spent. */
    private const val ID_TOKEN_MARGIN_MILLIS = 5 * 60 * 1000L
  }
}
