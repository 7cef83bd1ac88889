/*
 * Fetches historical account transactions from the bank one business date at a time and merges
 * them into a single response. hisDetail rejects start dates more than 30 days back, then loops
 * once per day from start to end, throttled by a shared limiter. On each pass queryHis packs a
 * request for the current start date, sends it to the configured URI and passes the reply to
 * parse. pack builds a header plus txnInfo JSON and runs it through PgpHelper.encry; parse
 * reverses this with PgpHelper.decry and hands the plaintext to parseInfo, which maps the
 * statements, stmt and ntry arrays into DetailInfo records. hisDetail advances the request's start
 * date after each pass, so pack always reads the day being queried.
 */
package kd.ebg.aqap.banks.dbs.hkn.services.detail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.RateLimiter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.ebg.aqap.banks.dbs.hkn.services.DBS_DC_Packer;
import kd.ebg.aqap.banks.dbs.hkn.services.DBS_DC_Parser;
import kd.ebg.aqap.banks.dbs.hkn.services.utils.DbsHelper;
import kd.ebg.aqap.banks.dbs.hkn.services.utils.PgpHelper;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;

public class HisDetailImpl extends AbstractDetailImpl implements IHisDetail {

    private EBGLogger logger = EBGLogger.getInstance()
            .getLogger(HisDetailImpl.class);

    /**
     * Static, so one limiter is shared by every instance in the JVM: one permit per second after a
     * one-second warm-up, and acquire blocks until a permit is free.
     */
    private static final RateLimiter rateLimiter = RateLimiter.create(1, 1, TimeUnit.SECONDS);

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        // 调用服务
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        // Compares epoch day numbers, so a start exactly 30 days back passes and 31 days back
        // throws; the end date is not checked here.
        if (LocalDate.now().toEpochDay() - startDate.toEpochDay() > 30) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("星展银行历史明细查询开始日期与当前日期不能超过30天", "HisDetailImpl_0", "ebg-aqap-banks-dbs-hkn"));
        }
        // days is the span between the dates, and the loop below is inclusive, so a start of day 1
        // and an end of day 3 give days = 2 and three queries (i = 0, 1, 2); equal dates give one
        // query, and an end before the start gives a negative span, no queries and an empty
        // response.
        long days = 0;
        if (!startDate.isEqual(endDate)) {
            days = endDate.toEpochDay() - startDate.toEpochDay();
        }
        List<DetailInfo> detailInfos = new ArrayList<>(100);
        for (int i = 0; i <= days; i++) {
            // 此接口一秒一次
            rateLimiter.acquire();
            EBBankDetailResponse ebBankDetailResponse = queryHis(request);
            // Days that return null or no details add nothing, so the loop carries on to the next
            // date.
            if (ebBankDetailResponse != null && !CollectionUtils.isEmpty(ebBankDetailResponse.getDetails())) {
                detailInfos.addAll(ebBankDetailResponse.getDetails());
            }
            // Mutates the caller's request so the next pack sends the following bizDate; after the
            // loop the request's start date is one day past the end date.
            request.setStartDate(request.getStartDate().plusDays(1));
        }
        return new EBBankDetailResponse(detailInfos);
    }

    private EBBankDetailResponse queryHis(BankDetailRequest request) {
        BankAcnt acnt = request.getAcnt();
        // The endpoint comes from the bank parameter "hisDetailUri", and the account number is
        // passed to DbsHelper alongside the encrypted body.
        String uri = RequestContextUtils.getBankParameterValue("hisDetailUri");
        String response = DbsHelper.sendRequestAndReceive(uri, acnt.getAccNo(), pack(request));
        return parse(request, response);
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        BankAcnt acnt = bankDetailRequest.getAcnt();
        JSONObject header = DBS_DC_Packer.createHeader(acnt.getAccNo(), acnt.getCountry());
        JSONObject txnInfo = new JSONObject();
        txnInfo.put("accountNo", acnt.getAccNo());
        txnInfo.put("accountCcy", bankDetailRequest.getBankCurrency());
        // bizDate names the single day being queried, as eight digits of year, month and day.
        txnInfo.put("bizDate", bankDetailRequest.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        txnInfo.put("messageType", "CAMT053JSON");
        JSONObject total = new JSONObject();
        total.put("header", header);
        total.put("txnInfo", txnInfo);
        try {
            return PgpHelper.encry(total.toJSONString());
        } catch (Throwable e) {
            logger.error("签名加密发生异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名加密时发生异常", "HisDetailImpl_1", "ebg-aqap-banks-dbs-hkn"), e);
        }

    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Matches the messageType value that pack sends.
        return "CAMT053JSON";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    /**
     * To parser the EB response to the generic object
     *
     * @param bankDetailRequest
     * @param rspStr
     * @return
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        String origin = null;
        try {
            origin = PgpHelper.decry(rspStr);
        } catch (Throwable e) {
            logger.error("解密验签时发生异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解密验签时发生异常", "HisDetailImpl_2", "ebg-aqap-banks-dbs-hkn"), e);
        }
        return parseInfo(origin, bankDetailRequest);
    }

    public EBBankDetailResponse parseInfo(String origin, BankDetailRequest bankDetailRequest) {
        JSONObject total = JSONObject.parseObject(origin);
        // DBS_DC_Parser's error check runs on the whole reply before txnEnqResponse is read.
        DBS_DC_Parser.checkError(total);
        List<DetailInfo> detailList = new ArrayList<DetailInfo>(16);
        JSONObject txnEnqResponse = total.getJSONObject("txnEnqResponse");
        String enqStatus = txnEnqResponse.getString("enqStatus");
        // Only ACSP goes on to parsing; RJCT with exactly "No statement available" counts as an
        // empty day so hisDetail keeps looping, and any other status throws with the status and
        // its description.
        if (!"ACSP".equals(enqStatus)) {
            // 异常
            String enqStatusDescription = txnEnqResponse.getString("enqStatusDescription");
            if ("RJCT".equals(enqStatus) && "No statement available".equals(enqStatusDescription)) {
                return new EBBankDetailResponse(detailList);
            }
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败 ,%1$s %2$s", "HisDetailImpl_3", "ebg-aqap-banks-dbs-hkn"), enqStatus, enqStatusDescription));
        }
        JSONArray statements = txnEnqResponse.getJSONArray("statements");
        for (int j = 0; j < statements.size(); j++) {
            JSONObject bkToCstmrStmt = statements.getJSONObject(j).getJSONObject("bkToCstmrStmt");
            JSONArray stmtList = bkToCstmrStmt.getJSONArray("stmt");
            for (int k = 0; k < stmtList.size(); k++) {
                JSONObject stmt = stmtList.getJSONObject(k);
                BankAcnt acnt = bankDetailRequest.getAcnt();
                JSONArray ntryList = stmt.getJSONArray("ntry");
                // A stmt with a missing or empty ntry array is skipped, and any later stmt or
                // statements elements are still read.
                if (ntryList == null || ntryList.size() == 0) {
                    continue;
                } else {
                    for (int i = 0; i < ntryList.size(); i++) {
                        JSONObject ntry = ntryList.getJSONObject(i);
                        DetailInfo info = new DetailInfo();
                        info.setAccNo(acnt.getAccNo());
                        info.setAccName(acnt.getAccName());
                        info.setBankName(acnt.getBankName());
                        JSONArray ntryDtlsArray = ntry.getJSONArray("ntryDtls");
                        // Counterparty data is read only from the first ntryDtls element and its
                        // first txDtls element.
                        JSONArray txDtlsArray = ntryDtlsArray.getJSONObject(0).getJSONArray("txDtls");
                        JSONObject rltdPties = txDtlsArray.getJSONObject(0).getJSONObject("rltdPties");
                        JSONObject amt = ntry.getJSONObject("amt");
                        info.setCurrency(amt.getString("ccy"));
                        String amount = amt.getString("value");
                        String cdFlag = ntry.getString("cdtDbtInd");
                        // For DBIT the counterparty is the creditor (cdtr name,
                        // cdtrAcct.id.othr.id); for CRDT it is the debtor (dbtr name,
                        // dbtr.id.orgId.othr.id); any other indicator leaves the amounts and the
                        // counterparty unset.
                        if ("DBIT".equals(cdFlag)) {
                            info.setDebitAmount(new BigDecimal(amount));
                            info.setCreditAmount(BigDecimal.ZERO);
                            if (rltdPties != null) {
                                JSONObject cdtr = rltdPties.getJSONObject("cdtr");
                                if (cdtr != null) {
                                    info.setOppAccName(cdtr.getString("nm"));
                                }
                                JSONObject cdtrAcct = rltdPties.getJSONObject("cdtrAcct");
                                if (cdtrAcct != null) {
                                    info.setOppAccNo(cdtrAcct.getJSONObject("id").getJSONObject("othr").getString("id"));
                                }
                            }
                        } else if ("CRDT".equals(cdFlag)) {
                            info.setDebitAmount(BigDecimal.ZERO);
                            info.setCreditAmount(new BigDecimal(amount));
                            if (rltdPties != null) {

                                JSONObject dbtr = rltdPties.getJSONObject("dbtr");
                                if (dbtr != null) {
                                    info.setOppAccName(dbtr.getString("nm"));
                                    JSONObject id = dbtr.getJSONObject("id");
                                    if (id != null) {
                                        info.setOppAccNo(id.getJSONObject("orgId").getJSONObject("othr").getString("id"));
                                    }
                                }

                            }
                        }
                        String bookingTime = ntry.getJSONObject("bookgDt").getString("dtTm");
                        try {
                            // Stripping colons turns a time part such as 13:45:10+08:00 into
                            // 134510+0800, which the HHmmssZ pattern accepts; parsing into
                            // LocalDateTime then drops the offset and keeps the wall-clock time.
                            bookingTime = bookingTime.replaceAll(":", "");
                            LocalDateTime transTime = LocalDateTime.parse(bookingTime, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HHmmssZ"));
                            info.setTransTime(transTime);
                            info.setTransDate(transTime.toLocalDate());
                        } catch (Exception e) {
                            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细时间格式不正确。解析的字段为：%s", "HisDetailImpl_4", "ebg-aqap-banks-dbs-hkn"), bookingTime), e);
                        }

                        // The entry's addtlNtryInf text becomes the explanation as it stands.
                        info.setExplanation(ntry.getString("addtlNtryInf"));
                        detailList.add(info);
                    }
                }
            }
        }
        return new EBBankDetailResponse(detailList);
    }
}
