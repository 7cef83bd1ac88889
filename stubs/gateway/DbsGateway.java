/*
 * Stand-in for the DBS Hong Kong HTTPS gateway, which cannot be reached from here. It serves on
 * localhost with its own settings (gateway.properties: port, key folder, orgId/api-key pairs,
 * accounts) and does the bank's work in memory: it checks x-api-key and X-DBS-ORG_ID, decrypts
 * the request with the bank's PGP secret key, answers balance, payment (ACT, RTGS, TT), status and
 * statement requests from its ledger, and replies signed and encrypted to the customer's key.
 * On first start it makes the missing keys: both PGP key pairs and a TLS key store (keytool).
 * Start: mvn -q compile exec:java -Dexec.mainClass=gateway.DbsGateway
 */
package gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import kd.ebg.aqap.proxy.oversea.utils.PgpHelper;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

public class DbsGateway {

    private final Properties settings;
    private final File keyDir;
    private final char[] password;
    private final PgpHelper pgp = PgpHelper.getInstance();
    /**
     * This stub keeps balances, ledger entries and payment replies only in memory, so a restart
     * puts every account back to its configured balance and forgets every customerReference,
     * whereas a bank keeps its ledger and past payments across restarts.
     */
    private final Map<String, Account> accounts = new HashMap<>();
    /** Payment replies by orgId and customerReference. */
    private final Map<String, JSONObject> payments = new HashMap<>();

    public DbsGateway(Properties settings) {
        this.settings = settings;
        this.keyDir = new File(settings.getProperty("keyDir"));
        this.password = settings.getProperty("keyPassword").toCharArray();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("account.")) {
                String[] account = settings.getProperty(name).split(",");
                accounts.put(name.substring("account.".length()), new Account(account[0].trim(), account[1].trim(), new BigDecimal(account[2].trim())));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(args.length > 0 ? args[0] : "stubs/gateway.properties"), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        System.out.println("DBS gateway stand-in on https://localhost:" + new DbsGateway(settings).start());
    }

    /** Makes the missing keys, starts serving and returns the port. */
    public int start() throws Exception {
        makeKeys();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file("gateway.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.getProperty("port"))), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, error("500", "Gateway error: " + e));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws Exception {
        String orgId = exchange.getRequestHeaders().getFirst("X-DBS-ORG_ID");
        String apiKey = exchange.getRequestHeaders().getFirst("x-api-key");
        if (apiKey == null || !apiKey.equals(settings.getProperty("apiKey." + orgId))) {
            reply(exchange, 401, error("401", "Invalid x-api-key or X-DBS-ORG_ID"));
            return;
        }
        String request;
        try {
            request = open(exchange.getRequestBody());
        } catch (PGPException | IOException e) {
            reply(exchange, 400, error("400", "Request cannot be decrypted: " + e.getMessage()));
            return;
        }
        reply(exchange, 200, seal(answer(orgId, JSONObject.parseObject(request)).toJSONString()));
    }

    /** A customer's request, decrypted with the bank's secret key. */
    public String open(InputStream armored) throws IOException, PGPException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (InputStream key = new FileInputStream(file("bank-secret.asc"))) {
            pgp.decryptStream(armored, plain, key, password);
        }
        return plain.toString("UTF-8");
    }

    /** A reply, signed with the bank's secret key and encrypted to the customer's public key. */
    public String seal(String json) throws IOException, PGPException {
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        try (InputStream customerKey = new FileInputStream(file("customer-public.asc"));
             InputStream bankKey = new FileInputStream(file("bank-secret.asc"))) {
            pgp.encryptAndSign(sealed, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                    pgp.readPublicKey(customerKey), pgp.findSecretKey(pgp.readSecretKey(bankKey), password));
        }
        return sealed.toString("US-ASCII");
    }

    private synchronized JSONObject answer(String orgId, JSONObject request) {
        if (request.containsKey("accountBalInfo")) {
            return balance(orgId, request.getJSONObject("accountBalInfo"));
        }
        if (request.containsKey("txnInfoDetails")) {
            return pay(orgId, request.getJSONObject("txnInfoDetails").getJSONArray("txnInfo").getJSONObject(0));
        }
        if (request.containsKey("txnEnquiry")) {
            return enquiry(orgId, request.getJSONObject("txnEnquiry").getString("customerReference"));
        }
        return statement(orgId, request.getJSONObject("txnInfo"));
    }

    private JSONObject balance(String orgId, JSONObject accountBalInfo) {
        Account account = account(orgId, accountBalInfo.getString("accountNo"));
        if (account == null) {
            return obj("accountBalResponse", obj("enqStatus", "RJCT", "enqStatusDescription", "Account not found"));
        }
        String balance = account.balance.toPlainString();
        // This stub reports the ledger and available balance as the same figure because it has no
        // holds or uncleared items, while a bank's available balance can differ from its ledger
        // balance.
        return obj("accountBalResponse", obj("enqStatus", "ACSP", "clsLedgerBal", balance, "clsAvailableBal", balance));
    }

    private JSONObject pay(String orgId, JSONObject txnInfo) {
        String reference = txnInfo.getString("customerReference");
        String type = txnInfo.getString("txnType");
        JSONObject sender = txnInfo.getJSONObject("senderParty");
        JSONObject receiver = txnInfo.getJSONObject("receivingParty");
        Account payer = account(orgId, sender.getString("accountNo"));
        Account payee = accounts.get(receiver.getString("accountNo"));
        BigDecimal amount = new BigDecimal(txnInfo.getString("txnAmount"));
        boolean duplicate = payments.containsKey(orgId + ":" + reference);
        String reason = duplicate ? "Duplicate customerReference"
                : payer == null ? "Debit account not found"
                : !payer.currency.equals(txnInfo.getString("txnCcy")) ? "Currency does not match the debit account"
                : payer.balance.compareTo(amount) < 0 ? "Insufficient funds"
                : "ACT".equals(type) && payee == null ? "Payee account not found" : null;
        JSONObject response = reason != null ? txnResponse(reference, "RJCT", reason)
                : "ACT".equals(type) ? txnResponse(reference, "ACSP", "Settled") : txnResponse(reference, "ACTC", "Accepted");
        if (!duplicate) {
            payments.put(orgId + ":" + reference, response);
        }
        if (reason == null) {
            StringBuilder explanation = new StringBuilder();
            JSONArray paymentDetails = txnInfo.getJSONObject("rmtInf").getJSONArray("paymentDetails");
            for (int i = 0; i < paymentDetails.size(); i++) {
                explanation.append(paymentDetails.getJSONObject(i).getString("paymentDetail"));
            }
            payer.balance = payer.balance.subtract(amount);
            payer.book(amount, "DBIT", obj("cdtr", obj("nm", receiver.getString("name")),
                    "cdtrAcct", obj("id", obj("othr", obj("id", receiver.getString("accountNo"))))), explanation);
            if ("ACT".equals(type)) {
                payee.balance = payee.balance.add(amount);
                payee.book(amount, "CRDT", obj("dbtr", obj("nm", sender.getString("name"),
                        "id", obj("orgId", obj("othr", obj("id", sender.getString("accountNo")))))), explanation);
            }
        }
        return obj("txnResponses", list(response));
    }

    /** An accepted RTGS or TT payment settles when it is first queried. */
    private JSONObject enquiry(String orgId, String reference) {
        JSONObject response = payments.get(orgId + ":" + reference);
        if (response == null) {
            response = txnResponse(reference, "RJCT", "Transaction not found");
        } else if ("ACTC".equals(response.getString("txnStatus"))) {
            response.put("txnStatus", "ACSP");
            response.put("txnStatusDescription", "Settled");
        }
        return obj("txnResponses", list(response));
    }

    private JSONObject statement(String orgId, JSONObject txnInfo) {
        Account account = account(orgId, txnInfo.getString("accountNo"));
        if (account == null) {
            return obj("txnEnqResponse", obj("enqStatus", "RJCT", "enqStatusDescription", "Account not found"));
        }
        String day = LocalDate.parse(txnInfo.getString("bizDate"), DateTimeFormatter.BASIC_ISO_DATE).toString();
        JSONArray ntry = new JSONArray();
        // A statement from this stub lists only the entries it booked itself since it started, so
        // the configured opening balances have no entries behind them, unlike a bank statement,
        // which covers all of the account's movements on that day.
        for (JSONObject entry : account.entries) {
            if (entry.getJSONObject("bookgDt").getString("dtTm").startsWith(day)) {
                ntry.add(entry);
            }
        }
        if (ntry.isEmpty()) {
            return obj("txnEnqResponse", obj("enqStatus", "RJCT", "enqStatusDescription", "No statement available"));
        }
        return obj("txnEnqResponse", obj("enqStatus", "ACSP",
                "statements", list(obj("bkToCstmrStmt", obj("stmt", list(obj("ntry", ntry)))))));
    }

    /** The account, when the gateway holds it and it belongs to orgId. */
    private Account account(String orgId, String accountNo) {
        Account account = accounts.get(accountNo);
        return account != null && account.owner.equals(orgId) ? account : null;
    }

    private static JSONObject txnResponse(String reference, String status, String description) {
        return obj("customerReference", reference, "txnStatus", status, "txnStatusDescription", description);
    }

    private static String error(String code, String description) {
        return obj("error", obj("code", code, "description", description)).toJSONString();
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static JSONArray list(Object item) {
        return new JSONArray(Collections.singletonList(item));
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private File file(String name) {
        return new File(keyDir, name);
    }

    private void makeKeys() throws Exception {
        keyDir.mkdirs();
        for (String owner : new String[] {"customer", "bank"}) {
            if (!file(owner + "-secret.asc").exists()) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                PGPKeyPair pair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
                PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
                PGPSecretKey key = new PGPSecretKey(PGPSignature.POSITIVE_CERTIFICATION, pair, owner, sha1, null, null,
                        new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                        new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build(password));
                armor(owner + "-public.asc", key.getPublicKey()::encode);
                armor(owner + "-secret.asc", key::encode);
            }
        }
        if (!file("gateway.p12").exists()) {
            String storePassword = new String(password);
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file("gateway.p12").getPath(),
                    "-storepass", storePassword, "-keypass", storePassword).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + file("gateway.p12"));
            }
        }
    }

    private void armor(String name, Encoder encoder) throws IOException {
        try (OutputStream out = new FileOutputStream(file(name)); ArmoredOutputStream armored = new ArmoredOutputStream(out)) {
            encoder.encode(armored);
        }
    }

    private interface Encoder {
        void encode(OutputStream out) throws IOException;
    }

    private static class Account {
        final String owner;
        final String currency;
        BigDecimal balance;
        final List<JSONObject> entries = new ArrayList<>();

        Account(String owner, String currency, BigDecimal balance) {
            this.owner = owner;
            this.currency = currency;
            this.balance = balance;
        }

        void book(BigDecimal amount, String indicator, JSONObject parties, CharSequence explanation) {
            entries.add(obj("amt", obj("value", amount.toPlainString(), "ccy", currency), "cdtDbtInd", indicator,
                    "ntryDtls", list(obj("txDtls", list(obj("rltdPties", parties)))),
                    "bookgDt", obj("dtTm", OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"))),
                    "addtlNtryInf", explanation.toString()));
        }
    }
}
