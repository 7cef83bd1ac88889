/*
 * Sends one request body over an HTTPS connection built by DBS_DC_Packer for a given URI and
 * account, and returns the whole response body as a string. A 200 response is read from the input
 * stream. Any other status is read from the error stream, logged, parsed as JSON and turned into a
 * service exception carrying the bank's error code and description. Every failure reaches the
 * caller as EBServiceException, and the connection is always disconnected once a call ends.
 */
package kd.ebg.aqap.banks.dbs.hkn.services.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.net.ssl.HttpsURLConnection;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.dbs.hkn.services.DBS_DC_Packer;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;

public class DbsHelper {

    public static EBGLogger logger = EBGLogger.getInstance().getLogger(DbsHelper.class);


    /**
     * Response lines are joined without separators, because readLine drops them. requestStr is
     * written with the writer's default charset, while the response is decoded with the
     * request-context charset.
     */
    public static String sendRequestAndReceive(String uri, String accNo, String requestStr) {
        String rspStr = "";
        HttpsURLConnection conn = null;

        try {
            // Created inside the try so that a failure during connection setup is also wrapped
            // below, and conn stays null for the finally block.
            conn = DBS_DC_Packer.createConnection(uri, accNo);
            try (
                    OutputStream out = conn.getOutputStream();
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
            ) {
                outputStreamWriter.write(requestStr);
                // The flush pushes the whole body out before getResponseCode waits on the reply.
                outputStreamWriter.flush();
                // One builder serves both branches, but only the 200 branch returns normally,
                // because the non-200 branch always throws.
                StringBuilder builder = new StringBuilder();

                int responseCode = conn.getResponseCode();
                // non-200 responses carry an error object in the body
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    try (InputStream inputStream = conn.getErrorStream();
                         InputStreamReader inputStreamReader = new InputStreamReader(inputStream, RequestContextUtils.getCharset());
                         BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                        String line = null;
                        while ((line = bufferedReader.readLine()) != null) {
                            builder.append(line);
                        }
                        rspStr = builder.toString();
                    }
                    logger.error("\u661f\u5c55\u94f6\u884chttps\u8fd4\u56de\u975e200\u54cd\u5e94\u7801,\u54cd\u5e94\u62a5\u6587:" + rspStr);
                    // Expects a body shaped like {"error":{"code":...,"description":...}}, whose
                    // two fields fill %1$s and %2$s of the localized message.
                    JSONObject jsonObject = JSONObject.parseObject(rspStr);
                    JSONObject error = jsonObject.getJSONObject("error");
                    String code = error.getString("code");
                    String description = error.getString("description");
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("\u661f\u5c55\u94f6\u884c\u8bf7\u6c42\u51fa\u73b0\u5f02\u5e38,\u94f6\u884c\u8fd4\u56de\u9519\u8bef\u7801:%1$s \u9519\u8bef\u4fe1\u606f:%2$s", "DbsHelper_0", "ebg-aqap-banks-dbs-hkn"), code, description));
                }
                try (
                        InputStream inputStream = conn.getInputStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, RequestContextUtils.getCharset());
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                ) {
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        builder.append(line);
                    }
                    rspStr = builder.toString();
                }

            }
        } catch (EBServiceException ebServiceException) {
            throw ebServiceException;
        } catch (Throwable e) {
            logger.error("\u661f\u5c55\u94f6\u884c\u8bf7\u6c42\u51fa\u73b0\u5f02\u5e38", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("\u661f\u5c55\u94f6\u884c\u8bf7\u6c42\u51fa\u73b0\u5f02\u5e38", "DbsHelper_1", "ebg-aqap-banks-dbs-hkn"), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return rspStr;

    }
}
