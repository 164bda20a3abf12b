// Stand-in for the Android Keystore under Robolectric (which has no AndroidKeyStore provider): a JCA
// provider of that name with a KeyStore and an AES KeyGenerator that accepts KeyGenParameterSpec, so
// TokenStore's MasterKey and EncryptedSharedPreferences work as written. Keys live in this process.
package ru.zalrania.app.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        val keys: MutableMap<String, Key> = Collections.synchronizedMap(LinkedHashMap())
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the current time for any held alias, while the Android Keystore reports when the
         * entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom) { this.random = random }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom) {
            spec = params as KeyGenParameterSpec
            this.random = random
        }
        override fun engineInit(keysize: Int, random: SecureRandom) = throw UnsupportedOperationException()
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("KeyGenParameterSpec required")
            // Only the spec's alias and key size are used: purposes, block modes and other limits
            // in the spec are ignored, and the key bytes stay readable through getEncoded. The
            // Android Keystore enforces those limits and never exposes AES key material.
            val key = SecretKeySpec(ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also(random::nextBytes), "AES")
            keys[s.keystoreAlias] = key
            return key
        }
    }
}
