/*
 * Stand-in for the host platform's message texts.
 */
package kd.ebg.aqap.business.util;

public class ShowTipUtil {

    public static String getResponseErrorTips(String code, String message) {
        return String.format("Bank response: %s %s", code, message);
    }
}
