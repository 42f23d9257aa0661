package legacy.bd.util;

import java.util.HashMap;
import java.util.Map;

public final class Maps {
    private Maps() {
    }

    /** Maps each name to its index in names; a repeated name keeps its last index. */
    public static Map<String, Integer> indexMap(String[] names) {
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < names.length; i++) index.put(names[i], i);
        return index;
    }
}
