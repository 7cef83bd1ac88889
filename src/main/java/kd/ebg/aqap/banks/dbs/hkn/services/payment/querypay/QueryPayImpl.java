/*
 * Queries the status of payments sent by the ACT, RTGS and TT classes. query packs a header plus
 * a txnEnquiry holding the first PaymentInfo's bankDetailSeqId as customerReference, encrypts it,
 * posts it to the "queryPayUri" bank parameter and hands the reply to DBS_DC_Parser.parsePay,
 * which records the bank's status on the request's payment infos.
 */
package kd.ebg.aqap.banks.dbs.hkn.services.payment.querypay;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.dbs.hkn.services.DBS_DC_Packer;
import kd.ebg.aqap.banks.dbs.hkn.services.DBS_DC_Parser;
import kd.ebg.aqap.banks.dbs.hkn.services.utils.DbsHelper;
import kd.ebg.aqap.banks.dbs.hkn.services.utils.PgpHelper;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;

public class QueryPayImpl implements IQueryPay {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayImpl.class);

    @Override
    public EBBankPayResponse query(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        String uri = RequestContextUtils.getBankParameterValue("queryPayUri");
        String response = DbsHelper.sendRequestAndReceive(uri, paymentInfos.get(0).getAccNo(), pack(request));
        return parse(request, response);
    }

    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo info = bankPayRequest.getPaymentInfos().get(0);
        JSONObject txnEnquiry = new JSONObject();
        txnEnquiry.put("customerReference", info.getBankDetailSeqId());
        JSONObject total = new JSONObject();
        total.put("header", DBS_DC_Packer.createHeader(info.getAccNo(), info.getAccCountry()));
        total.put("txnEnquiry", txnEnquiry);
        try {
            return PgpHelper.encry(total.toJSONString());
        } catch (Throwable e) {
            logger.error("签名加密时发生异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名加密时发生异常", "QueryPayImpl_0", "ebg-aqap-banks-dbs-hkn"), e);
        }
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        DBS_DC_Parser.parsePay(paymentInfos, response);
        return new EBBankPayResponse(paymentInfos);
    }
}
