/*
 * Declares the bank-specific settings for the DBS_HKN channel and reads them back. Four
 * PropertyConfigItem constants are built once when the class loads, each with a storage key and a
 * localized name and description. Three are flagged isAccNo and are read per account number
 * through getCurrentValueWithObjectID, while the PGP version item is read as one global value.
 * getAllPropertyConfigItems adds these four, plus the inherited BANK_SWIFT_CODE, to the common
 * additional items so the framework can present and store them.
 */
package kd.ebg.aqap.banks.dbs.hkn;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {

    /**
     * Per-account value that is sent as orgId in every request header and as the X-DBS-ORG_ID HTTP
     * header. The resource key BankBusinessConfig_0 serves as both its name and its single
     * description line.
     */
    public static final PropertyConfigItem dbs_dc_company_id = PropertyConfigItem.builder().key("dbs_dc_company_id")
            .mlName(new MultiLangEnumBridge(ResManager.loadKDString("COMPANY ID（银行提供）", "BankBusinessConfig_0", "ebg-aqap-banks-dbs-hkn", new Object[0]), "BankBusinessConfig_0", "ebg-aqap-banks-dbs-hkn"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge(ResManager.loadKDString("COMPANY ID（银行提供）", "BankBusinessConfig_0", "ebg-aqap-banks-dbs-hkn", new Object[0]), "BankBusinessConfig_0", "ebg-aqap-banks-dbs-hkn")
            )).isAccNo(true).build();

    /**
     * The stored key is the literal "dbs_dc_key-id", with a hyphen, which differs from the field
     * name. Saved values are looked up under that exact string, so changing it detaches existing
     * settings. The value is sent as the x-api-key HTTP header.
     */
    public static final PropertyConfigItem dbs_dc_key_id = PropertyConfigItem.builder().key("dbs_dc_key-id")
            .mlName(new MultiLangEnumBridge(ResManager.loadKDString("KEY-ID（银行提供）", "BankBusinessConfig_1", "ebg-aqap-banks-dbs-hkn", new Object[0]), "BankBusinessConfig_1", "ebg-aqap-banks-dbs-hkn"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge(ResManager.loadKDString("KEY-ID（银行提供）", "BankBusinessConfig_1", "ebg-aqap-banks-dbs-hkn", new Object[0]), "BankBusinessConfig_1", "ebg-aqap-banks-dbs-hkn")
            )).isAccNo(true).build();

    /**
     * Optional per-account override for the ctry field of the request header. When it is blank,
     * DBS_DC_Packer.getPayerCountry falls back to the two-letter code looked up from the account's
     * country.
     */
    public static final PropertyConfigItem dbs_dc_acc_ctry = PropertyConfigItem.builder().key("dbs_dc_acc_ctry")
            .mlName(new MultiLangEnumBridge("账户开户地区码", "BankBusinessConfig_2", "ebg-aqap-banks-dbs-hkn"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("账户开户地区码，如：HB。", "BankBusinessConfig_3", "ebg-aqap-banks-dbs-hkn"),
                    new MultiLangEnumBridge("该参数影响接口及字段：所有业务请求头内的ctry字段。", "BankBusinessConfig_4", "ebg-aqap-banks-dbs-hkn"),
                    new MultiLangEnumBridge("ACT、RTGS和TT付款接口的rmtInf/senderParty/bankCtryCode。", "BankBusinessConfig_5", "ebg-aqap-banks-dbs-hkn"),
                    new MultiLangEnumBridge("如该参数为空，默认根据账户开户地区映射。", "BankBusinessConfig_6", "ebg-aqap-banks-dbs-hkn")
            )).isAccNo(true).build();

    /**
     * Global rather than per account: it has no isAccNo flag, and getDbsPgpVersion reads it with
     * getCurrentValue. Its description says it is normally left unset.
     */
    public static final PropertyConfigItem dbs_dc_pgp_version = PropertyConfigItem.builder().key("dbs_dc_pgp_version")
            .mlName(new MultiLangEnumBridge("银行PGP加密版本号", "BankBusinessConfig_10", "ebg-aqap-banks-dbs-hkn"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("银行PGP加密版本号，用于定位银行返回的PGP密文版本号位置，适用于银行升级PGP版本后解密报文报错，默认不需要配置。", "BankBusinessConfig_11", "ebg-aqap-banks-dbs-hkn")
            )).build();


    public static String getDbsPgpVersion() {
        return dbs_dc_pgp_version.getCurrentValue();
    }

    /**
     * Returns the value stored for this exact account number, so callers must pass the same accNo
     * that the request uses.
     */
    public static String getCompanyId(String accNo){
        return dbs_dc_company_id.getCurrentValueWithObjectID(accNo);
    }

    public static String getApiKeyId(String accNo){
        return dbs_dc_key_id.getCurrentValueWithObjectID(accNo);
    }

    public static String getAccCtry(String accNo){
        return dbs_dc_acc_ctry.getCurrentValueWithObjectID(accNo);
    }

    @Override
    public String getBankVersionID() {
        return "DBS_HKN";
    }

    @Override
    public boolean isForeignBank() {
        return true;
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // The parent supplies the base list with all three flags false. The DBS items are appended
        // after it, so they appear in this order at the end.
        List<PropertyConfigItem> propertyConfigItems = getBankAddtionalPropertyConfigItems(false, false, false);
        List<PropertyConfigItem> dbsPropertyConfigItems = Lists.newArrayList(
                BankBusinessConfig.dbs_dc_company_id,
                BankBusinessConfig.dbs_dc_key_id,
                BankBusinessConfig.dbs_dc_acc_ctry,
                BankBusinessConfig.BANK_SWIFT_CODE,
                BankBusinessConfig.dbs_dc_pgp_version
                );
        propertyConfigItems.addAll(dbsPropertyConfigItems);
        return propertyConfigItems;
    }
}
