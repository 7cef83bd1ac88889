/*
 * Builds the parts shared by DBS requests: the JSON header that every business message carries,
 * the payer country code placed in that header, and the HTTPS POST connection to the bank gateway.
 * Both the header and the connection read per-account credentials from BankBusinessConfig. The
 * connection also reads ip, exchangePort and timeout from the current request context's bank
 * parameters. packAck separately builds an XML simulator message with head and body sections.
 */
package kd.ebg.aqap.banks.dbs.hkn.services;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.dbs.hkn.BankBusinessConfig;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.ISOCountryUtils;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.CountryISOCode;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DBS_DC_Packer {
    /**
     * Each call gets a fresh msgId from Sequence and the current local time, formatted to
     * milliseconds with no zone offset. orgId is the account's configured company id, and ctry
     * comes from getPayerCountry.
     */
    public static JSONObject createHeader(String accNo, String country) {
        JSONObject header = new JSONObject();
        header.put("msgId", Sequence.genSequence());
        header.put("orgId", BankBusinessConfig.getCompanyId(accNo));
        // SimpleDateFormat is not thread-safe, so a new instance is created on each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        header.put("timeStamp", format.format(new Date()));
        String accCtry = getPayerCountry(accNo, country);
        header.put("ctry", accCtry);
        return header;
    }

    public static String getPayerCountry(String accNo, String country) {
        // The country is tried first as a name and then as a code; if both lookups fail, a service
        // exception is thrown. This lookup runs before the override is read, so an unmatched
        // country fails even when dbs_dc_acc_ctry is set.
        CountryISOCode code = ISOCountryUtils.getInstance().getCountryInfoByName(country);
        if (null == code) {
            code = ISOCountryUtils.getInstance().getCountryInfo(country);
            if (code == null) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("国家码：%s格式不对，或未能从国家代码表中匹配。", "DBS_DC_Packer_0", "ebg-aqap-banks-dbs-hkn", new Object[0]), country));
            }
        }
        String countryChart2 = code.geteChart2();
        String accCtry = BankBusinessConfig.getAccCtry(accNo);
        // A non-empty configured value takes precedence. For example, a configured "HB" is
        // returned as is; otherwise the method returns the eChart2 value of the looked-up code.
        if (StringUtils.isNotEmpty(accCtry)) {
            return accCtry;
        }
        return countryChart2;
    }

    public static String packAck(PaymentInfo info) {
        Element simulator = new Element("simulator");
        Element head = new Element("head");
        JDomUtils.addChild(head, "reqDate", DateTimeUtils.formatDate(new Date()));
        JDomUtils.addChild(head, "reqTime", DateTimeUtils.formatTime(new Date()));
        // The token element is always written with an empty value.
        JDomUtils.addChild(head, "token", "");
        JDomUtils.addChild(head, "sequence", info.getBankDetailSeqId());
        JDomUtils.addChild(simulator, head);
        Element body = JDomUtils.addChild(simulator, "body");
        Element reqPara = JDomUtils.addChild(body, "reqPara");
        JDomUtils.addChild(reqPara, "itemSequence", info.getBankDetailSeqId());
        return JDomUtils.root2String(simulator, RequestContextUtils.getCharset());
    }

    /**
     * The returned connection is already connected, with both input and output enabled. The port
     * and timeout parameters must be numeric strings, or Integer.parseInt throws
     * NumberFormatException.
     */
    public static HttpsURLConnection createConnection(String uri, String accNo) throws KeyManagementException, IOException, NoSuchAlgorithmException {
        String ip = RequestContextUtils.getBankParameterValue("ip");
        String port = RequestContextUtils.getBankParameterValue("exchangePort");
        String timeOut = RequestContextUtils.getBankParameterValue("timeout");
        // TLSv1.2 is requested explicitly. The resulting socket factory is set only on this
        // connection, not as the JVM default.
        SSLContext sc = SSLContext.getInstance("TLSv1.2");
        // default trust managers: the server certificate is validated against the JVM trust store
        sc.init(null, null, new SecureRandom());
        URL url = new URL("https", ip, Integer.parseInt(port), uri);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLSocketFactory(sc.getSocketFactory());
        conn.setDoInput(true);
        conn.setConnectTimeout(2000);
        // The timeout parameter is in minutes: a value of 3 gives 3 * 60 * 1000 = 180000 ms. The
        // connect timeout stays fixed at 2000 ms.
        conn.setReadTimeout(Integer.parseInt(timeOut) * 60 * 1000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/plain");
        // These two identifying headers use the same per-account settings as the JSON header's
        // orgId, so both must be configured for accNo.
        conn.setRequestProperty("x-api-key", BankBusinessConfig.getApiKeyId(accNo));
        conn.setRequestProperty("X-DBS-ORG_ID", BankBusinessConfig.getCompanyId(accNo));
        conn.connect();
        return conn;
    }
}
