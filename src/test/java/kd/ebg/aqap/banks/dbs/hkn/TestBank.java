package kd.ebg.aqap.banks.dbs.hkn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import example.DbsExample;
import gateway.DbsGateway;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;

/** Starts a gateway stand-in with a fresh ledger on a free port and joins the example's host to it. */
final class TestBank {

    static final String ACCOUNT = "0720001234567";
    static final String PAYEE = "0720007654321";
    private static File keys;
    private static DbsGateway gateway;

    static void start() throws Exception {
        Properties settings = DbsExample.load("stubs/gateway.properties");
        if (keys == null) {
            keys = Files.createTempDirectory("dbs-keys").toFile();
        }
        settings.setProperty("port", "0");
        settings.setProperty("keyDir", keys.getPath());
        gateway = new DbsGateway(settings);
        int port = gateway.start();
        Properties host = DbsExample.load("stubs/example.properties");
        host.setProperty("exchangePort", String.valueOf(port));
        host.setProperty("customPgpPriKey", new File(keys, "customer-secret.asc").getPath());
        host.setProperty("bankPgpPubKey", new File(keys, "bank-public.asc").getPath());
        host.setProperty("trustStore", new File(keys, "gateway.p12").getPath());
        DbsExample.host(host);
    }

    static void set(String key, String value) {
        RequestContextUtils.putAll(Collections.singletonMap(key, value));
    }

    /** A payment from the example's account, routed and paid as the host does. */
    static PaymentInfo pay(String... pairs) throws Exception {
        PaymentInfo info = DbsExample.payment(pairs);
        DbsExample.route(info).pay(new BankPayRequest(Collections.singletonList(info)));
        return info;
    }

    /** A reply signed and encrypted by the bank, its lines joined as DbsHelper reads it. */
    static String seal(String json) throws Exception {
        return gateway.seal(json).replaceAll("[\r\n]", "");
    }

    /** A request as the bank reads it. */
    static String open(String armored) throws Exception {
        return gateway.open(new ByteArrayInputStream(armored.getBytes(StandardCharsets.US_ASCII)));
    }
}
