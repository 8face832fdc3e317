/*
 * Tests the WpSecureAuth module against the in-memory keystore provider that setUp installs, with
 * a fresh resumed FragmentActivity per test to host the biometric prompt. generate returns a
 * base64 uncompressed P-256 public point, has and remove work on the key by id, and sign settles
 * only after the prompt is answered, resolving with a signature of the current key or rejecting
 * with an error code. Keys live in the provider rather than in a module, so the new module each
 * call builds still sees keys made earlier in the same test.
 */
package com.lanriro.securauth

import android.app.Application
import android.os.Looper
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import pro.garrania.wallet.installKeyStore
import pro.garrania.wallet.loadModules
import pro.garrania.wallet.verifies

@RunWith(RobolectricTestRunner::class)
class WpSecureAuthModuleTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val data = "pay 3 GAR".toByteArray()
  private val dataBase64 = Base64.encodeToString(data, Base64.NO_WRAP)
  private lateinit var activity: FragmentActivity

  @Before
  fun setUp() {
    installKeyStore()
    activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
  }

  private fun module(activity: FragmentActivity? = this.activity) =
    loadModules(AppContext(app, activity)).getValue("WpSecureAuth")

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun generate(id: String) = module().callAsync("generate", id).value as String

  /**
   * Idles the main looper so the prompt is shown, checks the promise is still pending, runs the
   * user's answer and idles again so its callback settles the promise.
   */
  private fun sign(id: String, user: () -> Unit = ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully): Promise {
    val promise = module().callAsync("sign", id, dataBase64)
    idle()
    assertFalse(promise.isSettled)
    user()
    idle()
    return promise
  }

  @Test
  fun generateHasRemove() {
    val point = Base64.decode(generate("wallet-1"), Base64.NO_WRAP)
    // 65 bytes: the 0x04 uncompressed prefix, then 32 bytes each of X and Y.
    assertEquals(65, point.size)
    assertEquals(0x04.toByte(), point[0])
    assertEquals(true, module().call("has", "wallet-1"))
    module().call("remove", "wallet-1")
    assertEquals(false, module().call("has", "wallet-1"))
  }

  @Test
  fun signResolvesAfterThePromptWithASignatureOfTheCurrentKey() {
    val oldKey = generate("wallet-1")
    assertTrue(verifies(oldKey, data, sign("wallet-1").value as String))

    // Generating again under the same id replaces the key, so new signatures no longer verify with
    // the old point.
    val newKey = generate("wallet-1")
    val signature = sign("wallet-1").value as String
    assertTrue(verifies(newKey, data, signature))
    assertFalse(verifies(oldKey, data, signature))
  }

  @Test
  fun errorPaths() {
    // These rejections come before any prompt, so each promise is settled without idling.
    assertEquals("NO_KEY", module().callAsync("sign", "none", dataBase64).code)
    generate("wallet-1")
    assertEquals("NO_ACTIVITY", module(null).callAsync("sign", "wallet-1", dataBase64).code)
    assertEquals("BIO_ERROR", sign("wallet-1") { ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "lockout") }.code)
    assertEquals("BIO_ERROR", sign("wallet-1", ShadowBiometricPrompt::cancelCurrentSession).code)
    assertEquals("SIGN_FAIL", module().callAsync("sign", "wallet-1", "not base64!").code)

    // Ids that differ only by a dot and a slash name the same key.
    generate("a.b")
    assertEquals(true, module().call("has", "a/b"))
  }
}
