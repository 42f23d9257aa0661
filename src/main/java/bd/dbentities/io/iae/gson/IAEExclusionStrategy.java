package bd.dbentities.io.iae.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/** Which fields of the IAE classes are left out when they are written or read. */
public class IAEExclusionStrategy implements ExclusionStrategy {

    /** Keeps every field. */
    public static IAEExclusionStrategy newDefaultExclusionStrategy() {
        return new IAEExclusionStrategy();
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) { return false; }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) { return false; }
}
