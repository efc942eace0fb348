// Stand-in for the device's key store, which Robolectric lacks: it holds a random master key for SessionStore.
// Tests install it; the main code never does.
package com.norsania.vanshavali

import androidx.security.crypto.MasterKey
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import javax.crypto.KeyGenerator

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        /**
         * These throw NotImplementedError, whereas Android's store supports them.
         */
        override fun engineIsKeyEntry(alias: String) = TODO()
        override fun engineDeleteEntry(alias: String) = TODO()
        override fun engineAliases() = TODO()
        override fun engineSize() = TODO()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = TODO()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = TODO()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = TODO()
        override fun engineGetCertificateChain(alias: String) = TODO()
        override fun engineGetCertificate(alias: String) = TODO()
        override fun engineGetCertificateAlias(cert: Certificate) = TODO()
        override fun engineIsCertificateEntry(alias: String) = TODO()
        override fun engineGetCreationDate(alias: String) = TODO()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = TODO()
    }

    companion object {
        /**
         * Only the default master key alias exists, holding an AES key made in memory at class
         * load; Android's store holds whatever keys apps generate.
         */
        private val keys = mapOf(MasterKey.DEFAULT_MASTER_KEY_ALIAS to KeyGenerator.getInstance("AES").generateKey())

        fun install() {
            Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
