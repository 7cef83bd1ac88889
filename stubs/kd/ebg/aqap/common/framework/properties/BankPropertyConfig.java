/*
 * Stand-in for the host platform's base of a bank's settings. The host adds its optional common
 * items for each flag that is set; the stand-in has none of them, so the base list starts empty.
 */
package kd.ebg.aqap.common.framework.properties;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public abstract class BankPropertyConfig {

    public static final PropertyConfigItem BANK_SWIFT_CODE = PropertyConfigItem.builder().key("bank_swift_code")
            .mlName(new MultiLangEnumBridge("SWIFT CODE", "BankPropertyConfig_0", "ebg-aqap-common")).build();

    public abstract String getBankVersionID();

    public abstract boolean isForeignBank();

    public abstract List<PropertyConfigItem> getAllPropertyConfigItems();

    protected List<PropertyConfigItem> getBankAddtionalPropertyConfigItems(boolean flag1, boolean flag2, boolean flag3) {
        return new ArrayList<>();
    }
}
