/*
 * Checks that an object id in a request parameter or path variable reaches the handler as a typed,
 * loaded object. Company is converted by its own DAO. Department has no DAO of its own, so the
 * general DAO fetches it, yet it still arrives as a Department instance. Each test creates an
 * object with a unique name and fetches it over HTTP as "user".
 */
package com.valmeno.utilsspring.utils.services.converters;

import com.valmeno.utilsspring.utils.common.core.Company;
import com.valmeno.utilsspring.utils.common.core.Department;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DBObjectParamConverterProviderTest {
    @Autowired
    TestRestTemplate rest;

    @RestController
    static class ParamController {
        /**
         * Spring converts the query parameter "company", which holds an object id, into a Company
         * before the call.
         */
        @GetMapping("/test-5/param/company")
        String company(@RequestParam Company company) {
            return "Company " + company.getBasics().getName();
        }

        @GetMapping("/test-5/param/department/{department}")
        String department(@PathVariable Department department) {
            // The simple class name shows that the general DAO still produced a Department, not a
            // plain base object.
            return department.getClass().getSimpleName() + " " + department.getBasics().getName();
        }
    }

    private static String add(String type, String name) throws Exception {
        // Creates the object under the anonymous context with revision "-" and policy
        // Organization. The command's output is returned as the new object's id.
        return MqlUtil.mqlCommand(ContextUtil.getAnonymousContext(), "add bus $1 $2 - policy Organization", new String[]{type, name});
    }

    @Test
    void anIdParameterArrivesAsTheObjectOfTheMatchingDao() throws Exception {
        // A random name keeps objects from earlier runs from clashing.
        String name = "t5-" + UUID.randomUUID();
        String id = add("Company", name);

        assertEquals("Company " + name, rest.withBasicAuth("user", "enovia").getForObject("/test-5/param/company?company=" + id, String.class));
    }

    @Test
    void aTypeWithoutADaoOfItsOwnIsFetchedByTheGeneralDao() throws Exception {
        String name = "t5-" + UUID.randomUUID();
        // Department is the type without a DAO of its own, so this exercises the general DAO path.
        String id = add("Department", name);

        assertEquals("Department " + name, rest.withBasicAuth("user", "enovia").getForObject("/test-5/param/department/" + id, String.class));
    }
}
