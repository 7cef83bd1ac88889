/*
 * Reads the parts shared by DBS replies. checkError turns an error object in a decrypted reply
 * into a service exception carrying the bank's code and description. parsePay decrypts a payment
 * or status reply, and records each txnResponses element on the PaymentInfo whose bankDetailSeqId
 * equals its customerReference: ACSP and ACCC succeeded, RJCT failed, any other is in process.
 */
package kd.ebg.aqap.banks.dbs.hkn.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.dbs.hkn.services.utils.PgpHelper;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.PaymentState;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;

public class DBS_DC_Parser {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DBS_DC_Parser.class);

    public static void checkError(JSONObject total) {
        JSONObject error = total.getJSONObject("error");
        if (error != null) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回错误,错误码:%1$s 错误信息:%2$s", "DBS_DC_Parser_0", "ebg-aqap-banks-dbs-hkn"), error.getString("code"), error.getString("description")));
        }
    }

    public static void parsePay(List<PaymentInfo> paymentInfos, String response) {
        String origin;
        try {
            origin = PgpHelper.decry(response);
        } catch (Throwable e) {
            logger.error("解密验签时发生异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解密验签时发生异常", "DBS_DC_Parser_1", "ebg-aqap-banks-dbs-hkn"), e);
        }
        JSONObject total = JSONObject.parseObject(origin);
        checkError(total);
        JSONArray txnResponses = total.getJSONArray("txnResponses");
        for (int i = 0; i < txnResponses.size(); i++) {
            JSONObject txnResponse = txnResponses.getJSONObject(i);
            String txnStatus = txnResponse.getString("txnStatus");
            for (PaymentInfo info : paymentInfos) {
                if (info.getBankDetailSeqId().equals(txnResponse.getString("customerReference"))) {
                    if ("ACSP".equals(txnStatus) || "ACCC".equals(txnStatus)) {
                        info.setState(PaymentState.SUCCESS);
                    } else if ("RJCT".equals(txnStatus)) {
                        info.setState(PaymentState.FAIL);
                    } else {
                        info.setState(PaymentState.PROCESSING);
                    }
                    info.setBankStatus(txnStatus);
                    info.setBankMsg(txnResponse.getString("txnStatusDescription"));
                }
            }
        }
    }
}
