/*
 * Stand-in for the host platform's setting item. The host stores the values; here they come from
 * the one set of values in RequestContextUtils: a global item under its key, a per-account item
 * under its key, a dot and the account number.
 */
package kd.ebg.aqap.common.framework.properties;

import java.util.List;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public class PropertyConfigItem {

    private String key;
    private MultiLangEnumBridge mlName;
    private List<MultiLangEnumBridge> mlDesc;
    private boolean accNo;

    public static Builder builder() {
        return new Builder();
    }

    public String getKey() {
        return key;
    }

    public MultiLangEnumBridge getMlName() {
        return mlName;
    }

    public boolean isAccNo() {
        return accNo;
    }

    public String getCurrentValue() {
        return RequestContextUtils.getBankParameterValue(key);
    }

    public String getCurrentValueWithObjectID(String objectID) {
        return RequestContextUtils.getBankParameterValue(key + "." + objectID);
    }

    public static class Builder {

        private final PropertyConfigItem item = new PropertyConfigItem();

        public Builder key(String key) {
            item.key = key;
            return this;
        }

        public Builder mlName(MultiLangEnumBridge mlName) {
            item.mlName = mlName;
            return this;
        }

        public Builder mlDesc(List<MultiLangEnumBridge> mlDesc) {
            item.mlDesc = mlDesc;
            return this;
        }

        public Builder isAccNo(boolean accNo) {
            item.accNo = accNo;
            return this;
        }

        public PropertyConfigItem build() {
            return item;
        }
    }
}
