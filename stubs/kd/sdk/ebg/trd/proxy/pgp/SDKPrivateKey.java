/*
 * Stand-in for the host platform's PGP unlocked private key, a BouncyCastle PGPPrivateKey.
 */
package kd.sdk.ebg.trd.proxy.pgp;

import org.bouncycastle.openpgp.PGPPrivateKey;

public class SDKPrivateKey {

    private final PGPPrivateKey key;

    public SDKPrivateKey(PGPPrivateKey key) {
        this.key = key;
    }

    public PGPPrivateKey getKey() {
        return key;
    }
}
