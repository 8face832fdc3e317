/*
 * Stand-in for the device's keystore (its hardware keystore and StrongBox), which Robolectric does
 * not have: a JCA provider named AndroidKeyStore that keeps P-256 key pairs made in software in
 * memory. Like a device without StrongBox, it refuses a spec that asks for StrongBox. Android
 * registers the real provider at start; a host registers this one with Security.addProvider.
 */
package device.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore") {
  private val pairs = ConcurrentHashMap<String, KeyPair>()

  init {
    putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?): Any = Store(pairs)
    })
    putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?): Any = Generator(pairs)
    })
  }

  private class Store(private val entries: MutableMap<String, KeyPair>) : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
    override fun engineAliases() = Collections.enumeration(entries.keys)
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    /**
     * Gives null here; Android's keystore returns the self-signed certificate of a generated pair.
     */
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    /**
     * Throws here; Android's keystore accepts imported keys.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
      throw UnsupportedOperationException("keys are made by KeyPairGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
      throw UnsupportedOperationException("keys are made by KeyPairGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("no certificates")
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
      throw UnsupportedOperationException("keys stay in memory")
  }

  private class Generator(private val entries: MutableMap<String, KeyPair>) : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      val spec = params as KeyGenParameterSpec
      if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
      this.spec = spec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) =
      throw UnsupportedOperationException("a KeyGenParameterSpec is needed")

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "not initialized" }
      // Made in software from the spec's curve alone, so its purposes and user-authentication
      // settings are not enforced as Android's keystore does, and signing needs no unlock.
      val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }
        .generateKeyPair()
      entries[spec.keystoreAlias] = pair
      return pair
    }
  }
}
