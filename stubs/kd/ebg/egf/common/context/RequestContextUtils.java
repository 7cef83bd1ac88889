/*
 * Stand-in for the host platform's request context. The host fills it for each request; here one
 * set of values, filled by the host example or a test, serves every request: bank parameters by
 * name, the charset under "charset", and the setting items' values (PropertyConfigItem).
 */
package kd.ebg.egf.common.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RequestContextUtils {

    private static final Map<String, String> values = new ConcurrentHashMap<>();

    public static void putAll(Map<?, ?> newValues) {
        newValues.forEach((key, value) -> values.put(String.valueOf(key), String.valueOf(value)));
    }

    public static String getBankParameterValue(String name) {
        return values.get(name);
    }

    public static String getCharset() {
        return values.get("charset");
    }
}
