/*
 * Checks the JSON converters in both directions. A DBObject fetched with default and attribute
 * selects is written with display names for type, state and attributes. The echo endpoint then
 * reads a DBObject, an AttributeMap and a Selector back from that JSON and writes them again. The
 * at helper walks the resulting nested maps by key.
 */
package com.valmeno.utilsspring.utils.services.converters;

import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.core.Selector;
import com.valmeno.utilsspring.utils.common.core.StandardSelectors;
import com.valmeno.utilsspring.utils.common.dao.DBObjectDAO;
import com.valmeno.utilsspring.utils.common.db.AttributeMap;
import com.valmeno.utilsspring.utils.services.ObjectDAO;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class JsonConvertersTest {
    @Autowired
    TestRestTemplate rest;

    /**
     * Bundles the three converted types so one round trip through echo exercises each deserializer
     * and serializer.
     */
    record Body(DBObject object, AttributeMap attributes, Selector selector) {
    }

    @RestController
    static class JsonController {
        @Autowired
        @ObjectDAO("DBObject")
        DBObjectDAO<DBObject> dao;

        @GetMapping("/test-5/json/object")
        DBObject object(@RequestParam String id) throws Exception {
            // Merging the DEFAULT and BASICS_ATTRIBUTES selectors makes the JSON carry both basics
            // and attributes.
            return dao.get(id, new Selector.Builder().selector(StandardSelectors.DEFAULT)
                    .selector(StandardSelectors.BASICS_ATTRIBUTES).build());
        }

        @PostMapping("/test-5/json/echo")
        Body echo(@RequestBody Body body) {
            return body;
        }
    }

    @SuppressWarnings("unchecked")
    private static Object at(Map json, String... path) {
        Object value = json;
        for (String key : path) {
            value = ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    @Test
    void writesDbObjectsWithDisplayNamesAndReadsThemBack() throws Exception {
        String name = "t5-" + UUID.randomUUID();
        String id = MqlUtil.mqlCommand(ContextUtil.getAnonymousContext(),
                "add bus Company $1 - policy Organization Title $2", new String[]{name, "T"});
        // Gives the id of the Person "user". Its "First Name" attribute checks attribute display
        // names on a second type.
        String personId = PersonUtil.getPersonObjectID(ContextUtil.getAnonymousContext(), "user");
        TestRestTemplate user = rest.withBasicAuth("user", "enovia");

        // The JSON is read back as plain maps, so the test sees exactly the keys the serializer
        // wrote, such as basics.type.displayName.
        Map written = user.getForObject("/test-5/json/object?id=" + id, Map.class);
        assertEquals("Company (organization)", at(written, "basics", "type", "displayName"));
        assertEquals("Active organization", at(written, "basics", "current", "displayName"));
        assertEquals("Title", at(written, "attributes", "Title", "displayName"));
        assertEquals("First name", at(user.getForObject("/test-5/json/object?id=" + personId, Map.class),
                "attributes", "First Name", "displayName"));

        // Posts the written JSON back unchanged, including the display names, and adds a selector
        // given as a list under "mql".
        Map back = user.postForObject("/test-5/json/echo", Map.of("object", written, "attributes", written.get("attributes"),
                "selector", Map.of("mql", List.of("name", "attribute[Title]"))), Map.class);
        assertEquals(id, at(back, "object", "id"));
        // The state round-trips as its name "Active", not as the display name "Active
        // organization" that was written.
        assertEquals(List.of(name, "Active", "T"), List.of(at(back, "object", "basics", "name"),
                at(back, "object", "basics", "current", "name"), at(back, "object", "attributes", "Title", "value")));
        assertEquals("T", at(back, "attributes", "Title", "value"));
        // The selects are compared as a set, so their order in the written list does not matter.
        assertEquals(Set.of("name", "attribute[Title]"), Set.copyOf((List<?>) at(back, "selector", "mql")));
    }
}
