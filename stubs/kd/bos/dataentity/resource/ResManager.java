/*
 * Stand-in for the host platform's resource manager: the host looks the key up in the named
 * resource bundle; this stand-in has no bundles and returns the given text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String resource, Object... args) {
        return text;
    }
}
