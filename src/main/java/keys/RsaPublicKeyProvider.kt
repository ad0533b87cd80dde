/*
 * Builds an RSA public key from a Base64 string holding an X.509 key spec, and parses it again on
 * each read.
 */
package keys

import android.util.Base64
import error.PublicKeyException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

internal class RsaPublicKeyProvider(private val source: String) : PublicKeyProvider {
    override val publicKey: PublicKey
        get() = try {
            val data = Base64.decode(source, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(data)
            KeyFactory.getInstance("RSA").generatePublic(keySpec)
        } catch (e: Exception) {
            // Any failure, from bad Base64 to a spec that is not a valid RSA key, becomes
            // PublicKeyException.
            throw PublicKeyException(cause = e)
        }
}
