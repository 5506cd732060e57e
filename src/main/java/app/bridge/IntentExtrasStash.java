/*
 * Keeps Intent extras in a process-wide in-memory map keyed by a random token, so that only the
 * token travels in the Intent. attachExtras calls stashExtras, which converts the values and
 * stores them with a ten-minute expiry. restoreExtras removes the entry, checks that it has not
 * expired, and writes its values back as typed extras. extractExtras and toStorableValue reduce
 * values to String, Boolean, Integer, Long or a HashMap of strings. Expired entries are purged
 * each time new extras are stashed.
 */
package app.bridge;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class IntentExtrasStash {
    public static final String tokenKey;
    public static final SecureRandom random;
    /**
     * Maps token strings to StashEntry objects and is shared by all callers in the process.
     */
    public static final ConcurrentHashMap stash;

    public static void attachExtras(Intent intent, HashMap hashMap) {
        String token = stashExtras(hashMap);
        intent.putExtra(tokenKey, token);
    }

    /**
     * Copies every non-null extra except the token key through toStorableValue; a null intent or
     * missing extras gives an empty map.
     */
    public static HashMap extractExtras(Intent intent) {
        HashMap values = new HashMap();
        if (intent != null && intent.getExtras() != null) {
            BaseBundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                if (tokenKey.equals(key)) {
                    continue;
                }
                Object value = extras.get(key);
                if (value != null) {
                    values.put(key, toStorableValue(value));
                }
            }
        }
        return values;
    }

    /**
     * A Map becomes a new HashMap of String.valueOf keys and values, dropping pairs where either
     * is null; any other unlisted type becomes its String.valueOf text.
     */
    public static Object toStorableValue(Object value) {
        if (value instanceof String
                || value instanceof Boolean
                || value instanceof Integer) {
            return value;
        }
        if (value instanceof Long) {
            return value;
        }
        if (value instanceof Map) {
            Map sourceMap = (Map) value;
            HashMap stringMap = new HashMap();
            for (Map.Entry entry : (Set<Map.Entry>) sourceMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    String key = String.valueOf(entry.getKey());
                    String val = String.valueOf(entry.getValue());
                    stringMap.put(key, val);
                }
            }
            return stringMap;
        }
        return String.valueOf(value);
    }

    public static String stashExtras(HashMap map) {
        // This timestamp is used only for purging; the new entry's expiry reads the clock again.
        long currentTime = System.currentTimeMillis();
        ConcurrentHashMap concurrentHashMap = stash;
        // Drop stashed extras that have already expired
        Iterator iterator = concurrentHashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            if (((StashEntry) ((Map.Entry) iterator.next()).getValue()).expiresAt < currentTime) {
                iterator.remove();
            }
        }
        // Random token encoded with the URL-safe base64 alphabet
        byte[] randomBytes = new byte[18];
        random.nextBytes(randomBytes);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        // 18 bytes are 144 bits and (144 + 5) / 6 = 24, so the token is exactly 24 characters with
        // no leftover bits.
        StringBuilder stringBuilder = new StringBuilder((((randomBytes.length * 8) + 5) / 6));
        int bits = 0;
        int bitCount = 0;
        for (byte b : randomBytes) {
            // Only the low bitCount bits are read, so bits pushed out of the int's top never
            // matter. For a first byte of 0xFF, bits is 255 and bitCount drops to 2, giving index
            // (255 >> 2) & 63 = 63, which is '_'.
            bits = (bits << 8) | (b & 255);
            bitCount += 8;
            while (bitCount >= 6) {
                bitCount -= 6;
                stringBuilder.append(alphabet.charAt((bits >> bitCount) & 63));
            }
        }
        String token = stringBuilder.toString();
        HashMap storableMap = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                // Keys must be Strings, or this cast throws ClassCastException.
                String key = (String) entry.getKey();
                Object obj = toStorableValue(entry.getValue());
                storableMap.put(key, obj);
            }
        }
        // 600000 ms is ten minutes.
        concurrentHashMap.put(token, new StashEntry(storableMap, System.currentTimeMillis() + 600000L));
        return token;
    }

    public static void restoreExtras(Intent intent) {
        if (intent != null) {
            String tokenExtra = tokenKey;
            if (intent.hasExtra(tokenExtra)) {
                String token = intent.getStringExtra(tokenExtra);
                HashMap map = null;
                if (!(token == null || token.length() == 0)) {
                    // Removal makes each token usable once, even when the entry proves to be
                    // expired.
                    StashEntry stashed = (StashEntry) stash.remove(token);
                    if (!(stashed == null || stashed.expiresAt < System.currentTimeMillis())) {
                        map = new HashMap((Map) stashed.values);
                    }
                }
                if (map != null) {
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        String str = (String) entry.getKey();
                        Object value = entry.getValue();
                        if (!(str == null || value == null)) {
                            if (value instanceof Boolean) {
                                intent.putExtra(str, (Boolean) value);
                            } else if (value instanceof Integer) {
                                intent.putExtra(str, (Integer) value);
                            } else if (value instanceof Long) {
                                intent.putExtra(str, (Long) value);
                            } else if (value instanceof HashMap) {
                                // Converted nested maps are stored as Serializable extras.
                                intent.putExtra(str, (Serializable) value);
                            } else if (value instanceof Bundle) {
                                intent.putExtra(str, (Bundle) value);
                            } else {
                                // Strings, and any other type, are written back as String extras.
                                intent.putExtra(str, String.valueOf(value));
                            }
                        }
                    }
                    // The token extra is cleared only when a live entry was found; an unknown or
                    // expired token stays on the intent.
                    intent.removeExtra(tokenExtra);
                }
            }
        }
    }

    static {
        tokenKey = StringTable.get(23);
        random = new SecureRandom();
        stash = new ConcurrentHashMap();
    }
}
