/*
 * Multimap over a LinkedHashMap whose buildMap returns the inherited backingMap itself instead of
 * creating a new map.
 */
package app.bridge;

import java.util.LinkedHashMap;

public final class LinkedMapMultimap extends MultimapBase implements MapSupplier {

    public LinkedMapMultimap(LinkedHashMap linkedHashMap) {
        super(linkedHashMap);
    }

    @Override
    public final Object buildMap() {
        return backingMap;
    }
}
