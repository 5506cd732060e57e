/*
 * Maps small integer codes to parameter key names, filled once in the static initializer and then
 * only read. keyName returns "" for any code not in the table, for example 7, or 9 through 19, so
 * callers never get null.
 */
package com.fx.player.media;

import java.util.HashMap;
import java.util.Map;

public final class ParamKeys {
    private static final Map<Integer, String> KEY_NAMES;

    static {
        HashMap hashMap = new HashMap();
        KEY_NAMES = hashMap;
        hashMap.put(0, "url");
        KEY_NAMES.put(1, "title");
        KEY_NAMES.put(2, "useragent");
        KEY_NAMES.put(3, "referer");
        KEY_NAMES.put(4, "cookie");
        KEY_NAMES.put(5, "origin");
        KEY_NAMES.put(6, "key");
        KEY_NAMES.put(8, "server_type");
        KEY_NAMES.put(20, "_fxp");
        KEY_NAMES.put(21, "_fxk");
        KEY_NAMES.put(22, "_fxv");
        KEY_NAMES.put(23, "_fxs");
    }

    private ParamKeys() {
    }

    /**
     * The int is boxed for the lookup; a code with no entry falls back to "".
     */
    public static String keyName(int i) {
        String str = KEY_NAMES.get(Integer.valueOf(i));
        return str != null ? str : "";
    }
}
