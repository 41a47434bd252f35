/*
 * Jackson serializer that writes a Selector as a one-key JSON object, {"mql": [...]}. The array
 * holds the values from Selector.toStringList().
 */
package com.valmeno.utilsspring.utils.services.converters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.valmeno.utilsspring.utils.common.core.Selector;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class SelectorJSONSerializer extends JsonSerializer<Selector> {
    /**
     * This value must equal SelectorJSONDeserializer.MQL_KEY, or serialized selectors would come
     * back as null.
     */
    public static final String MQL_KEY = "mql";

    @Override
    public void serialize(Selector selector, JsonGenerator gen, SerializerProvider serializers)
            throws IOException {
        Map<String, List<String>> data = new HashMap<>();
        data.put(MQL_KEY, selector.toStringList());
        gen.writeObject(data);
    }
}
