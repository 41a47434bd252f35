/*
 * Runs RestServiceUtils' lookups for a seed user. It finds the Person "user", lists the objects
 * connected to that person over Employee or Member, and reads selected values as a map keyed by
 * each select.
 */
package com.valmeno.utilsspring.utils.services;

import com.matrixone.apps.domain.DomainObject;
import com.valmeno.utilsspring.SeedUserRequest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(SeedUserRequest.class)
class RestServiceUtilsTest {
    @Autowired
    ContextProducer contextProducer;

    @Test
    void findsAnObjectAndReadsItsRelatedObjectsForASeedUser() throws Exception {
        Context context = contextProducer.getContext();
        // Exactly one Person named "user" must be found. Its "id" value then opens the
        // DomainObject below.
        List<Map> persons = RestServiceUtils.findObjects(context, "Person", "name==user", "*", "");
        assertEquals(1, persons.size());
        DomainObject person = DomainObject.newInstance(context, (String) persons.get(0).get("id"));

        // The relationship names go in as one comma-separated string. The person is connected to
        // Valmeno and to Engineering.
        List<Map> to = RestServiceUtils.getToObjects(context, "Employee,Member", "*", "name", "", (short) 1, "", "", 0, person);
        // Sorting makes the check independent of the order in which the connections are returned.
        assertEquals(List.of("Engineering", "Valmeno"), to.stream().map(map -> (String) map.get("name")).sorted().collect(Collectors.toList()));
        // The comma-separated selects come back as a map keyed by each select, here
        // "attribute[First Name]".
        assertEquals("Ulf", RestServiceUtils.getInfo(context, person, "name,attribute[First Name]").get("attribute[First Name]"));
    }
}
