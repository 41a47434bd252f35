/*
 * Checks that a bean class marked @AdminOnly lets a call through for the seed user "admin" and
 * refuses it for "user" with AccessControlException. The extension binds a "user" request before
 * the test, and the test rebinds on the same thread between calls, so the check reads whichever
 * request is bound when greet() runs, not when the bean was made.
 */
package com.valmeno.utilsspring.aspects;

import com.valmeno.utilsspring.SeedUserRequest;
import com.valmeno.utilsspring.annotations.AdminOnly;

import java.security.AccessControlException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.stereotype.Component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(SeedUserRequest.class)
class AdminOnlyAspectTest {
    @AdminOnly
    @Component
    static class AdminOnlyTest5Service {
        public String greet() {
            return "hello";
        }
    }

    /**
     * The bean is injected rather than created with new, so the aspect's proxy is what receives
     * the call.
     */
    @Autowired
    AdminOnlyTest5Service service;

    @Test
    void letsTheAdminThroughAndRefusesTheUser() {
        SeedUserRequest.bind("admin");
        assertEquals("hello", service.greet());
        // Rebinding replaces the request and session on the thread; the extension's afterEach
        // resets whatever is bound last.
        SeedUserRequest.bind("user");
        assertThrows(AccessControlException.class, service::greet);
    }
}
