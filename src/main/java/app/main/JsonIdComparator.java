/*
 * Orders JSON objects by their numeric id field in ascending order, so notifications sort oldest
 * first.
 */
package app.main;

import java.util.Comparator;

import org.json.JSONObject;

public final class JsonIdComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        // optLong returns 0 for a missing or non-numeric id, so such items sort first.
        Comparable firstId = ((JSONObject) first).optLong("id");
        Long secondId = Long.valueOf(((JSONObject) second).optLong("id"));
        return firstId == secondId ? 0 : firstId.compareTo(secondId);
    }
}
