/*
 * Declares a single read-only property that supplies a public key.
 */
package keys

import java.security.PublicKey

interface PublicKeyProvider {
    val publicKey: PublicKey
}
