/*
 * Stand-in for the host platform's payment service: the host sends a payment to the one whose
 * match is true, in batches of getBatchSize, and queries it through defaultQueryClass.
 */
package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public interface IPay {

    EBBankPayResponse pay(BankPayRequest request);

    int getBatchSize();

    Class<? extends IQueryPay> defaultQueryClass();

    boolean match(PaymentInfo paymentInfo);
}
