/*
 * Builds the entries of a player's server switcher, either one at a time through create or in bulk
 * from a JSON array through parseList. parseList fills each field from the entry's own key, or
 * from the fallback item when the key is absent, so the fallback supplies every default. Headers
 * are taken whole: an entry that has a headers object replaces the fallback's headers instead of
 * merging with them.
 */
package app.bridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One server of Media3PlayerActivity's switcher. servers_json is an array of objects keyed like
 * the launch extras: title, url, useragent, referer, origin, cookie, key, scheme, server_type,
 * type, script and headers (an object); a missing key takes the fallback's value.
 */
public final class ServerItem {
    public String title;
    public String url;
    public String useragent;
    public String referer;
    public String origin;
    public String cookie;
    public String key;
    public String scheme;
    public String serverType;
    public String playbackType;
    public String scraperScript;
    /**
     * Never null after create. It is a private copy, so later changes to the map passed in do not
     * reach the item.
     */
    public HashMap<String, String> headers;

    public static ServerItem create(String title, String url, String useragent, String referer, String origin,
                                    String cookie, String key, String scheme, String serverType, String playbackType,
                                    String scraperScript, HashMap<String, String> headers) {
        ServerItem item = new ServerItem();
        item.title = title;
        item.url = url;
        item.useragent = useragent;
        item.referer = referer;
        item.origin = origin;
        item.cookie = cookie;
        item.key = key;
        item.scheme = scheme;
        item.serverType = serverType;
        item.playbackType = playbackType;
        item.scraperScript = scraperScript;
        item.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
        return item;
    }

    /** The servers of the JSON; none for a blank or unreadable text. Entries that are not objects are skipped. */
    public static ArrayList<ServerItem> parseList(String json, ServerItem fallback) {
        ArrayList<ServerItem> items = new ArrayList<>();
        // Null, empty or whitespace-only text gives an empty list and never reads fallback.
        if (json == null || json.trim().isEmpty()) return items;
        try {
            // Text that is not a JSON array, such as an object, throws here and ends in the empty
            // list below.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject server = array.optJSONObject(i);
                if (server == null) continue;
                // From here on fallback must not be null. Its headers are used as they are, and
                // create then copies them.
                HashMap<String, String> headers = fallback.headers;
                JSONObject headerJson = server.optJSONObject("headers");
                if (headerJson != null) {
                    // This is a new map, not a copy of the fallback's. For {"headers":{"X-A":"1"}}
                    // the item gets only X-A and none of the fallback's headers.
                    headers = new HashMap<>();
                    for (Iterator<String> names = headerJson.keys(); names.hasNext(); ) {
                        String name = names.next();
                        // A header whose value is JSON null is left out. Numbers and booleans
                        // become their text, so 5 becomes "5".
                        if (!headerJson.isNull(name)) headers.put(name, String.valueOf(headerJson.get(name)));
                    }
                }
                items.add(create(text(server, "title", fallback.title), text(server, "url", fallback.url),
                        text(server, "useragent", fallback.useragent), text(server, "referer", fallback.referer),
                        text(server, "origin", fallback.origin), text(server, "cookie", fallback.cookie),
                        text(server, "key", fallback.key), text(server, "scheme", fallback.scheme),
                        text(server, "server_type", fallback.serverType), text(server, "type", fallback.playbackType),
                        text(server, "script", fallback.scraperScript), headers));
            }
        } catch (JSONException e) {
            // One bad entry discards the whole list, so the result holds either every entry or
            // none.
            items.clear();
        }
        return items;
    }

    /**
     * Returns the value of name as text, or fallback when the key is missing or JSON null. An
     * empty string in the JSON is kept, not replaced.
     */
    private static String text(JSONObject object, String name, String fallback) throws JSONException {
        return object.has(name) && !object.isNull(name) ? String.valueOf(object.get(name)) : fallback;
    }
}
