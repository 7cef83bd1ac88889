/*
 * Loads the PGP key texts: the customer's secret key and the bank's public key, each from the
 * file named by a bank parameter, read in the request-context charset.
 */
package kd.ebg.aqap.banks.dbs.hkn.services.utils;

import java.io.File;
import java.io.IOException;

import kd.ebg.egf.common.context.RequestContextUtils;

import org.apache.commons.io.FileUtils;

public class GetKeyStoreHelper {

    public static String getPgpPrivateKey() throws IOException {
        return read("customPgpPriKey");
    }

    public static String getPgpPublicKey() throws IOException {
        return read("bankPgpPubKey");
    }

    private static String read(String parameter) throws IOException {
        return FileUtils.readFileToString(new File(RequestContextUtils.getBankParameterValue(parameter)), RequestContextUtils.getCharset());
    }
}
