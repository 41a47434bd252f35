package com.valmeno.utilsspring.aspects;

import com.valmeno.utilsspring.SeedUserRequest;
import com.valmeno.utilsspring.annotations.AdminOnly;

import java.security.AccessControlException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.stereotype.Component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AdminOnlyAspectTest {
    @AdminOnly
    @Component
    static class AdminOnlyTest5Service {
        public String greet() {
            return "hello";
        }
    }

    @Autowired
    AdminOnlyTest5Service service;

    @AfterEach
    void reset() {
        SeedUserRequest.reset();
    }

    @Test
    void letsTheAdminThroughAndRefusesTheUser() {
        SeedUserRequest.bind("admin");
        assertEquals("hello", service.greet());
        SeedUserRequest.bind("user");
        assertThrows(AccessControlException.class, service::greet);
    }
}
