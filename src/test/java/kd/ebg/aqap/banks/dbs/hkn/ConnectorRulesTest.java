/*
 * Checks the rules the jobs rest on, mostly by calling a single class directly with hand-built
 * input: the history window, statement parsing, payment routing, the fields the pay classes pack,
 * the payer country, bank refusals, status mapping and the PGP version lookup. The gateway starts
 * once for the whole class, so all tests share one ledger. Settings changed through TestBank.set
 * live in the shared request context, so each test puts them back in a finally block.
 */
package kd.ebg.aqap.banks.dbs.hkn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.DbsExample;
import kd.ebg.aqap.banks.dbs.hkn.services.DBS_DC_Packer;
import kd.ebg.aqap.banks.dbs.hkn.services.DBS_DC_Parser;
import kd.ebg.aqap.banks.dbs.hkn.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.dbs.hkn.services.detail.HisDetailImpl;
import kd.ebg.aqap.banks.dbs.hkn.services.payment.inner.ACTPayImpl;
import kd.ebg.aqap.banks.dbs.hkn.services.payment.outer.RTGSPayment;
import kd.ebg.aqap.banks.dbs.hkn.services.payment.oversea.TTPayImpl;
import kd.ebg.aqap.banks.dbs.hkn.services.utils.PgpHelper;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.PaymentState;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBServiceException;

/** The rules, branches and error paths the jobs rest on. */
class ConnectorRulesTest {

    @BeforeAll
    static void startBank() throws Exception {
        // This runs once for the class, so every test here pays into the same gateway ledger.
        TestBank.start();
    }

    private static BankDetailRequest day(LocalDate from, LocalDate to) {
        return new BankDetailRequest(DbsExample.account(), "HKD", from, to);
    }

    /** The txnInfo a pay class sends, as the bank reads it. */
    private static JSONObject sent(AbstractPayImpl pay, String... pairs) throws Exception {
        // pack returns encrypted text. TestBank.open decrypts it the way the gateway does, so the
        // assertions see the JSON the bank receives.
        String request = pay.pack(new BankPayRequest(Collections.singletonList(DbsExample.payment(pairs))));
        return JSONObject.parseObject(TestBank.open(request)).getJSONObject("txnInfoDetails").getJSONArray("txnInfo").getJSONObject(0);
    }

    @Test
    void historyStartsAtMostThirtyDaysBackAndSkipsEmptyDays() throws Exception {
        LocalDate today = LocalDate.now();
        // A start date 31 days back is expected to be refused with a service exception.
        assertThrows(EBServiceException.class, () -> new HisDetailImpl().hisDetail(day(today.minusDays(31), today)));
        // This payment is booked today, so the window from yesterday to today is expected to yield
        // one entry; yesterday has none and is skipped.
        PaymentInfo paid = TestBank.pay("useCN=ACT", "amount=5", "incomeAccNo=" + TestBank.PAYEE, "incomeAccName=Kowloon Supplies");
        BankDetailRequest request = day(today.minusDays(1), today);
        List<DetailInfo> details = new HisDetailImpl().hisDetail(request).getDetails();
        assertEquals(1, details.size());
        // hisDetail is expected to move the request's start date forward as it goes. It ends on
        // the day after the last date queried, which here is today plus one.
        assertEquals(today.plusDays(1), request.getStartDate());
        assertEquals(PaymentState.SUCCESS, paid.getState());
    }

    @Test
    void statementEntriesMapDebitsCreditsAndBookingTime() {
        // Each entry is 12.34 HKD. The debit gets creditor party data and the credit gets debtor
        // party data, because the opposite account and name are expected to be read from those
        // parts for each direction.
        JSONObject debit = entry("DBIT", "2026-12-01T13:45:10+08:00");
        debit.getJSONArray("ntryDtls").getJSONObject(0).getJSONArray("txDtls").getJSONObject(0).put("rltdPties",
                JSONObject.parseObject("{\"cdtr\":{\"nm\":\"Payee\"},\"cdtrAcct\":{\"id\":{\"othr\":{\"id\":\"111\"}}}}"));
        JSONObject credit = entry("CRDT", "2026-12-02T09:05:00+08:00");
        credit.getJSONArray("ntryDtls").getJSONObject(0).getJSONArray("txDtls").getJSONObject(0).put("rltdPties",
                JSONObject.parseObject("{\"dbtr\":{\"nm\":\"Payer\",\"id\":{\"orgId\":{\"othr\":{\"id\":\"222\"}}}}}"));
        List<DetailInfo> details = new HisDetailImpl().parseInfo(statement(debit, credit), day(LocalDate.now(), LocalDate.now())).getDetails();
        assertEquals(new BigDecimal("12.34"), details.get(0).getDebitAmount());
        // For a debit the credit amount is expected to be BigDecimal.ZERO, not null.
        assertEquals(BigDecimal.ZERO, details.get(0).getCreditAmount());
        assertEquals("111", details.get(0).getOppAccNo());
        assertEquals("Payee", details.get(0).getOppAccName());
        // The +08:00 offset is dropped, not converted: 13:45:10+08:00 becomes the local time
        // 13:45:10.
        assertEquals(LocalDateTime.of(2026, 12, 1, 13, 45, 10), details.get(0).getTransTime());
        assertEquals(new BigDecimal("12.34"), details.get(1).getCreditAmount());
        assertEquals("222", details.get(1).getOppAccNo());
        assertEquals("Payer", details.get(1).getOppAccName());
        // A first stmt whose ntry list is empty must not stop parsing of the stmt after it, so the
        // single credit is still returned.
        String emptyFirst = statement(credit).replace("\"stmt\":[", "\"stmt\":[{\"ntry\":[]},");
        assertEquals(1, new HisDetailImpl().parseInfo(emptyFirst, day(LocalDate.now(), LocalDate.now())).getDetails().size());

        EBServiceException badTime = assertThrows(EBServiceException.class, () -> new HisDetailImpl()
                .parseInfo(statement(entry("DBIT", "2026-12-01 13:45")), day(LocalDate.now(), LocalDate.now())));
        // A booking time not in ISO form is expected to fail. The expected message carries that
        // time with its colon removed: 2026-12-01 13:45 becomes 2026-12-01 1345.
        assertTrue(badTime.getMessage().contains("2026-12-01 1345"), badTime.getMessage());
        EBServiceException rejected = assertThrows(EBServiceException.class, () -> new HisDetailImpl().parseInfo(
                "{\"txnEnqResponse\":{\"enqStatus\":\"RJCT\",\"enqStatusDescription\":\"Account not found\"}}", day(LocalDate.now(), LocalDate.now())));
        // An enqStatus of RJCT is expected to raise an error whose message joins the status and
        // the enqStatusDescription.
        assertTrue(rejected.getMessage().contains("RJCT Account not found"), rejected.getMessage());
    }

    private static JSONObject entry(String indicator, String time) {
        // ntryDtls holds one empty txDtls object, so a test can add rltdPties to it afterwards.
        return JSONObject.parseObject("{\"amt\":{\"value\":\"12.34\",\"ccy\":\"HKD\"},\"cdtDbtInd\":\"" + indicator
                + "\",\"ntryDtls\":[{\"txDtls\":[{}]}],\"bookgDt\":{\"dtTm\":\"" + time + "\"}}");
    }

    private static String statement(JSONObject... entries) {
        // Puts the entries into one stmt of a txnEnqResponse with enqStatus ACSP, the shape
        // parseInfo reads.
        JSONObject stmt = new JSONObject();
        stmt.put("ntry", new JSONArray(Arrays.asList((Object[]) entries)));
        return "{\"txnEnqResponse\":{\"enqStatus\":\"ACSP\",\"statements\":[{\"bkToCstmrStmt\":{\"stmt\":[" + stmt + "]}}]}}";
    }

    @Test
    void paymentsRouteByMatch() throws Exception {
        // route returns the first of ACT, RTGS and TT whose match is true. Even without useCN, a
        // same-bank payment to HK is expected to go to ACT. The lower-case chats and tt show that
        // useCN is compared without regard to case. A same-bank payment to US matches no class, so
        // route throws.
        assertEquals(ACTPayImpl.class, DbsExample.route(DbsExample.payment("useCN=ACT")).getClass());
        assertEquals(ACTPayImpl.class, DbsExample.route(DbsExample.payment("is2SameBank=true", "incomeCountry=HK")).getClass());
        assertEquals(RTGSPayment.class, DbsExample.route(DbsExample.payment("useCN=chats")).getClass());
        assertEquals(TTPayImpl.class, DbsExample.route(DbsExample.payment("useCN=tt")).getClass());
        assertThrows(EBServiceException.class, () -> DbsExample.route(DbsExample.payment("is2SameBank=true", "incomeCountry=US")));
    }

    @Test
    void ttSetsChargeBearerAndPurposeCode() throws Exception {
        // These pairs set no payerFeeType and keep the account currency that DbsExample.payment
        // fills in.
        String[] tt = {"amount=1", "incomeAccName=A", "incomeCountry=CN"};
        // The expected charge bearers are DEBT for fee type 01, CRED for 02 and SHAR when no fee
        // type is set.
        assertEquals("DEBT", sent(new TTPayImpl(), with(tt, "payerFeeType=01")).getString("chargeBearer"));
        assertEquals("CRED", sent(new TTPayImpl(), with(tt, "payerFeeType=02")).getString("chargeBearer"));
        JSONObject hkd = sent(new TTPayImpl(), tt);
        assertEquals("SHAR", hkd.getString("chargeBearer"));
        assertFalse(hkd.containsKey("purposeOfPayment"));
        // purposeOfPayment is expected only for CNY. It is OTF by default and STR when the remarks
        // read 服务贸易.
        assertEquals("OTF", sent(new TTPayImpl(), with(tt, "isoCurrencyCode=CNY")).getString("purposeOfPayment"));
        assertEquals("STR", sent(new TTPayImpl(), with(tt, "isoCurrencyCode=CNY", "transactionRemarks=服务贸易")).getString("purposeOfPayment"));
    }

    private static String[] with(String[] pairs, String... more) {
        // Appends more after pairs. DbsExample.payment sets fields in list order, so a later
        // key=value, such as isoCurrencyCode here, overrides the default set before it.
        String[] all = Arrays.copyOf(pairs, pairs.length + more.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        return all;
    }

    @Test
    void rtgsMovesANameOverflowIntoTheAddressesAndNeedsAPayeeCountry() throws Exception {
        // Fifteen copies of a 10-character block give 150 characters, which is 10 more than the
        // 140 the name field keeps.
        String name = String.join("", Collections.nCopies(15, "Name567890"));
        JSONObject receiver = sent(new RTGSPayment(), "amount=1", "incomeAccName=" + name, "incomeCountry=HK", "incomeAddress=1 Queen's Road")
                .getJSONObject("receivingParty");
        assertEquals(name.substring(0, 140), receiver.getString("name"));
        // The 10 characters over the limit, one Name567890 block, are expected to become the first
        // beneficiary address, ahead of incomeAddress.
        assertEquals("[{\"address\":\"Name567890\"},{\"address\":\"1 Queen's Road\"}]", receiver.getString("beneficiaryAddresses"));
        // throwableAfterSend is cleared first. The null after the throw then shows that the empty
        // payee country was refused before sending, rather than recorded as a send failure.
        EBContext.getContext().setThrowableAfterSend(null);
        assertThrows(EBServiceException.class, () -> TestBank.pay("useCN=CHATS", "amount=1", "incomeAccName=A", "incomeCountry="));
        assertNull(EBContext.getContext().getThrowableAfterSend());
    }

    @Test
    void explanationIsSplitIntoTwoLinesOf35() throws Exception {
        // Eight copies of a 10-character block give 80 characters. The two 35-character lines
        // cover characters 0 to 70, and the last 10 are not asserted on.
        String explanation = String.join("", Collections.nCopies(8, "abcdefghi "));
        // All three pay classes are expected to split the explanation the same way.
        for (AbstractPayImpl pay : Arrays.asList(new ACTPayImpl(), new RTGSPayment(), new TTPayImpl())) {
            JSONArray lines = sent(pay, "amount=1", "incomeAccName=A", "incomeCountry=HK", "explanation=" + explanation)
                    .getJSONObject("rmtInf").getJSONArray("paymentDetails");
            assertEquals(explanation.substring(0, 35), lines.getJSONObject(0).getString("paymentDetail"), pay.getClass().getSimpleName());
            assertEquals(explanation.substring(35, 70), lines.getJSONObject(1).getString("paymentDetail"), pay.getClass().getSimpleName());
        }
    }

    @Test
    void payerCountryComesFromTheAccountUnlessOverridden() {
        // With no dbs_dc_acc_ctry set, the code is expected to come from the country name passed
        // in: Hong Kong SAR China gives HK.
        assertEquals("HK", DBS_DC_Packer.getPayerCountry(TestBank.ACCOUNT, "Hong Kong SAR China"));
        // The setting key is the setting name plus the account number. Once set, its value is
        // expected to win over the country passed in.
        TestBank.set("dbs_dc_acc_ctry." + TestBank.ACCOUNT, "HB");
        try {
            assertEquals("HB", DBS_DC_Packer.getPayerCountry(TestBank.ACCOUNT, "HK"));
            // Even with the override set, an unknown country name is still expected to be refused.
            assertThrows(EBServiceException.class, () -> DBS_DC_Packer.getPayerCountry(TestBank.ACCOUNT, "Atlantis"));
        } finally {
            // Emptying the setting brings back the lookup from the account country for later tests
            // in this class.
            TestBank.set("dbs_dc_acc_ctry." + TestBank.ACCOUNT, "");
        }
    }

    @Test
    void aRefusedRequestBecomesTheBanksError() throws Exception {
        // With this key id the gateway answers 401 Invalid x-api-key.
        TestBank.set("dbs_dc_key-id." + TestBank.ACCOUNT, "wrong-key");
        try {
            EBServiceException error = assertThrows(EBServiceException.class,
                    () -> new TodayBalanceImpl().balance(new BankBalanceRequest(DbsExample.account(), "HKD")));
            // The balance job is expected to throw, with the HTTP code and the bank's text in the
            // message.
            assertTrue(error.getMessage().contains("401") && error.getMessage().contains("Invalid x-api-key"), error.getMessage());
            EBContext.getContext().setThrowableAfterSend(null);
            PaymentInfo info = TestBank.pay("useCN=ACT", "amount=1", "incomeAccNo=" + TestBank.PAYEE, "incomeAccName=A");
            // For a payment, the same refusal is expected not to throw. Instead it lands in
            // throwableAfterSend, and the state is left null.
            assertNull(info.getState());
            assertTrue(EBContext.getContext().getThrowableAfterSend().getMessage().contains("401"));
        } finally {
            // The finally puts the correct key id back so later tests in this class can reach the
            // bank.
            TestBank.set("dbs_dc_key-id." + TestBank.ACCOUNT, "hk-org-001-api-key");
        }
    }

    @Test
    void paymentStatusesAreRecordedByReference() throws Exception {
        // There are five infos, A to E, and five responses, for A, B, C, D and X. X matches no
        // info, and E has no response, so E keeps its null state.
        List<PaymentInfo> infos = Arrays.asList(DbsExample.payment("bankDetailSeqId=A"), DbsExample.payment("bankDetailSeqId=B"),
                DbsExample.payment("bankDetailSeqId=C"), DbsExample.payment("bankDetailSeqId=D"), DbsExample.payment("bankDetailSeqId=E"));
        DBS_DC_Parser.parsePay(infos, TestBank.seal("{\"txnResponses\":[" + response("A", "ACSP") + "," + response("B", "ACCC") + ","
                + response("C", "RJCT") + "," + response("D", "ACTC") + "," + response("X", "ACSP") + "]}"));
        // ACSP and ACCC give SUCCESS, RJCT gives FAIL, and ACTC falls through to PROCESSING.
        assertEquals(Arrays.asList(PaymentState.SUCCESS, PaymentState.SUCCESS, PaymentState.FAIL, PaymentState.PROCESSING, null),
                Arrays.asList(infos.get(0).getState(), infos.get(1).getState(), infos.get(2).getState(), infos.get(3).getState(), infos.get(4).getState()));
        assertEquals("RJCT", infos.get(2).getBankStatus());
        // bankMsg is the txnStatusDescription, which response builds as text plus the status.
        assertEquals("text RJCT", infos.get(2).getBankMsg());
        EBServiceException error = assertThrows(EBServiceException.class,
                () -> DBS_DC_Parser.parsePay(infos, TestBank.seal("{\"error\":{\"code\":\"E42\",\"description\":\"Bad header\"}}")));
        assertTrue(error.getMessage().contains("E42") && error.getMessage().contains("Bad header"), error.getMessage());
    }

    private static String response(String reference, String status) {
        return "{\"customerReference\":\"" + reference + "\",\"txnStatus\":\"" + status + "\",\"txnStatusDescription\":\"text " + status + "\"}";
    }

    @Test
    void decryptionFindsAConfiguredPgpVersion() throws Exception {
        // The sealed text carries the version string held in PgpHelper.v71.
        String sealed = TestBank.seal("{\"ok\":1}");
        assertEquals("{\"ok\":1}", PgpHelper.decry(sealed));
        String upgraded = sealed.replace(PgpHelper.v71, "BCPG v1.80");
        // When the version string is swapped for BCPG v1.80, decryption is expected to fail while
        // no setting names that version.
        assertThrows(Exception.class, () -> PgpHelper.decry(upgraded));
        // Once dbs_dc_pgp_version names BCPG v1.80, the same text is expected to decrypt. The
        // finally empties the setting again.
        TestBank.set("dbs_dc_pgp_version", "BCPG v1.80");
        try {
            assertEquals("{\"ok\":1}", PgpHelper.decry(upgraded));
        } finally {
            TestBank.set("dbs_dc_pgp_version", "");
        }
    }
}
