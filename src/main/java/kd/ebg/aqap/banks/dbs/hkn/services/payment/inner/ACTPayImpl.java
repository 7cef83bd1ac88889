/*
 * Sends a single same-bank (ACT) transfer to the bank. pay packs the first PaymentInfo into a
 * header plus a one-element txnInfo array, encrypts it with PgpHelper, posts it to the "payUri"
 * bank parameter and hands the reply to DBS_DC_Parser.parsePay, which works on the request's
 * payment infos before they are returned. A batch size of 1 matches pack reading only index 0.
 * match decides which payments are routed here, and QueryPayImpl is named as the status-query
 * class.
 */
package kd.ebg.aqap.banks.dbs.hkn.services.payment.inner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.dbs.hkn.services.DBS_DC_Packer;
import kd.ebg.aqap.banks.dbs.hkn.services.DBS_DC_Parser;
import kd.ebg.aqap.banks.dbs.hkn.services.payment.querypay.QueryPayImpl;
import kd.ebg.aqap.banks.dbs.hkn.services.utils.DbsHelper;
import kd.ebg.aqap.banks.dbs.hkn.services.utils.PgpHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;
import kd.ebg.aqap.common.utils.ISOCountryUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.CountryISOCode;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * 星展银行的同行支付实现
 */
public class ACTPayImpl extends AbstractPayImpl implements IPay {

    private EBGLogger logger = EBGLogger.getInstance()
            .getLogger(ACTPayImpl.class);

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        // 提交订单
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // pack runs outside the try, so an encryption failure propagates instead of being recorded
        // as an after-send error.
        String requestStr = pack(request);
        try {
            String uri = RequestContextUtils.getBankParameterValue("payUri");
            String response = DbsHelper.sendRequestAndReceive(uri, paymentInfos.get(0).getAccNo(), requestStr);
            return parse(request, response);
        } catch (EBServiceException e) {
            // A service exception from sending or parsing is stored on the context with
            // setThrowableAfterSend, and the payment infos are returned as they stand rather than
            // the call failing.
            EBContext.getContext().setThrowableAfterSend(e);
            return new EBBankPayResponse(paymentInfos);
        }
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo info = paymentInfos.get(0);
        JSONObject total = new JSONObject();
        JSONObject header = DBS_DC_Packer.createHeader(info.getAccNo(), info.getAccCountry());
        // The header total, txnAmount and debitAccountAmount are all formatted with
        // BigDecimalHelper.plain2 from the same amount, so they agree for this single transaction.
        header.put("noOfTxs", "1");
        header.put("totalTxnAmount", BigDecimalHelper.plain2(info.getAmount()));

        JSONObject txnInfoDetails = new JSONObject();
        JSONArray list = new JSONArray();
        JSONObject txnInfo = new JSONObject();
        txnInfo.put("customerReference", info.getBankDetailSeqId());
        txnInfo.put("txnType", "ACT");
        // txnDate is always the current local date, not a date taken from the payment info.
        txnInfo.put("txnDate", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        txnInfo.put("txnCcy", info.getCurrency());
        txnInfo.put("txnAmount", BigDecimalHelper.plain2(info.getAmount()));

        // 发起方扣除金额的币别
        txnInfo.put("debitAccountCcy", info.getCurrency());

        // 发起方扣除金额
        txnInfo.put("debitAccountAmount", BigDecimalHelper.plain2(info.getAmount()));

        JSONObject senderParty = new JSONObject();
        senderParty.put("name", info.getAccName());
        senderParty.put("accountNo", info.getAccNo());
        //付款方国家
        String accCtry = DBS_DC_Packer.getPayerCountry(info.getAccNo(), info.getAccCountry());
        senderParty.put("bankCtryCode", accCtry);
        txnInfo.put("senderParty", senderParty);

        JSONObject receivingParty = new JSONObject();
        String incomeAccName = info.getIncomeAccName();
        // Payee names longer than 140 characters are cut to their first 140; a null or empty name
        // is sent unchanged.
        if (StringUtils.isNotEmpty(incomeAccName) && incomeAccName.length() > 140) {
            incomeAccName = incomeAccName.substring(0, 140);
        }
        receivingParty.put("name", incomeAccName);
        receivingParty.put("accountNo", info.getIncomeAccNo());
        txnInfo.put("receivingParty", receivingParty);

        JSONObject rmtInf = new JSONObject();
        JSONArray paymentDetails = new JSONArray();
        String exp = info.getExplanation();
        if (!StringUtils.isEmpty(exp)) {
            // 不为空做分解。最多分两条，一条最多35位
            JSONObject paymentDetail = new JSONObject();
            // An 80-character explanation gives a first line of characters 0–34 and a second of
            // 35–69, and characters 70–79 are dropped; inserting the first line at index 0 keeps
            // it ahead of the second. An empty explanation still sends an empty paymentDetails
            // array.
            if (exp.length() > 35) {
                paymentDetail.put("paymentDetail", exp.substring(0, 35));
                exp = exp.substring(35, Math.min(exp.length(), 70));
                JSONObject paymentDetail2 = new JSONObject();
                paymentDetail2.put("paymentDetail", exp);
                paymentDetails.add(paymentDetail2);
            } else {
                paymentDetail.put("paymentDetail", exp);
            }
            paymentDetails.add(0, paymentDetail);
        }
        rmtInf.put("paymentDetails", paymentDetails);
        txnInfo.put("rmtInf", rmtInf);
        list.add(txnInfo);
        txnInfoDetails.put("txnInfo", list);
        total.put("txnInfoDetails", txnInfoDetails);
        total.put("header", header);
        try {
            return PgpHelper.encry(total.toJSONString());
        } catch (Throwable e) {
            logger.error("签名加密时发生异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名加密时发生异常", "ACTPayImpl_0", "ebg-aqap-banks-dbs-hkn"), e);
        }
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The response is interpreted by DBS_DC_Parser.parsePay against the request's payment
        // infos.
        DBS_DC_Parser.parsePay(paymentInfos, response);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("星展银行同行付款接口", "ACTPayImpl_1", "ebg-aqap-banks-dbs-hkn");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        //如果付款用途标明是ACT，那么是同行
        if ("ACT".equalsIgnoreCase(paymentInfo.getUseCN())) {
            return true;
        }
        CountryISOCode incomeIsoCode = ISOCountryUtils.getInstance().getCountryInfoByName(paymentInfo.getIncomeCountry());
        if (incomeIsoCode == null) {
            incomeIsoCode = ISOCountryUtils.getInstance().getCountryInfo(paymentInfo.getIncomeCountry());
        }
        return paymentInfo.is2SameBank() && incomeIsoCode != null && incomeIsoCode.geteChart2().equalsIgnoreCase("HK");
    }
}
