/*
 * Queries the current-day balance of a single DBS account. balance packs the request, sends it
 * through DbsHelper to the path held in the balanceUri bank parameter, and passes the raw reply to
 * parse. pack builds a JSON message containing the shared header, txnType BLE, and the account
 * number and currency, then PGP-encrypts it. parse decrypts the reply, checks it for errors and
 * maps the closing ledger and available balances into one BalanceInfo.
 */
package kd.ebg.aqap.banks.dbs.hkn.services.balance;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.dbs.hkn.services.DBS_DC_Packer;
import kd.ebg.aqap.banks.dbs.hkn.services.DBS_DC_Parser;
import kd.ebg.aqap.banks.dbs.hkn.services.utils.DbsHelper;
import kd.ebg.aqap.banks.dbs.hkn.services.utils.PgpHelper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);

    @Override
    public EBBankBalanceResponse balance(BankBalanceRequest request) {

        BankAcnt acnt = request.getAcnt();
        // pack is evaluated as an argument before sendRequestAndReceive runs, so an encryption
        // failure surfaces before any request is sent.
        String rspStr = DbsHelper.sendRequestAndReceive(RequestContextUtils.getBankParameterValue("balanceUri"), acnt.getAccNo(), pack(request));

        return parse(request, rspStr);
    }

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        BankAcnt acnt = bankBalanceRequest.getAcnt();
        JSONObject header = DBS_DC_Packer.createHeader(acnt.getAccNo(), acnt.getCountry());
        JSONObject txnInfo = new JSONObject();
        txnInfo.put("txnType", "BLE");
        JSONObject accountBalInfo = new JSONObject();
        accountBalInfo.put("accountNo", acnt.getAccNo());
        accountBalInfo.put("accountCcy", bankBalanceRequest.getBankCurrency());
        JSONObject total = new JSONObject();
        total.put("header", header);
        total.put("txnInfo", txnInfo);
        total.put("accountBalInfo", accountBalInfo);
        // Any Throwable from encryption, Errors included, is logged and rethrown as a service
        // exception with the cause attached.
        try {
            return PgpHelper.encry(total.toJSONString());
        } catch (Throwable e) {
            logger.error("pgp加密出现异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("pgp签名加密时发生异常:", "TodayBalanceImpl_0", "ebg-aqap-banks-dbs-hkn", new Object[0]), e);
        }
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        String origin;
        try {
            // The reply must decrypt and verify before any JSON is read. On failure, the cause's
            // message is embedded in the exception text.
            origin = PgpHelper.decry(rspStr);
        } catch (Throwable e) {
            logger.error("pgp解密验签时发生异常", e);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解密验签时发生异常:%s", "TodayBalanceImpl_1", "ebg-aqap-banks-dbs-hkn", new Object[0]),e.getMessage()), e);
        }
        BalanceInfo info = parseInfo(origin, bankBalanceRequest);
        // The response always holds exactly one BalanceInfo.
        return new EBBankBalanceResponse(Lists.newArrayList(info));
    }

    public BalanceInfo parseInfo(String origin, BankBalanceRequest bankBalanceRequest) {
        JSONObject total = JSONObject.parseObject(origin);
        // The generic checks in DBS_DC_Parser run first. After that, only enqStatus ACSP counts as
        // success; any other status becomes a service exception carrying that status and its
        // description.
        DBS_DC_Parser.checkError(total);
        JSONObject accountBalResponse = total.getJSONObject("accountBalResponse");
        String enqStatus = accountBalResponse.getString("enqStatus");
        if (!"ACSP".equals(enqStatus)) {
            String enqStatusDescription = accountBalResponse.getString("enqStatusDescription");
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getResponseErrorTips(enqStatus, enqStatusDescription));
        }
        // Both closing balances are passed as strings to the inherited setCurrentBalance and
        // setAvailableBalance.
        String clsLedgerBal = accountBalResponse.getString("clsLedgerBal");
        String clsAvailableBal = accountBalResponse.getString("clsAvailableBal");

        BalanceInfo info = new BalanceInfo();
        info.setBankCurrency(bankBalanceRequest.getBankCurrency());
        info.setBankAcnt(bankBalanceRequest.getAcnt());
        setCurrentBalance(info, clsLedgerBal);
        setAvailableBalance(info, clsAvailableBal);
        // The balance time is the local time of parsing, not a time reported by the bank.
        info.setBalanceDateTime(LocalDateTime.now());
        return info;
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
        return null;
    }
}
