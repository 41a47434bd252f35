/*
 * Builds a `Current` from the "current" entries of a raw result map. `extractFromBasicsMap` pulls
 * those entries out of the caller's map, renames the plain value to "name", and reshapes the rest
 * through `MQL.reformatParsedMqlResultToTree`. `fromMap` then reads the name, display name and
 * access flags from the result.
 */
package com.valmeno.utilsspring.utils.common.db;

import com.valmeno.utilsspring.utils.common.MQL;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class Current extends BasicProperty {
    /**
     * Maps each access name to whether it is granted. It stays null when the source map has no
     * "access" entry.
     */
    @Getter
    @Setter
    Map<String, Boolean> access;

    public Current(String name, String displayName) {
        super(name, displayName);
    }

    /**
     * Mutates `basics`: every key starting with "current" is removed from it, including longer
     * keys such as "current.x".
     */
    public static Current extractFromBasicsMap(Map<String, Object> basics) {
        Map<String, Object> currentMap = new HashMap<>();
        basics.forEach((key, value) -> {
            if (key.startsWith(Constants.SELECT_CURRENT)) {
                currentMap.put(key, value);
            }
        });
        // Keys are removed only after the `forEach` has finished, because removing inside it would
        // throw `ConcurrentModificationException`.
        for (String currentKey : currentMap.keySet()) {
            basics.remove(currentKey);
        }
        // A non-String value under "current" throws `ClassCastException` here.
        String name = (String) currentMap.get(Constants.SELECT_CURRENT);
        if (name != null) {
            currentMap.put(Constants.SELECT_NAME, name);
            currentMap.remove(Constants.SELECT_CURRENT);
        }
        Map<String,Object> formattedMap = MQL.reformatParsedMqlResultToTree(currentMap);
        // If the reshaped map holds a nested map under "current", its entries are lifted to the
        // top level so that `fromMap` finds them by plain key.
        Map<String,Object> current = (Map<String, Object>)formattedMap.get(Constants.SELECT_CURRENT);
        if (current != null) {
            formattedMap.putAll(current);
            formattedMap.remove(Constants.SELECT_CURRENT);
        }
        return fromMap(formattedMap);
    }

    public static Current fromMap(Map<String, Object> data) {
        Current current = new Current();
        current.setName((String) data.get("name"));
        current.setDisplayName((String) data.get("displayName"));
        // Values are read as strings. If the map holds a non-String value, the
        // `ClassCastException` surfaces in the loop below, not here.
        Map<String,String> accessParsed = (Map)data.get("access");
        if (accessParsed != null) {
            Map<String,Boolean> access = new HashMap<>();
            accessParsed.forEach((key, value) -> {
                // `Boolean.valueOf` is true only for "true" ignoring case. For example, "TRUE"
                // gives true, while "yes" or null gives false.
                Boolean val = Boolean.valueOf(value);
                access.put(key, val);
            });
            current.setAccess(access);
        }
        return current;
    }

    public Current() {
    }
}
