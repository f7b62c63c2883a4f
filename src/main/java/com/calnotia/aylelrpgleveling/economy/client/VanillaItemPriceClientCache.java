/*
 * Keeps one static map of item-id prices. setPrices replaces the whole map, and a null argument
 * becomes an empty map. getPrice returns -1 for a null id or a missing entry, while getRawEntry
 * returns the stored Integer unfiltered.
 */
package com.calnotia.aylelrpgleveling.economy.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class VanillaItemPriceClientCache {

    private VanillaItemPriceClientCache() {
    }

    private static Map<String, Integer> prices = Collections.emptyMap();

    public static void setPrices(Map<String, Integer> newPrices) {
        prices = newPrices != null ? newPrices : Collections.emptyMap();
    }

    public static int getPrice(String itemId) {
        if (itemId == null) {
            return -1;
        }
        Integer price = prices.get(itemId);
        // A stored price of zero or below is also reported as -1, so 0 gives -1 and 25 gives 25.
        return price != null && price > 0 ? price : -1;
    }

    public static Integer getRawEntry(String key) {
        return key == null ? null : prices.get(key);
    }

    public static boolean isLoaded() {
        return !prices.isEmpty();
    }

    public static void clear() {
        prices = new HashMap<>();
    }
}
