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
    void reloadsAndClearsTheSubTypeCacheForASeedUser() {
        Company.derivatives.clear();
        TestRestTemplate user = rest.withBasicAuth("user", "enovia");

        assertEquals(HttpStatus.OK, user.exchange("/cache/reload/subTypeCache", HttpMethod.PUT, null, String.class).getStatusCode());
        assertTrue(Company.derivatives.contains("Supplier"));
        assertEquals(HttpStatus.OK, user.exchange("/cache/clear/subTypeCache", HttpMethod.DELETE, null, String.class).getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED, rest.withBasicAuth("user", "wrong")
                .exchange("/cache/clear/subTypeCache", HttpMethod.DELETE, null, String.class).getStatusCode());
    }
}
