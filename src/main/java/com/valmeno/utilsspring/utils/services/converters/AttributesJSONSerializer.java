/*
 * Jackson serializer for AttributeMap. It passes the inner attribute map through
 * DbObjectTranslator.translateAttributes and then writes that map directly. The JSON is therefore
 * an object keyed by attribute name, not a wrapper around AttributeMap's own fields.
 */
package com.valmeno.utilsspring.utils.services.converters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.valmeno.utilsspring.utils.common.db.Attribute;
import com.valmeno.utilsspring.utils.common.db.AttributeMap;
import com.valmeno.utilsspring.utils.services.DbObjectTranslator;

import java.io.IOException;
import java.util.Map;

import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class AttributesJSONSerializer extends JsonSerializer<AttributeMap> {
    private final DbObjectTranslator translator;

    public AttributesJSONSerializer(DbObjectTranslator translator) {
        this.translator = translator;
    }

    @Override
    public void serialize(AttributeMap attrMap, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        Map<String, Attribute> attributes = attrMap.getAttributes();
        // The call returns nothing that is used, so translation can reach the output only through
        // changes it makes to this same map.
        translator.translateAttributes(attributes);
        gen.writeObject(attributes);
    }
}
