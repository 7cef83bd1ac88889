/*
 * Stand-in for the host platform's PGP public key, a BouncyCastle PGPPublicKey.
 */
package kd.sdk.ebg.trd.proxy.pgp;

import org.bouncycastle.openpgp.PGPPublicKey;

public class SDKPublicKey {

    private final PGPPublicKey key;

    public SDKPublicKey(PGPPublicKey key) {
        this.key = key;
    }

    public PGPPublicKey getKey() {
        return key;
    }
}
