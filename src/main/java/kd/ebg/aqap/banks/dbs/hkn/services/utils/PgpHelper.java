/*
 * Wraps a shared PGP engine from the oversea proxy to encrypt and sign outgoing request text and
 * to decrypt incoming bank replies. Both directions load key text through GetKeyStoreHelper, take
 * the private key password from the bank parameter customPgpPriKeyPd, and convert text with the
 * request-context charset. Before decrypting, a reply gets a blank line inserted right after the
 * first version string found in it.
 */
package kd.ebg.aqap.banks.dbs.hkn.services.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.dbs.hkn.BankBusinessConfig;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.sdk.ebg.trd.proxy.pgp.SDKPrivateKey;
import kd.sdk.ebg.trd.proxy.pgp.SDKPublicKey;
import kd.sdk.ebg.trd.proxy.pgp.SDKSecretKey;

import org.apache.commons.io.IOUtils;

public class PgpHelper {
    /**
     * These are the built-in version strings searched for in replies. All three are ten characters
     * long, which is why decry can use v71's length as the offset whichever one matched.
     */
    public static final String v60 = "BCPG v1.60";
    public static final String v66 = "BCPG v1.66";
    public static final String v71 = "BCPG v1.71";
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(PgpHelper.class);
    /**
     * The engine is fetched lazily and cached. getInstance is synchronized, so concurrent first
     * calls assign it only once.
     */
    private static kd.ebg.aqap.proxy.oversea.utils.PgpHelper instance;

    private PgpHelper() {

    }

    public synchronized static kd.ebg.aqap.proxy.oversea.utils.PgpHelper getInstance() {
        if (instance == null) {
            instance = kd.ebg.aqap.proxy.oversea.utils.PgpHelper.getInstance();
        }
        return instance;
    }

    /**
     * 请求加密
     */
    public static String encry(String fileContent) throws Exception {
        logger.info("请求原文：" + fileContent);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new ByteArrayInputStream(fileContent.getBytes(RequestContextUtils.getCharset())); //明文
        kd.ebg.aqap.proxy.oversea.utils.PgpHelper pgp = PgpHelper.getInstance();
        // Signing uses the private key unlocked with the configured password, and encryption
        // targets the key from GetKeyStoreHelper.getPgpPublicKey.
        SDKSecretKey secretKey = pgp.readSecretKey(
                IOUtils.toInputStream(GetKeyStoreHelper.getPgpPrivateKey()));
        SDKPrivateKey prKey = pgp.findSecretKey(secretKey,
                RequestContextUtils.getBankParameterValue("customPgpPriKeyPd").toCharArray());
        SDKPublicKey puKey = pgp.readPublicKey(
                IOUtils.toInputStream(GetKeyStoreHelper.getPgpPublicKey()));
        pgp.encryptAndSign(out, in, puKey, prKey);
        String encode = out.toString(RequestContextUtils.getCharset());
        logger.info("发送银行:" + encode);
        return encode;


    }

    /**
     * 返回报文解密
     */
    public static String decry(String fileContent) throws Exception {
        logger.info("返回报文：" + fileContent);
        StringBuilder builder = new StringBuilder(fileContent);
        int index1 = builder.indexOf(v60);
        int index2 = builder.indexOf(v66);
        int index3 = builder.indexOf(v71);
        // Priority is v60, then v66, then v71, each at its first occurrence. For example, a reply
        // containing only "BCPG v1.66" at position 40 gives index 40 and an insertion point of 50.
        int index = (index1 == -1) ? index2 : index1;
        int offset = v71.length();
        index = (index == -1) ? index3 : index;
        String dbsPgpVersion = BankBusinessConfig.getDbsPgpVersion();
        // A configured version string, when it occurs in the reply, overrides the built-in match,
        // and its own length becomes the offset.
        if (StringUtils.isNotEmpty(dbsPgpVersion)) {
            index1 = builder.indexOf(dbsPgpVersion);
            if (index1 != -1) {
                index = index1;
                offset = dbsPgpVersion.length();
            }
        }
        // If neither a built-in nor a configured version string is found, there is no insertion
        // point, so the method throws before attempting decryption.
        if (index == -1) {
            throw new Exception(ResManager.loadKDString("返回PGP报文版本号错误。", "PgpHelper_0", "ebg-aqap-banks-dbs-hkn"));
        }
        // 在版本号之后插入空行
        builder.insert(index + offset, "\n\n");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new ByteArrayInputStream(builder.toString().getBytes(RequestContextUtils.getCharset()));
        InputStream keyIn = IOUtils.toInputStream(GetKeyStoreHelper.getPgpPrivateKey());
        char[] password = RequestContextUtils.getBankParameterValue("customPgpPriKeyPd").toCharArray();
        kd.ebg.aqap.proxy.oversea.utils.PgpHelper pgp = PgpHelper.getInstance();
        // Uses the same private key text and password as signing in encry. The plaintext is
        // decoded with the request-context charset.
        pgp.decryptStream(in, out, keyIn, password);
        String origin = out.toString(RequestContextUtils.getCharset());
        logger.info("解密验签后的原文:" + origin);
        return origin;

    }


}
