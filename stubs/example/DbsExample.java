/*
 * Stand-in for the host platform, which loads this plug-in, fills the request context and calls
 * its classes. This example does that part and no more: it loads example.properties (bank
 * parameters, setting values, the account), trusts the gateway stand-in's key store and runs one
 * job per command: config | balance | detail FROM TO | pay key=value... | query SEQ | ack SEQ
 * Run: mvn -q compile exec:java -Dexec.args="balance"
 */
package example;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import kd.ebg.aqap.banks.dbs.hkn.BankBusinessConfig;
import kd.ebg.aqap.banks.dbs.hkn.services.DBS_DC_Packer;
import kd.ebg.aqap.banks.dbs.hkn.services.balance.TodayBalanceImpl;
import kd.ebg.aqap.banks.dbs.hkn.services.detail.HisDetailImpl;
import kd.ebg.aqap.banks.dbs.hkn.services.payment.inner.ACTPayImpl;
import kd.ebg.aqap.banks.dbs.hkn.services.payment.outer.RTGSPayment;
import kd.ebg.aqap.banks.dbs.hkn.services.payment.oversea.TTPayImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.model.bank.BankAcnt;

public class DbsExample {

    /** The pay classes in the order the host asks their match. */
    public static final List<IPay> PAY_CLASSES = Arrays.asList(new ACTPayImpl(), new RTGSPayment(), new TTPayImpl());

    private static Properties settings;

    public static void main(String[] args) throws Exception {
        host(load("stubs/example.properties"));
        try {
            System.out.println(run(args));
        } catch (EBServiceException e) {
            System.out.println(e.getMessage());
        }
    }

    /** A settings file, read as UTF-8. */
    public static Properties load(String path) throws IOException {
        Properties properties = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        return properties;
    }

    /** Fills the host stand-ins from the settings and trusts the gateway's key store. */
    public static void host(Properties properties) {
        settings = properties;
        RequestContextUtils.putAll(properties);
        System.setProperty("javax.net.ssl.trustStore", properties.getProperty("trustStore"));
        System.setProperty("javax.net.ssl.trustStorePassword", properties.getProperty("trustStorePassword"));
    }

    public static String run(String... args) throws Exception {
        StringBuilder out = new StringBuilder();
        String command = args.length == 0 ? "" : args[0];
        if ("config".equals(command)) {
            for (PropertyConfigItem item : new BankBusinessConfig().getAllPropertyConfigItems()) {
                String value = item.isAccNo() ? item.getCurrentValueWithObjectID(account().getAccNo()) : item.getCurrentValue();
                out.append(String.format("%s (%s): %s%n", item.getKey(), item.getMlName().getDescription(), value));
            }
        } else if ("balance".equals(command)) {
            for (BalanceInfo info : new TodayBalanceImpl().balance(new BankBalanceRequest(account(), currency())).getBalances()) {
                out.append(String.format("%s %s ledger %s available %s%n", info.getBankAcnt().getAccNo(), info.getBankCurrency(),
                        info.getCurrentBalance(), info.getAvailableBalance()));
            }
        } else if ("detail".equals(command)) {
            BankDetailRequest request = new BankDetailRequest(account(), currency(), LocalDate.parse(args[1]), LocalDate.parse(args[2]));
            for (DetailInfo info : new HisDetailImpl().hisDetail(request).getDetails()) {
                out.append(String.format("%s debit %s credit %s %s %s %s %s%n", info.getTransTime(), info.getDebitAmount(),
                        info.getCreditAmount(), info.getCurrency(), info.getOppAccNo(), info.getOppAccName(), info.getExplanation()));
            }
        } else if ("pay".equals(command)) {
            PaymentInfo info = payment(Arrays.copyOfRange(args, 1, args.length));
            IPay pay = route(info);
            EBContext.getContext().setThrowableAfterSend(null);
            pay.pay(new BankPayRequest(Collections.singletonList(info)));
            Throwable error = EBContext.getContext().getThrowableAfterSend();
            out.append(pay.getClass().getSimpleName()).append(' ').append(status(info)).append(error == null ? "" : " error: " + error.getMessage());
        } else if ("query".equals(command)) {
            PaymentInfo info = payment("bankDetailSeqId=" + args[1]);
            PAY_CLASSES.get(0).defaultQueryClass().newInstance().query(new BankPayRequest(Collections.singletonList(info)));
            out.append(status(info));
        } else if ("ack".equals(command)) {
            out.append(DBS_DC_Packer.packAck(payment("bankDetailSeqId=" + args[1])));
        } else {
            out.append("commands: config | balance | detail FROM TO | pay key=value... | query SEQ | ack SEQ");
        }
        return out.toString();
    }

    public static BankAcnt account() {
        return new BankAcnt(settings.getProperty("account.accNo"), settings.getProperty("account.accName"),
                settings.getProperty("account.bankName"), settings.getProperty("account.country"));
    }

    private static String currency() {
        return settings.getProperty("account.currency");
    }

    /** A payment from the account with a new bankDetailSeqId; each key=value sets the PaymentInfo field of that name. */
    public static PaymentInfo payment(String... pairs) throws ReflectiveOperationException {
        BankAcnt account = account();
        List<String> all = new ArrayList<>(Arrays.asList("accNo=" + account.getAccNo(), "accName=" + account.getAccName(),
                "accCountry=" + account.getCountry(), "currency=" + currency(), "isoCurrencyCode=" + currency(),
                "bankDetailSeqId=" + Sequence.genSequence()));
        all.addAll(Arrays.asList(pairs));
        PaymentInfo info = new PaymentInfo();
        for (String pair : all) {
            String[] keyValue = pair.split("=", 2);
            Field field = PaymentInfo.class.getDeclaredField(keyValue[0]);
            field.setAccessible(true);
            Class<?> type = field.getType();
            field.set(info, type == BigDecimal.class ? new BigDecimal(keyValue[1]) : type == boolean.class ? Boolean.valueOf(keyValue[1]) : keyValue[1]);
        }
        return info;
    }

    /** The first pay class whose match is true, as the host routes a payment. */
    public static IPay route(PaymentInfo info) {
        return PAY_CLASSES.stream().filter(pay -> pay.match(info)).findFirst()
                .orElseThrow(() -> EBExceiptionUtil.serviceException("No payment class matches useCN " + info.getUseCN()));
    }

    private static String status(PaymentInfo info) {
        return String.format("%s %s %s %s", info.getBankDetailSeqId(), info.getState(), info.getBankStatus(), info.getBankMsg());
    }
}
