/*
 * Builds the TLS context the MQTT client connects with, from PEM files. Every CA certificate in
 * one file is trusted. The client certificate chain in a second file is paired with the private
 * key read from a third. Both stores are empty in-memory key stores of the platform default type.
 * The given password protects only the key entry inside them.
 */
package z9.drivers.softwarehouse.istar_open.mqtt

import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter

object SslUtil {

    // Trusts the PEM CA certificate(s) and presents the PEM client certificate (chain) with its PEM
    // private key, PKCS#8 ("PRIVATE KEY") or traditional ("RSA/EC PRIVATE KEY"), unencrypted.
    fun getSSLContext(caCrtFile: String, crtFile: String, keyFile: String, password: String): SSLContext {
        // Used both to store the key entry and to unlock it in the key manager. It is never used
        // to decrypt the PEM key.
        val pw = password.toCharArray()
        val trustStore = emptyKeyStore().apply {
            // One alias for each certificate in file order: ca0, ca1, and so on.
            certificates(caCrtFile).forEachIndexed { i, c -> setCertificateEntry("ca$i", c) }
        }
        val keyStore = emptyKeyStore().apply {
            // The chain keeps the order the certificates have in the file.
            setKeyEntry("client", privateKey(keyFile), pw, certificates(crtFile).toTypedArray())
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trustStore) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, pw) }
        // A null SecureRandom makes the context use the default source.
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }

    /**
     * load(null, null) initialises the store empty, as KeyStore requires before entries are added.
     */
    private fun emptyKeyStore() = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }

    /**
     * Reads every certificate in the file; a file with none fails with IllegalArgumentException
     * from require.
     */
    private fun certificates(file: String): Collection<Certificate> =
        File(file).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificates(it) }
            .also { require(it.isNotEmpty()) { "no certificate in $file" } }

    // Skips what precedes the key, e.g. the "EC PARAMETERS" block openssl writes before an EC key.
    private fun privateKey(file: String): PrivateKey = PEMParser(File(file).reader()).use { parser ->
        val converter = JcaPEMKeyConverter()
        // readObject returns null at end of file, which ends the sequence. Encrypted keys match
        // neither branch, so they are passed over.
        generateSequence { parser.readObject() }.firstNotNullOfOrNull {
            when (it) {
                is PEMKeyPair -> converter.getKeyPair(it).private
                is PrivateKeyInfo -> converter.getPrivateKey(it)
                else -> null
            }
        } ?: throw IllegalArgumentException("no unencrypted private key in $file")
    }
}
