/*
 * Stand-in for the host platform's bank account.
 */
package kd.ebg.egf.common.model.bank;

public class BankAcnt {

    private final String accNo;
    private final String accName;
    private final String bankName;
    private final String country;

    public BankAcnt(String accNo, String accName, String bankName, String country) {
        this.accNo = accNo;
        this.accName = accName;
        this.bankName = bankName;
        this.country = country;
    }

    public String getAccNo() {
        return accNo;
    }

    public String getAccName() {
        return accName;
    }

    public String getBankName() {
        return bankName;
    }

    public String getCountry() {
        return country;
    }
}
