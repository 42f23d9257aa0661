/*
 * Gson deserializer that reads every VendorSvInfo value as the one concrete class given at
 * construction, so a field of the abstract type can be filled.
 */
package bd.nexus.io.sv;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Reads every vendor info as the given concrete class.
 */
public class SvVendorInfoDeserializer<T extends VendorSvInfo> implements JsonDeserializer<VendorSvInfo> {
    private final Class<T> clazz;

    public SvVendorInfoDeserializer(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public VendorSvInfo deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) {
        // No type tag is read from the JSON; the element is parsed as clazz whatever it holds.
        return ctx.deserialize(json, clazz);
    }
}
