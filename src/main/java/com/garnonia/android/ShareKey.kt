/*
 * Creates an EC key pair under one alias in AndroidKeyStore on first use and exposes that identity
 * in two ways. cert gives the keystore's self-signed certificate as Base64 DER. ssl gives an
 * SSLContext whose key manager presents that certificate as a TLS server. Each accessor goes
 * through store(), which creates the key when it is absent, so no setup call has to come first.
 */
package com.garnonia.android

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import javax.security.auth.x500.X500Principal

/** Device identity: an EC P-256 signing key created in AndroidKeyStore,
 *  with a self-signed certificate served over TLS. */
object ShareKey {
    private const val ALIAS = "garnonia-share"

    /**
     * load(null) must run before the keystore can be queried. generateKeyPair stores the new pair
     * under ALIAS as a side effect, so its return value is not kept.
     */
    private fun store(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
            if (!containsAlias(ALIAS)) {
                KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
                    .apply { initialize(spec()) }
                    .generateKeyPair()
            }
        }

    /**
     * NotBefore is set 86,400,000 ms (one day) in the past, so the certificate is already valid
     * for a peer whose clock is up to a day behind.
     */
    private fun spec(): KeyGenParameterSpec =
        KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests("NONE", "SHA-256", "SHA-384", "SHA-512")
            .setCertificateSubject(X500Principal("CN=GarnoNia phone"))
            .setCertificateNotBefore(Date(System.currentTimeMillis() - 86_400_000))
            // Valid until the year 2100.
            .setCertificateNotAfter(Date(4_102_444_800_000L))
            .build()

    /**
     * The chain holds only the self-signed certificate, with no intermediates.
     */
    private fun chain(): Array<X509Certificate> =
        arrayOf(store().getCertificate(ALIAS) as X509Certificate)

    /** Base64 X.509 certificate of this device. */
    fun cert(): String = Base64.encodeToString(chain()[0].encoded, Base64.NO_WRAP)

    /** SSLContext serving our certificate with the non-exportable key. */
    fun ssl(): SSLContext {
        // AndroidKeyStore entries have no password, hence null.
        val privateKey = store().getKey(ALIAS, null) as PrivateKey
        val certs = chain()
        // Server-only key manager: both client alias methods return null, so this context never
        // presents a client certificate.
        val km = object : X509ExtendedKeyManager() {
            override fun getServerAliases(keyType: String?, issuers: Array<Principal>?) = arrayOf(ALIAS)
            // The alias is offered for EC key types, or when no type is given. Any other type gets
            // null, so no certificate is chosen for it.
            override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?): String? =
                if (keyType == null || keyType.startsWith("EC")) ALIAS else null
            override fun chooseEngineServerAlias(keyType: String?, issuers: Array<Principal>?, engine: SSLEngine?): String? =
                if (keyType == null || keyType.startsWith("EC")) ALIAS else null
            override fun getCertificateChain(alias: String?) = certs
            override fun getPrivateKey(alias: String?): PrivateKey = privateKey
            override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null
            override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
        }
        // Null trust managers and SecureRandom make init fall back to the provider defaults.
        return SSLContext.getInstance("TLS").apply { init(arrayOf<KeyManager>(km), null, null) }
    }
}
