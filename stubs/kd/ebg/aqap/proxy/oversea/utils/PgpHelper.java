/*
 * Stand-in for the host platform's PGP engine, on BouncyCastle: signs and encrypts to armored
 * text, and decrypts (armored or binary) with a secret key ring, returning the literal data.
 */
package kd.ebg.aqap.proxy.oversea.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;

import kd.sdk.ebg.trd.proxy.pgp.SDKPrivateKey;
import kd.sdk.ebg.trd.proxy.pgp.SDKPublicKey;
import kd.sdk.ebg.trd.proxy.pgp.SDKSecretKey;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

public class PgpHelper {

    private static final PgpHelper instance = new PgpHelper();

    public static PgpHelper getInstance() {
        return instance;
    }

    /** The first signing key of the armored or binary secret key ring text. */
    public SDKSecretKey readSecretKey(InputStream in) throws IOException, PGPException {
        for (PGPSecretKeyRing ring : secretKeys(in)) {
            for (PGPSecretKey key : ring) {
                if (key.isSigningKey()) {
                    return new SDKSecretKey(key);
                }
            }
        }
        throw new PGPException("no signing key in the key ring");
    }

    public SDKPrivateKey findSecretKey(SDKSecretKey secretKey, char[] password) throws PGPException {
        return new SDKPrivateKey(secretKey.getKey().extractPrivateKey(
                new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(password)));
    }

    /** The first encryption key of the armored or binary public key ring text. */
    public SDKPublicKey readPublicKey(InputStream in) throws IOException, PGPException {
        for (PGPPublicKeyRing ring : new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator())) {
            for (PGPPublicKey key : ring) {
                if (key.isEncryptionKey()) {
                    return new SDKPublicKey(key);
                }
            }
        }
        throw new PGPException("no encryption key in the key ring");
    }

    public void encryptAndSign(OutputStream out, InputStream in, SDKPublicKey publicKey, SDKPrivateKey privateKey)
            throws IOException, PGPException {
        byte[] data = IOUtils.toByteArray(in);
        ArmoredOutputStream armored = new ArmoredOutputStream(out);
        PGPEncryptedDataGenerator encryptor = new PGPEncryptedDataGenerator(
                new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true)
                        .setSecureRandom(new SecureRandom()));
        encryptor.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(publicKey.getKey()));
        OutputStream encrypted = encryptor.open(armored, new byte[4096]);
        PGPCompressedDataGenerator compressor = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
        OutputStream compressed = compressor.open(encrypted);
        PGPSignatureGenerator signer = new PGPSignatureGenerator(new BcPGPContentSignerBuilder(
                privateKey.getKey().getPublicKeyPacket().getAlgorithm(), HashAlgorithmTags.SHA256));
        signer.init(PGPSignature.BINARY_DOCUMENT, privateKey.getKey());
        signer.generateOnePassVersion(false).encode(compressed);
        PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
        OutputStream literalOut = literal.open(compressed, PGPLiteralData.BINARY, "", data.length, new Date());
        literalOut.write(data);
        signer.update(data);
        literal.close();
        signer.generate().encode(compressed);
        compressor.close();
        encryptor.close();
        armored.close();
    }

    public void decryptStream(InputStream in, OutputStream out, InputStream keyIn, char[] password)
            throws IOException, PGPException {
        BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
        Object object = factory.nextObject();
        PGPEncryptedDataList list = (PGPEncryptedDataList) (object instanceof PGPEncryptedDataList ? object : factory.nextObject());
        PGPSecretKeyRingCollection keys = secretKeys(keyIn);
        for (Object item : list) {
            PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) item;
            PGPSecretKey key = keys.getSecretKey(data.getKeyID());
            if (key == null) {
                continue;
            }
            SDKPrivateKey privateKey = findSecretKey(new SDKSecretKey(key), password);
            factory = new BcPGPObjectFactory(data.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey.getKey())));
            for (object = factory.nextObject(); object != null; object = factory.nextObject()) {
                if (object instanceof PGPCompressedData) {
                    factory = new BcPGPObjectFactory(((PGPCompressedData) object).getDataStream());
                } else if (object instanceof PGPLiteralData) {
                    IOUtils.copy(((PGPLiteralData) object).getInputStream(), out);
                }
            }
            if (data.isIntegrityProtected() && !data.verify()) {
                throw new PGPException("message failed the integrity check");
            }
            return;
        }
        throw new PGPException("no secret key for this message");
    }

    private PGPSecretKeyRingCollection secretKeys(InputStream in) throws IOException, PGPException {
        return new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());
    }
}
