/*
 * Jackson serializer for Basics. It first hands the object to DbObjectTranslator.translateBasics,
 * then converts it to a plain map and writes that map.
 */
package com.valmeno.utilsspring.utils.services.converters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.valmeno.utilsspring.utils.common.db.Basics;
import com.valmeno.utilsspring.utils.services.DbObjectTranslator;

import java.io.IOException;
import java.util.Map;

import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class BasicsJSONSerializer extends JsonSerializer<Basics> {
    private final DbObjectTranslator translator;

    public BasicsJSONSerializer(DbObjectTranslator translator) {
        this.translator = translator;
    }

    @Override
    public void serialize(Basics basics, JsonGenerator gen, SerializerProvider serializers)
            throws IOException {
        translator.translateBasics(basics);
        // A fresh ObjectMapper does the conversion. It lacks the @JsonComponent registrations, so
        // converting Basics does not route back into this serializer as writing basics through gen
        // would.
        Map basicsMap = new ObjectMapper().convertValue(basics, Map.class);
        gen.writeObject(basicsMap);
    }
}
