/*
 * Checks the subtype cache endpoints and their access rules. Admin can reload and clear the cache.
 * Another signed-in user is refused with a 500 response, and a wrong password is turned away with
 * 401 before any endpoint runs.
 */
package com.valmeno.utilsspring.utils.services.controllers;

import com.valmeno.utilsspring.utils.common.core.Company;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CacheControllerTest {
    @Autowired
    TestRestTemplate rest;

    @Test
    void reloadsAndClearsTheSubTypeCacheForAnAdmin() {
        // Emptying the set first proves that the reload is what puts "Supplier" back.
        Company.derivatives.clear();
        TestRestTemplate admin = rest.withBasicAuth("admin", "enovia");

        assertEquals(HttpStatus.OK, admin.exchange("/cache/reload/subTypeCache", HttpMethod.PUT, null, String.class).getStatusCode());
        assertTrue(Company.derivatives.contains("Supplier"));
        // Refusing a signed-in user who is not admin surfaces as a 500 response here, not as 403.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, rest.withBasicAuth("user", "enovia")
                .exchange("/cache/clear/subTypeCache", HttpMethod.DELETE, null, String.class).getStatusCode());
        assertEquals(HttpStatus.OK, admin.exchange("/cache/clear/subTypeCache", HttpMethod.DELETE, null, String.class).getStatusCode());
        // Bad credentials fail authentication, giving 401 rather than the 500 of a refused user.
        assertEquals(HttpStatus.UNAUTHORIZED, rest.withBasicAuth("user", "wrong")
                .exchange("/cache/clear/subTypeCache", HttpMethod.DELETE, null, String.class).getStatusCode());
    }
}
