/*
 * Stand-in for the host platform's payment: what the host fills for one payment, and the state,
 * bank status and bank message that a pay or query class records on it.
 */
package kd.ebg.aqap.common.model;

import java.math.BigDecimal;

public class PaymentInfo {

    private String accNo;
    private String accName;
    private String accCountry;
    private String currency;
    private String isoCurrencyCode;
    private BigDecimal amount;
    private String bankDetailSeqId;
    private String incomeAccName;
    private String incomeAccNo;
    private String incomeCountry;
    private String incomeSwiftCode;
    private String incomeAddress;
    private String incomeCity;
    private String explanation;
    private String useCN;
    private String subBizType;
    private String payerFeeType;
    private String transactionRemarks;
    private boolean is2SameBank;
    private PaymentState state;
    private String bankStatus;
    private String bankMsg;

    public String getAccNo() {
        return accNo;
    }

    public String getAccName() {
        return accName;
    }

    public String getAccCountry() {
        return accCountry;
    }

    public String getCurrency() {
        return currency;
    }

    public String getIsoCurrencyCode() {
        return isoCurrencyCode;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getBankDetailSeqId() {
        return bankDetailSeqId;
    }

    public String getIncomeAccName() {
        return incomeAccName;
    }

    public String getIncomeAccNo() {
        return incomeAccNo;
    }

    public String getIncomeCountry() {
        return incomeCountry;
    }

    public String getIncomeSwiftCode() {
        return incomeSwiftCode;
    }

    public String getIncomeAddress() {
        return incomeAddress;
    }

    public String getIncomeCity() {
        return incomeCity;
    }

    public String getExplanation() {
        return explanation;
    }

    public String getUseCN() {
        return useCN;
    }

    public String getSubBizType() {
        return subBizType;
    }

    public String getPayerFeeType() {
        return payerFeeType;
    }

    public String getTransactionRemarks() {
        return transactionRemarks;
    }

    public boolean is2SameBank() {
        return is2SameBank;
    }

    public PaymentState getState() {
        return state;
    }

    public String getBankStatus() {
        return bankStatus;
    }

    public String getBankMsg() {
        return bankMsg;
    }

    public void setState(PaymentState state) {
        this.state = state;
    }

    public void setBankStatus(String bankStatus) {
        this.bankStatus = bankStatus;
    }

    public void setBankMsg(String bankMsg) {
        this.bankMsg = bankMsg;
    }
}
