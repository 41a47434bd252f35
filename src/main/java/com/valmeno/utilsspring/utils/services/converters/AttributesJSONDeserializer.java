/*
 * Jackson deserializer, registered through Spring Boot's @JsonComponent, that turns a JSON object
 * of attributes into an AttributeMap. Each top-level key names an attribute, and its value is an
 * object holding that attribute's fields. The key is copied in as the name field when that field
 * is absent. Attribute.fromMap then builds the entry, which is stored under the original key.
 */
package com.valmeno.utilsspring.utils.services.converters;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.valmeno.utilsspring.utils.common.db.Attribute;
import com.valmeno.utilsspring.utils.common.db.AttributeMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class AttributesJSONDeserializer extends JsonDeserializer<AttributeMap> {

    @Override
    public AttributeMap deserialize(JsonParser parser, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

       Map<String, Object> attrMap = parser.getCodec().readValue(parser, Map.class);

       Map<String, Attribute> resultMap = new HashMap<>();
       attrMap.entrySet().stream().forEach(entry -> {
           String attrName = entry.getKey();
           // Each value must be a JSON object, which Jackson reads as a map. A null, string or
           // array value does not pass this cast and lookup.
           Map<String, Object> currAttrMap = (HashMap)entry.getValue();
           String name = (String)currAttrMap.get("name");
           // For example, {"weight":{"value":"5"}} gets name set to weight before fromMap runs,
           // while an explicit name field is kept as is.
           if(name == null){
               currAttrMap.put("name", attrName);
           }
           Attribute attribute = Attribute.fromMap(currAttrMap);
           resultMap.put(attrName, attribute);
       });
       return new AttributeMap(resultMap);
    }
}
