/*
 * The example host: does Expo's part for the app's native modules under Robolectric, as the wallet
 * app does on a device, then calls them as the app's JavaScript does and prints each result.
 * Start it with: mvn -q test -Dtest=ExampleHost
 */
package pro.garrania.wallet

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import com.lanriro.livekeepalive.LiveKeepAliveService
import device.keystore.AndroidKeyStoreProvider
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.io.File
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Security
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** Android registers its keystore provider at start; this registers the stand-in in its place. */
fun installKeyStore() {
  // Security.addProvider does nothing if a provider of the same name is installed, so the old one
  // is removed first; each call thus starts with an empty key map.
  Security.removeProvider("AndroidKeyStore")
  // It goes last in the preference order, which doesn't matter to lookups that name the
  // AndroidKeyStore provider.
  Security.addProvider(AndroidKeyStoreProvider())
}

/** Checks a DER SHA256withECDSA signature (base64) against a 65-byte uncompressed P-256 point (base64). */
fun verifies(publicPoint: String, data: ByteArray, signature: String): Boolean {
  // Byte 0 is the 0x04 prefix, bytes 1 to 32 are X and bytes 33 to 64 are Y.
  val point = Base64.decode(publicPoint, Base64.NO_WRAP)
  // Gets the P-256 curve parameters by their standard name so a bare point can become a public
  // key.
  val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
    .getParameterSpec(ECParameterSpec::class.java)
  // copyOfRange's end is exclusive, so (1, 33) takes the 32 bytes of X; the sign argument 1 reads
  // each half as positive even when its top bit is set.
  val w = ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65)))
  val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, params))
  return Signature.getInstance("SHA256withECDSA").run {
    initVerify(key)
    update(data)
    // A signature that is not valid DER can make verify throw a SignatureException rather than
    // return false.
    verify(Base64.decode(signature, Base64.NO_WRAP))
  }
}

/** Creates each module that expo-module.config.json lists, as Expo's autolinking does. */
fun loadModules(context: AppContext): Map<String, ModuleDefinitionBuilder> {
  // The path is relative to the working directory, so the tests must run from the folder that
  // holds expo-module.config.json.
  val names = JSONObject(File("expo-module.config.json").readText())
    .getJSONObject("android").getJSONArray("modules")
  return (0 until names.length()).associate { i ->
    val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
    // Set before the definition is built or any function runs, as appContext is lateinit and
    // reading it unset throws.
    module.appContext = context
    // Keyed by the name the definition sets with Name, not by class name; associate keeps the last
    // of two modules with the same name.
    module.definition().let { it.name to it }
  }
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  private val app: Application = RuntimeEnvironment.getApplication()

  @Test
  fun run() {
    installKeyStore()
    // setup() takes the activity through create, start and resume, so it is in front to host the
    // biometric prompt.
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val modules = loadModules(AppContext(app, activity))
    // Granted before start so the service's foreground type includes the microphone.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    val live = modules.getValue("WpLiveKeepAlive")
    println("WpLiveKeepAlive.start -> " + live.call("start", "Garrania Live", "Room 8 is on air", "Live sessions", true))
    // start only queued this intent; building the service from it and running its start command
    // plays Android's part.
    val intent = shadowOf(app).nextStartedService
    val controller = Robolectric.buildService(LiveKeepAliveService::class.java, intent).create().startCommand(0, 1)
    val service = controller.get()
    val n = shadowOf(service).lastForegroundNotification
    val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(n.channelId)
    println("  notification: title=\"${n.extras.getString(Notification.EXTRA_TITLE)}\" text=\"" +
      "${n.extras.getString(Notification.EXTRA_TEXT)}\" channel=\"${channel.name}\" " +
      "foregroundServiceType=0x${Integer.toHexString(service.foregroundServiceType)}")
    println("WpLiveKeepAlive.stop -> " + live.call("stop"))
    println("  stop requested: ${shadowOf(app).nextStoppedService?.component?.className}")
    // destroy runs onDestroy, after which the notification is expected to be removed.
    controller.destroy()
    println("  after onDestroy: notification removed=${shadowOf(service).notificationShouldRemoved}")

    val auth = modules.getValue("WpSecureAuth")
    val publicKey = auth.callAsync("generate", "main-wallet").value as String
    println("WpSecureAuth.generate(\"main-wallet\") -> $publicKey")
    println("WpSecureAuth.has(\"main-wallet\") -> " + auth.call("has", "main-wallet"))
    val data = "transfer 12.5 GAR to 0xabc".toByteArray()
    val signing = auth.callAsync("sign", "main-wallet", Base64.encodeToString(data, Base64.NO_WRAP))
    // Idling runs the posted work that shows the prompt; the promise stays pending until the user
    // answers.
    shadowOf(Looper.getMainLooper()).idle()
    println("WpSecureAuth.sign -> prompt shown, settled before the user authenticates: ${signing.isSettled}")
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    // Runs the success callback, which settles the promise with the signature.
    shadowOf(Looper.getMainLooper()).idle()
    val signature = signing.value as String
    println("  signature: $signature")
    println("  verifies against the generated key: ${verifies(publicKey, data, signature)}")
    // Deletes the key from the provider, so has now returns false.
    auth.call("remove", "main-wallet")
    println("WpSecureAuth.remove, then has -> " + auth.call("has", "main-wallet"))
  }
}
