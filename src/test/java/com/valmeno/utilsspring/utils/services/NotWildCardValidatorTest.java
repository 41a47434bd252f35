/*
 * Checks the NotWildcard method constraint on a Spring-validated controller. A call is refused
 * only when every listed parameter is a wildcard pattern. This is tested both over HTTP and by
 * calling the bean directly.
 */
package com.valmeno.utilsspring.utils.services;

import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class NotWildCardValidatorTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    SearchController controller;

    @RestController
    @Validated
    static class SearchController {
        /**
         * Only the type and name arguments are checked, at indexes 0 and 1, so the vault may
         * always be "*".
         */
        @NotWildcard(paramIndexes = {0, 1})
        @GetMapping("/test-5/wildcard/search")
        public String search(@RequestParam String type, @RequestParam String name, @RequestParam String vault) {
            return type + "|" + name + "|" + vault;
        }
    }

    @Test
    void refusesACallWhoseListedParametersAreAllWildcards() {
        TestRestTemplate user = rest.withBasicAuth("user", "enovia");

        // Both listed parameters are "*", so the constraint violation reaches the client as a 500
        // response.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR,
                user.getForEntity("/test-5/wildcard/search?type=*&name=*&vault=x", String.class).getStatusCode());
        // The name "Bolt" is not a wildcard, so the call passes even though type and vault are
        // "*".
        assertEquals("*|Bolt|*", user.getForObject("/test-5/wildcard/search?type=*&name=Bolt&vault=*", String.class));
    }

    @Test
    void patternsOfSeveralStarsAreWildcardsToo() {
        // The autowired bean is the validating proxy, so a direct call throws
        // ConstraintViolationException. Both "**" and "***" count as wildcards.
        assertThrows(ConstraintViolationException.class, () -> controller.search("**", "***", "x"));
        // "B*" contains a letter and is not a wildcard, so this call passes.
        assertEquals("**|B*|*", controller.search("**", "B*", "*"));
    }
}
