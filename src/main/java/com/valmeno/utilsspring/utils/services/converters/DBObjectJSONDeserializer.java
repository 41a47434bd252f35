/*
 * Jackson deserializer for DBObject targets. It reads the JSON object into an untyped map and
 * leaves building the instance to DBObject.fromMap, so the field mapping rules live in that
 * factory.
 */
package com.valmeno.utilsspring.utils.services.converters;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.valmeno.utilsspring.utils.common.core.DBObject;

import java.io.IOException;
import java.util.Map;

import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class DBObjectJSONDeserializer extends JsonDeserializer<DBObject> {

    @Override
    public DBObject deserialize(JsonParser parser, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        Map info = parser.getCodec().readValue(parser, Map.class);
        return DBObject.fromMap(info);
    }
}
