/*
 * Sends one RTGS payment to DBS. pay calls pack to build the request, posts the PGP-encrypted JSON
 * to the bank parameter payUri for the payer account, and passes the reply to parse, which writes
 * results into the same PaymentInfo objects through DBS_DC_Parser. pack builds a header and a
 * single txnInfo entry with sender, receiver and remittance blocks, cutting text to fixed widths
 * as it goes. QueryPayImpl is the query class for these payments, and match routes only CHATS
 * payments here.
 */
package kd.ebg.aqap.banks.dbs.hkn.services.payment.outer;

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
import kd.ebg.aqap.common.framework.biz.BizName;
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

public class RTGSPayment extends AbstractPayImpl implements IPay {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(RTGSPayment.class);

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public EBBankPayResponse pay(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // pack runs outside the try. A missing receiver country or an encryption failure therefore
        // throws before anything is sent, and is not recorded as an after-send failure.
        String requestStr = pack(bankPayRequest);

        try {
            String payUri = RequestContextUtils.getBankParameterValue("payUri");
            String response = DbsHelper.sendRequestAndReceive(payUri, paymentInfos.get(0).getAccNo(), requestStr);
            return parse(bankPayRequest, response);
        } catch (EBServiceException e) {
            EBContext.getContext().setThrowableAfterSend(e);
            return new EBBankPayResponse(paymentInfos);
        }
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {

        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo info = paymentInfos.get(0);

        JSONObject total = new JSONObject();
        // header
        JSONObject header = DBS_DC_Packer.createHeader(info.getAccNo(), info.getAccCountry());
        // The header describes the one transaction, so totalTxnAmount equals that payment's
        // amount.
        header.put("noOfTxs", "1");// 取单笔支付
        header.put("totalTxnAmount", BigDecimalHelper.plain2(info.getAmount()));
        // txn
        JSONObject txnInfoDetails = new JSONObject();
        JSONArray list = new JSONArray();

        JSONObject txnInfo = new JSONObject();
        txnInfo.put("customerReference", info.getBankDetailSeqId());
        txnInfo.put("txnType", "RTGS"); // 系统默认:“RTGS”
        // Uses the current date in the system default time zone, in yyyy-MM-dd form.
        txnInfo.put("txnDate", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        txnInfo.put("txnCcy", info.getCurrency());
        txnInfo.put("txnAmount", BigDecimalHelper.plain2(info.getAmount()));
        // The debit side repeats the transaction currency and amount, so no conversion is
        // expressed.
        txnInfo.put("debitAccountCcy", info.getCurrency());
        txnInfo.put("debitAccountAmount", BigDecimalHelper.plain2(info.getAmount()));
        // sender
        JSONObject senderParty = new JSONObject();
        senderParty.put("name", info.getAccName());
        senderParty.put("accountNo", info.getAccNo());
        String accCtry = DBS_DC_Packer.getPayerCountry(info.getAccNo(), info.getAccCountry());
        senderParty.put("bankCtryCode", accCtry);
        txnInfo.put("senderParty", senderParty);
        // receiver
        JSONObject receivingParty = new JSONObject();
        String incomeAccName = info.getIncomeAccName();
        String incomeNameOverflow = ""; // 若超过140的部分
        // A long name is split. For example, a 150-character name sends characters 0–139 as name,
        // and the last 10 are kept in incomeNameOverflow as the first beneficiary address entry.
        if (incomeAccName.length() > 140) {
            receivingParty.put("name", incomeAccName.substring(0, 140));
            incomeNameOverflow = incomeAccName.substring(140);
        } else {
            receivingParty.put("name", incomeAccName);
        }
        receivingParty.put("accountNo", info.getIncomeAccNo());
        String ctry = info.getIncomeCountry();
        // An empty receiver country is rejected here with a service exception, because
        // bankCtryCode cannot be built without it.
        if (StringUtils.isEmpty(ctry)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("收款方国家不能为空，请填写！",
                "RTGSPayment_0", "ebg-aqap-banks-dbs-hkn", new Object[0]));
        }
        // The country is looked up by name first, then by treating the value as a code. The
        // geteChart2 value of the match becomes bankCtryCode.
        CountryISOCode code = ISOCountryUtils.getInstance().getCountryInfoByName(ctry);
        if (code == null) {
            code = ISOCountryUtils.getInstance().getCountryInfo(ctry);
            if (code == null) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("国家码：%s格式不对，或未能从国家代码表中匹配。",
                    "RTGSPayment_3", "ebg-aqap-banks-dbs-hkn", new Object[0]), ctry));
            }
        }
        receivingParty.put("bankCtryCode", code.geteChart2());
        receivingParty.put("swiftBic", info.getIncomeSwiftCode());
        JSONArray addressList = new JSONArray();
        JSONObject address = new JSONObject();
        // When a name overflow exists, it always precedes the street address in
        // beneficiaryAddresses.
        if (StringUtils.isNotEmpty(incomeNameOverflow)) {
            address.put("address", incomeNameOverflow);
            addressList.add(address);
        }

        String incomeAddress = info.getIncomeAddress();

        if (StringUtils.isNotEmpty(incomeAddress)) {
            JSONObject address2 = new JSONObject();
            // The address is cut to its first 35 characters. For example, a 50-character address
            // sends characters 0–34 and drops the rest.
            if (incomeAddress.length() > 35) {
                incomeAddress = incomeAddress.substring(0, 35);
                address2.put("address", incomeAddress);
                addressList.add(address2);
            }else {
                address2.put("address", incomeAddress);
                addressList.add(address2);
            }
        }

        receivingParty.put("beneficiaryAddresses", addressList);

        txnInfo.put("receivingParty", receivingParty);

        // remit
        JSONObject rmtInf = new JSONObject();
        JSONArray paymentDetails = new JSONArray();
        String exp = info.getExplanation();
        if (!StringUtils.isEmpty(exp)) {
            JSONObject paymentDetail = new JSONObject();
            // The explanation fills at most two 35-character lines. An 80-character text gives
            // 0–34 and 35–69 and drops the last 10, while a 50-character text gives 0–34 and
            // 35–49. An empty explanation leaves paymentDetails as an empty array.
            if (exp.length() > 35) {
                paymentDetail.put("paymentDetail", exp.substring(0, 35));
                exp = exp.substring(35, Math.min(exp.length(), 70)); // 最多支付70位汉字描述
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
            // Header and details are encrypted together as one JSON string. Any Throwable is
            // logged and rethrown as a service exception.
            return PgpHelper.encry(total.toJSONString());
        } catch (Throwable e) {
            logger.error("签名加密时发生异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名加密时发生异常",
                                                                            "RTGSPayment_1", "ebg-aqap-banks-dbs-hkn", new Object[0]), e);
        }

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // parsePay updates the request's own PaymentInfo objects, which are then wrapped in the
        // response.
        DBS_DC_Parser.parsePay(paymentInfos, response);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "cw";
    }

    @Override
    public String getBizCode() {
        return "RTGS";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("星展银行跨行付款接口,星展中国大陆独占",
                                       "RTGSPayment_2", "ebg-aqap-banks-dbs-hkn", new Object[0]);
    }

    /**
     * @param paymentInfo 根据业务分类进行匹配接口，具体返回规则如下：
     *                    1. 返回 true 则表明任务分发到当前接口 2. 返回 false 则表明任务不分发到当前接口
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // A payment is routed here when useCN is CHATS, ignoring case. A null useCN yields false.
        if ("CHATS".equalsIgnoreCase(paymentInfo.getUseCN())) {
            return true;
        }
        return BizName.OVERSEAPAY.name().equalsIgnoreCase(paymentInfo.getSubBizType()) && "CHATS".equalsIgnoreCase(paymentInfo.getUseCN());
    }


}
