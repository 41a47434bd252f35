/*
 * Jackson deserializer that builds a Selector from the string list stored under the mql key of a
 * JSON object, using Selector.fromListWithoutDefaults. It reads the shape that
 * SelectorJSONSerializer writes.
 */
package com.valmeno.utilsspring.utils.services.converters;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.valmeno.utilsspring.utils.common.core.Selector;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class SelectorJSONDeserializer extends JsonDeserializer<Selector> {
    public static final String MQL_KEY = "mql";

    @Override
    public Selector deserialize(JsonParser parser, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        // The map's generic types are not checked at runtime, so the mql value is assumed to be a
        // JSON array of strings.
        Map<String, List<String>> data = parser.getCodec().readValue(parser, Map.class);
        if(data.containsKey(MQL_KEY)){
            List<String> selects = data.get(MQL_KEY);
            return Selector.fromListWithoutDefaults(selects);
        }
        // An object without an mql key, such as {} or {"other":[]}, yields null rather than an
        // empty Selector.
        return null;
    }
}
