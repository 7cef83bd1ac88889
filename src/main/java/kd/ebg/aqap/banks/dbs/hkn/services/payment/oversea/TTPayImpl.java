/*
 * Sends one cross-border payment of type TT to DBS. pay calls pack, posts the PGP-encrypted JSON
 * to payUri for the payer account, and lets parse update the PaymentInfo objects through
 * DBS_DC_Parser. pack builds a header and a single txnInfo entry holding the charge bearer, a
 * purpose code for CNY payments, and sender, receiver and remittance blocks. The static
 * purposeOfPayment table maps purpose labels to the codes GOD, STR, CTF and OTF. match routes only
 * payments whose useCN is TT.
 */
package kd.ebg.aqap.banks.dbs.hkn.services.payment.oversea;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.ebg.egf.common.framework.bank.info.CountryISOCode;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;

public class TTPayImpl  extends AbstractPayImpl implements IPay  {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(TTPayImpl.class);

    /**
     * Keys are the strings ResManager.loadKDString returns for each label when the class loads.
     * Values are the purpose codes sent to the bank. The map is filled once and only read
     * afterwards.
     */
    private static final Map<String, String> purposeOfPayment = new HashMap<>(8);



    static{
        purposeOfPayment.put(ResManager.loadKDString("GOD 货物贸易 Cross-border Goods Trade",
            "TTPayImpl_0", "ebg-aqap-banks-dbs-hkn", new Object[0]), "GOD");
        purposeOfPayment.put(ResManager.loadKDString("STR 服务贸易 Cross-border Service Trade",
            "TTPayImpl_1", "ebg-aqap-banks-dbs-hkn", new Object[0]),"STR");
        purposeOfPayment.put(ResManager.loadKDString("CTF 资本项下跨境支付 Cross-border Capital Transfer",
            "TTPayImpl_2", "ebg-aqap-banks-dbs-hkn", new Object[0]) ,"CTF");
        purposeOfPayment.put(ResManager.loadKDString("OTF 其他支付 Cross-border Other Transfers",
            "TTPayImpl_3", "ebg-aqap-banks-dbs-hkn", new Object[0]),"OTF");

    }




    @Override
    public EBBankPayResponse pay(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // pack runs outside the try, so packing or encryption failures propagate to the caller
        // before any request is sent.
        String requestStr = pack(bankPayRequest);

        try {
            String payUri = RequestContextUtils.getBankParameterValue("payUri");
            String response = DbsHelper.sendRequestAndReceive(payUri,paymentInfos.get(0).getAccNo(),requestStr);
            return parse(bankPayRequest, response);
        }
        catch (Exception e) {
            // Any Exception from reading payUri, sending or parsing is stored on the context as an
            // after-send failure. The infos are then returned without a parsed result instead of
            // the error being thrown.
            EBContext.getContext().setThrowableAfterSend(e);
            return new EBBankPayResponse(paymentInfos);
        }
    }




    @Override
    public int getBatchSize() {
        // One payment per request. pack reads only the first PaymentInfo, so the header always
        // reports one transaction whose total is that payment's amount.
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
        // header
        JSONObject header = DBS_DC_Packer.createHeader(info.getAccNo(), info.getAccCountry());
        header.put("noOfTxs", "1");// 取单笔支付
        header.put("totalTxnAmount", BigDecimalHelper.plain2(info.getAmount()));
        // txn
        JSONObject txnInfoDetails = new JSONObject();
        JSONArray list = new JSONArray();
        JSONObject txnInfo = new JSONObject();
        txnInfo.put("customerReference", info.getBankDetailSeqId());
        txnInfo.put("txnType", "TT"); // 系统默认:“TT”
        txnInfo.put("txnDate", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        txnInfo.put("txnCcy", info.getCurrency());
        txnInfo.put("txnAmount", BigDecimalHelper.plain2(info.getAmount()));
        txnInfo.put("debitAccountCcy", info.getCurrency());
        txnInfo.put("debitAccountAmount", BigDecimalHelper.plain2(info.getAmount()));

        // The default is SHAR. Payer fee type 02 selects CRED and 01 selects DEBT, compared
        // ignoring case. Any other value, including null, keeps SHAR.
        String charges = "SHAR"; // 银行费用: 1SHAR：汇款人和收款人均负责各自银行费用。2、CRED：仅收款人负责所有银行费用。3、DEBT：仅汇款人负责所有银行费用。
        if("02".equalsIgnoreCase(info.getPayerFeeType())) {
            charges = "CRED";
        }
        else if("01".equalsIgnoreCase(info.getPayerFeeType())) {
            charges = "DEBT";
        }
        txnInfo.put("chargeBearer", charges);

        // A purpose code is sent only when the ISO currency is CNY, starting from OTF. Other
        // currencies omit purposeOfPayment entirely.
        if ("CNY".equalsIgnoreCase(info.getIsoCurrencyCode())) { //目的码(PURPOSE
            txnInfo.put("purposeOfPayment", "OTF");
            String transactionRemarks = info.getTransactionRemarks();
            if (StringUtils.isNotEmpty(transactionRemarks)) {
                // A label matches when it contains the remarks as a substring. For example, the
                // remarks 服务贸易 pick the STR label. Remarks found in several labels take whichever
                // key comes first in HashMap iteration order, and no match keeps OTF.
                purposeOfPayment.keySet().stream()
                        .filter(key -> key.contains(transactionRemarks))
                        .findFirst()
                        .ifPresent(key -> txnInfo.put("purposeOfPayment", purposeOfPayment.get(key)));
            }
        }


        // sender
        JSONObject senderParty = new JSONObject();
        senderParty.put("name", info.getAccName());
        senderParty.put("accountNo", info.getAccNo());
        String accCtry = DBS_DC_Packer.getPayerCountry(info.getAccNo(), info.getAccCountry());
        senderParty.put("bankCtryCode", accCtry);
        txnInfo.put("senderParty", senderParty);
        // 收款方
        JSONObject receivingParty = new JSONObject();
        String incomeAccName = info.getIncomeAccName();
        // A name over 140 characters is cut to its first 140, and the rest is dropped. A null or
        // shorter name is sent unchanged.
        if(StringUtils.isNotEmpty(incomeAccName)&&incomeAccName.length()>140) {
            incomeAccName = incomeAccName.substring(0,140);
        }
        receivingParty.put("name", incomeAccName);
        receivingParty.put("accountNo", info.getIncomeAccNo());
        // The country is looked up by name first, then as a code. The same geteChart2 value fills
        // both bankCtryCode and ctry.
        CountryISOCode incomeIsoCode = ISOCountryUtils.getInstance().getCountryInfoByName(info.getIncomeCountry());
        if(incomeIsoCode == null) {
            incomeIsoCode = ISOCountryUtils.getInstance().getCountryInfo(info.getIncomeCountry());
            if (incomeIsoCode == null) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("国家码：%s格式不对，或未能从国家代码表中匹配。",
                    "TTPayImpl_6", "ebg-aqap-banks-dbs-hkn", new Object[0]), info.getIncomeCountry()));
            }
        }
        receivingParty.put("bankCtryCode", incomeIsoCode.geteChart2());
        receivingParty.put("swiftBic", info.getIncomeSwiftCode());

        JSONArray addressList = new JSONArray();
        String incomeAddress = info.getIncomeAddress();
        // The address is sent whole, with no length cap. beneficiaryAddresses is left out when no
        // address is present.
        if(StringUtils.isNotEmpty(incomeAddress)){
            JSONObject address = new JSONObject();
            address.put("address", incomeAddress);
            addressList.add(address);
        }
        if(!addressList.isEmpty()) {
            receivingParty.put("beneficiaryAddresses",addressList);
        }
        String incomeCity = info.getIncomeCity();
        // twnNm is added only when a receiving city is present.
        if(StringUtils.isNotEmpty(incomeCity)) {
            receivingParty.put("twnNm", incomeCity);
        }
        receivingParty.put("ctry", incomeIsoCode.geteChart2());
        txnInfo.put("receivingParty", receivingParty);

        // remit
        JSONObject rmtInf = new JSONObject();
        JSONArray paymentDetails = new JSONArray();
        String exp =  info.getExplanation(); // 附言
        if(!StringUtils.isEmpty( exp )) {
            JSONObject paymentDetail = new JSONObject();
            // The explanation is split into at most two 35-character lines. For example, a
            // 50-character text gives characters 0–34 and 35–49, and anything past 70 characters
            // is dropped.
            if(exp.length()>35) {
                paymentDetail.put("paymentDetail", exp.substring(0, 35));
                exp = exp.substring(35, exp.length() > 70 ? 70 : exp.length()); // 最多支付70位汉字描述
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
            // Header and details are encrypted as one JSON string. Any Throwable is logged and
            // rethrown as a service exception.
            return PgpHelper.encry(total.toJSONString());
        } catch (Throwable e) {
           logger.error("签名加密时发生异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名加密时发生异常",
                                                                            "TTPayImpl_4", "ebg-aqap-banks-dbs-hkn", new Object[0]), e);
        }

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // parsePay writes results into the request's own PaymentInfo objects, which the response
        // then wraps.
        DBS_DC_Parser.parsePay(paymentInfos, response);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        // No developer tag is supplied; this always returns null.
        return null;
    }

    @Override
    public String getBizCode() {
        // No business code is supplied; this always returns null.
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("星展银行跨境付款接口", "TTPayImpl_5", "ebg-aqap-banks-dbs-hkn",
                                       new Object[0]);
    }

    /**
     * @param paymentInfo 根据业务分类进行匹配接口，具体返回规则如下：
     * 1. 返回 true 则表明任务分发到当前接口
     * 2. 返回 false 则表明任务不分发到当前接口
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // A payment is routed here when useCN is TT, ignoring case. A null useCN yields false.
        if ("TT".equalsIgnoreCase(paymentInfo.getUseCN())) {
            return true;
        }
        return BizName.OVERSEAPAY.name().equalsIgnoreCase(paymentInfo.getSubBizType()) && "TT".equalsIgnoreCase(paymentInfo.getUseCN());
    }

}
