/*
 * Exposes an Expo native module that keeps one hardware-backed P-256 signing key per credential id
 * in the Android Keystore and signs caller-supplied bytes only after a system authentication
 * prompt. Every entry point maps the id through aliasFor, so generate, has, remove and sign all
 * act on the same keystore entry. generate builds the key, trying StrongBox first, and returns its
 * public point. sign binds an initialised Signature to a BiometricPrompt on the UI thread and
 * settles the promise from the prompt callbacks.
 */
package com.lanriro.securauth

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

class WpSecureAuthModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("WpSecureAuth")

    // 生成硬件 P-256 密钥；私钥进 Android Keystore/StrongBox，导出不可用。返回未压缩公钥 65 字节 base64。
    AsyncFunction("generate") { credId: String, promise: Promise ->
      try {
        val alias = aliasFor(credId)
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Any existing key for this alias is deleted, so a second generate makes the earlier
        // public key useless.
        if (ks.containsAlias(alias)) ks.deleteEntry(alias)
        val pub = genKey(alias, strongBox = true)
        val point = uncompressedPoint(pub)
        promise.resolve(Base64.encodeToString(point, Base64.NO_WRAP))
      } catch (e: Exception) {
        promise.reject("GEN_FAIL", e.message ?: "硬件密钥生成失败", e)
      }
    }

    Function("has") { credId: String ->
      val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      ks.containsAlias(aliasFor(credId))
    }

    Function("remove") { credId: String ->
      val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      val alias = aliasFor(credId)
      if (ks.containsAlias(alias)) ks.deleteEntry(alias)
    }

    // 触发系统生物识别（API30+ 也可用锁屏密码），解锁后签名，返回 DER 签名 base64。
    AsyncFunction("sign") { credId: String, dataBase64: String, promise: Promise ->
      try {
        val data = Base64.decode(dataBase64, Base64.NO_WRAP)
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key has no password, so null is passed; a missing alias makes the cast yield null.
        val key = ks.getKey(aliasFor(credId), null) as? PrivateKey
        if (key == null) {
          promise.reject("NO_KEY", "凭证不存在: $credId", null)
          return@AsyncFunction
        }
        // The Signature is initialised before the prompt because CryptoObject needs an initialised
        // instance, and the key only permits update and sign after the user authenticates.
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(key) }

        val activity = appContext.currentActivity as? FragmentActivity
        if (activity == null) {
          promise.reject("NO_ACTIVITY", "无可用 Activity 弹出生物识别", null)
          return@AsyncFunction
        }

        // The prompt is built and shown on the main thread, and the promise is settled later from
        // its callbacks.
        activity.runOnUiThread {
          val executor = ContextCompat.getMainExecutor(activity)
          val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
              try {
                // The Signature returned in the result is preferred, with the one passed in as a
                // fallback.
                val s = result.cryptoObject?.signature ?: sig
                s.update(data)
                promise.resolve(Base64.encodeToString(s.sign(), Base64.NO_WRAP))
              } catch (e: Exception) {
                promise.reject("SIGN_FAIL", e.message ?: "签名失败", e)
              }
            }
            // Cancel, negative button and lockout land here; a single unrecognised biometric
            // attempt does not reject, because onAuthenticationFailed is not overridden.
            override fun onAuthenticationError(code: Int, msg: CharSequence) {
              promise.reject("BIO_ERROR", "生物识别失败($code): $msg", null)
            }
          })
          val infoBuilder = BiometricPrompt.PromptInfo.Builder()
            .setTitle("确认操作")
            .setSubtitle("用生物识别或锁屏密码授权钱包签名")
          // Below API 30, only strong biometrics are allowed here, and BiometricPrompt then
          // requires negative button text.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            infoBuilder.setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
          } else {
            infoBuilder.setAllowedAuthenticators(BIOMETRIC_STRONG)
              .setNegativeButtonText("取消")
          }
          prompt.authenticate(infoBuilder.build(), BiometricPrompt.CryptoObject(sig))
        }
      } catch (e: Exception) {
        promise.reject("SIGN_FAIL", e.message ?: "签名失败", e)
      }
    }
  }

  /**
   * Each character outside letters, digits, underscore and hyphen becomes an underscore, so "a.b"
   * and "a_b" share the alias "wp_authn_a_b".
   */
  private fun aliasFor(credId: String) = "wp_authn_" + credId.replace(Regex("[^A-Za-z0-9_-]"), "_")

  // 在生物识别授权 OR 设备凭证(锁屏密码/图案/PIN)后均可解锁；API30+ 各自走 userAuthenticationParameters。
  private fun genKey(alias: String, strongBox: Boolean): ECPublicKey {
    val builder = KeyGenParameterSpec.Builder(
      alias,
      KeyProperties.PURPOSE_SIGN,
    )
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setUserAuthenticationRequired(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // A timeout of 0 requires authentication for each individual signing operation, which
      // matches the CryptoObject flow.
      builder.setUserAuthenticationParameters(
        0,
        KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
      )
    }
    // StrongBox is only requested from API 28 onward.
    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) builder.setIsStrongBoxBacked(true)
    return try {
      val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
      kpg.initialize(builder.build())
      kpg.generateKeyPair().public as ECPublicKey
    } catch (e: Exception) {
      // Generation is retried once without StrongBox, and a failure on that retry is rethrown.
      if (strongBox) genKey(alias, false) else throw e
    }
  }

  private fun uncompressedPoint(pub: ECPublicKey): ByteArray {
    // toByteArray gives a signed big-endian value, so a coordinate can be 33 bytes with a leading
    // zero or shorter than 32 bytes; fixed32 normalises it.
    val x = fixed32(pub.w.affineX.toByteArray())
    val y = fixed32(pub.w.affineY.toByteArray())
    // The result is 1 + 32 + 32 = 65 bytes.
    return byteArrayOf(0x04) + x + y
  }

  private fun fixed32(b: ByteArray): ByteArray {
    if (b.size == 32) return b
    val out = ByteArray(32)
    // A 33-byte input keeps its last 32 bytes; a 31-byte input is copied to out[1..31], leaving
    // out[0] as zero.
    if (b.size > 32) System.arraycopy(b, b.size - 32, out, 0, 32)
    else System.arraycopy(b, 0, out, 32 - b.size, b.size)
    return out
  }
}
