/*
 * Stand-in for the host platform's multi-language text: the text with its resource key.
 */
package kd.ebg.egf.common.framework.lang;

public class MultiLangEnumBridge {

    private final String description;

    public MultiLangEnumBridge(String description, String key, String resource) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
