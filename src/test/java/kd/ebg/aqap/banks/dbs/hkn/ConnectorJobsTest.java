/*
 * Runs each connector job end to end against the gateway that TestBank builds: the settings,
 * balance, history, the ACT, CHATS and TT payments, the status query and the acknowledgement XML.
 * Payments go through TestBank.pay, which picks the pay class with DbsExample.route and pays the
 * one PaymentInfo. The bank's answer is written onto that same PaymentInfo, and the assertions
 * read it from there.
 */
package kd.ebg.aqap.banks.dbs.hkn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.DbsExample;
import kd.ebg.aqap.banks.dbs.hkn.services.DBS_DC_Packer;
import kd.ebg.aqap.banks.dbs.hkn.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.dbs.hkn.services.detail.HisDetailImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.PaymentState;

/** One test per job, through the connector's classes as the example joins them, against the gateway stand-in. */
class ConnectorJobsTest {

    @BeforeEach
    void startBank() throws Exception {
        // This runs before each test, not once per class. Every test gets a new DbsGateway, so a
        // payment made in one test cannot change the balance or history that another test expects.
        TestBank.start();
    }

    @Test
    void settingsListTheDbsItemsAndReadTheirValues() {
        // subList takes the last five keys, so items listed before the DBS ones do not affect the
        // check, while the order of the five does.
        List<String> keys = new BankBusinessConfig().getAllPropertyConfigItems().stream().map(PropertyConfigItem::getKey).collect(Collectors.toList());
        assertEquals("[dbs_dc_company_id, dbs_dc_key-id, dbs_dc_acc_ctry, bank_swift_code, dbs_dc_pgp_version]",
                keys.subList(keys.size() - 5, keys.size()).toString());
        // These are per-account values, looked up by the account number TestBank.ACCOUNT.
        assertEquals("HKORG001", BankBusinessConfig.getCompanyId(TestBank.ACCOUNT));
        assertEquals("hk-org-001-api-key", BankBusinessConfig.getApiKeyId(TestBank.ACCOUNT));
    }

    @Test
    void balanceIsTheLedgerBalance() {
        BalanceInfo info = new TodayBalanceImpl().balance(new BankBalanceRequest(DbsExample.account(), "HKD")).getBalances().get(0);
        // Nothing has been paid on this gateway yet, so the ledger and available balances are both
        // expected to equal 1000000.00.
        assertEquals(new BigDecimal("1000000.00"), info.getCurrentBalance());
        assertEquals(new BigDecimal("1000000.00"), info.getAvailableBalance());
    }

    @Test
    void historyListsTodaysPayment() throws Exception {
        // This is the only payment on this gateway, so the history for today is expected to hold
        // exactly one entry, and it must carry the payee, the name and the explanation sent here.
        TestBank.pay("useCN=ACT", "amount=250.00", "incomeAccNo=" + TestBank.PAYEE, "incomeAccName=Kowloon Supplies", "explanation=Invoice 7");
        LocalDate today = LocalDate.now();
        List<DetailInfo> details = new HisDetailImpl().hisDetail(new BankDetailRequest(DbsExample.account(), "HKD", today, today)).getDetails();
        assertEquals(1, details.size());
        DetailInfo info = details.get(0);
        assertEquals(new BigDecimal("250.00"), info.getDebitAmount());
        assertEquals(TestBank.PAYEE, info.getOppAccNo());
        assertEquals("Kowloon Supplies", info.getOppAccName());
        assertEquals("Invoice 7", info.getExplanation());
        assertEquals(today, info.getTransDate());
    }

    @Test
    void actPaymentSettles() throws Exception {
        PaymentInfo info = TestBank.pay("useCN=ACT", "amount=1500.50", "incomeAccNo=" + TestBank.PAYEE, "incomeAccName=Kowloon Supplies");
        // ACSP is one of the two statuses that DBS_DC_Parser.parsePay maps to SUCCESS.
        assertEquals(PaymentState.SUCCESS, info.getState());
        assertEquals("ACSP", info.getBankStatus());
        // The ledger drops by the amount paid: 1000000.00 - 1500.50 = 998499.50.
        assertTrue(DbsExample.run("balance").contains("ledger 998499.50"));
    }

    @Test
    void chatsPaymentIsAccepted() throws Exception {
        PaymentInfo info = TestBank.pay("useCN=CHATS", "amount=20000", "incomeAccNo=400123456", "incomeAccName=Lantau Logistics",
                "incomeCountry=HK", "incomeSwiftCode=HSBCHKHH");
        // ACTC is none of ACSP, ACCC or RJCT, so parsePay leaves the payment in PROCESSING.
        assertEquals(PaymentState.PROCESSING, info.getState());
        assertEquals("ACTC", info.getBankStatus());
    }

    @Test
    void ttPaymentIsAccepted() throws Exception {
        PaymentInfo info = TestBank.pay("useCN=TT", "amount=3000", "incomeAccNo=6222020001", "incomeAccName=Shenzhen Parts",
                "incomeCountry=China", "incomeSwiftCode=ICBKCNBJ");
        assertEquals(PaymentState.PROCESSING, info.getState());
        assertEquals("ACTC", info.getBankStatus());
    }

    @Test
    void statusQueryReadsTheSettledPayment() throws Exception {
        PaymentInfo paid = TestBank.pay("useCN=TT", "amount=10", "incomeAccNo=6222020001", "incomeAccName=Shenzhen Parts", "incomeCountry=CN");
        // This is a new PaymentInfo that shares only the bankDetailSeqId with the paid one. Any
        // state it ends with must therefore come from the query reply, which parsePay matches by
        // customerReference.
        PaymentInfo info = DbsExample.payment("bankDetailSeqId=" + paid.getBankDetailSeqId());
        // The query class comes from the pay class that route chose for the paid payment.
        DbsExample.route(paid).defaultQueryClass().newInstance().query(new BankPayRequest(Collections.singletonList(info)));
        assertEquals(PaymentState.SUCCESS, info.getState());
        assertEquals("ACSP", info.getBankStatus());
    }

    @Test
    void acknowledgementCarriesTheSequence() throws Exception {
        // packAck is expected to write the bankDetailSeqId into both the sequence and the
        // itemSequence elements.
        String xml = DBS_DC_Packer.packAck(DbsExample.payment("bankDetailSeqId=SEQ42"));
        assertTrue(xml.contains("<sequence>SEQ42</sequence>"), xml);
        assertTrue(xml.contains("<itemSequence>SEQ42</itemSequence>"), xml);
    }
}
