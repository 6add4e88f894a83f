/*
 * Keeps one RSA key and self-signed certificate in a PKCS12 file and uses them to pair with a
 * device and open ADB connections to it. The constructor either loads the stored file or generates
 * a new key and certificate and writes them atomically. Both pair and connect read the key and
 * certificate back from the in-memory store, and first pass host and port through
 * AccessRules.endpoint. connect returns a DeviceOperations wrapping the transport, and closes the
 * connection itself only when setup fails.
 */
package com.quadanix.server.access

import android.content.Context
import android.util.AtomicFile
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.AdbConnection
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.TimeUnit
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class WirelessIdentity(context: Context) {
    /**
     * The file lives in noBackupFilesDir, so it is left out of backups. AtomicFile writes to a
     * side file and replaces the real one only on finishWrite.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "wireless-identity.p12"))
    private val store = KeyStore.getInstance("PKCS12")

    init {
        // A new key is generated only when the base file is absent. Otherwise the stored entry is
        // loaded unchanged.
        if (file.baseFile.exists()) file.openRead().use { store.load(it, CharArray(0)) }
        else {
            store.load(null, null)
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val name = X500Name("")
            // Validity starts 60,000 ms before now and runs 10 × 365 days ahead, ignoring leap
            // days. The back-dating keeps the certificate valid for a peer whose clock is slightly
            // behind.
            val certificate = JcaX509CertificateConverter().getCertificate(
                JcaX509v3CertificateBuilder(name, BigInteger(128, SecureRandom()), Date(System.currentTimeMillis() - 60_000), Date(System.currentTimeMillis() + 10L * 365 * 24 * 60 * 60 * 1000), name, pair.public)
                    .build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private))
            )
            store.setKeyEntry(ALIAS, pair.private, CharArray(0), arrayOf<X509Certificate>(certificate))
            val output = file.startWrite()
            try {
                store.store(output, CharArray(0))
                file.finishWrite(output)
            } catch (error: Exception) {
                // failWrite discards the partial side file before the error is rethrown. The
                // constructor then fails, and any earlier file stays untouched.
                file.failWrite(output)
                throw error
            }
        }
    }

    fun getKey() = store.getKey(ALIAS, CharArray(0)) as PrivateKey
    fun getCertificate(): Certificate = store.getCertificate(ALIAS)

    fun pair(host: String, port: Int, code: String) {
        val endpoint = AccessRules.endpoint(host, port)
        // The code must be exactly six ASCII digits. It is checked before any network work starts.
        if (!code.matches(Regex("[0-9]{6}"))) throw AccessFailure("INVALID_PAIRING_CODE")
        val key = getKey()
        val certificate = getCertificate()
        val manager = object : AbsAdbConnectionManager() {
            override fun getPrivateKey() = key
            override fun getCertificate() = certificate
            override fun getDeviceName() = ""
        }
        try {
            if (!manager.pair(endpoint, port, code)) throw AccessFailure("PAIRING_FAILED")
        } finally {
            // The manager is disconnected whether pair returns true, returns false or throws.
            manager.disconnect()
        }
    }

    fun connect(target: Target): DeviceOperations {
        val endpoint = AccessRules.endpoint(target.host, target.port)
        val connection = AdbConnection.Builder(endpoint, target.port).setApi(30).setDeviceName("")
            .setPrivateKey(getKey()).setCertificate(getCertificate()).build()
        try {
            // The key is kept alive on close because the same key object from the store is reused
            // for every later connection.
            connection.setDestroyKeyOnClose(false)
            connection.setRequireTls(true)
            // The connect call waits up to 20 seconds. A connection that opens but is not TLS is
            // rejected with the same failure code.
            if (!connection.connect(20, TimeUnit.SECONDS, true) || !connection.isTlsConnection)
                throw AccessFailure("TLS_CONNECTION_REQUIRED")
            return DeviceOperations(AdbTransport(connection))
        } catch (error: Exception) {
            // Errors from close are swallowed so the original failure is what propagates.
            runCatching { connection.close() }
            throw error
        }
    }

    private companion object { const val ALIAS = "" }
}
