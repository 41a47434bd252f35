/*
 * Checks that ContextProducer gives the context of the user bound to the current request and
 * returns the same instance on later calls. Outside a request it gives the anonymous "Guest"
 * context.
 */
package com.valmeno.utilsspring.utils.services;

import com.valmeno.utilsspring.SeedUserRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ContextProducerTest {
    @Autowired
    ContextProducer contextProducer;

    /**
     * Unbinds the request user after each test, so the fallback test never sees a user left over
     * from another test.
     */
    @AfterEach
    void reset() {
        SeedUserRequest.reset();
    }

    @Test
    void givesTheSessionUsersContextAndKeepsItForTheSession() {
        SeedUserRequest.bind("admin");
        assertEquals("admin", contextProducer.getContext().getUser());
        // Identical instances show the context is kept, not rebuilt on each call.
        assertSame(contextProducer.getContext(), contextProducer.getContext());
    }

    @Test
    void fallsBackToTheAnonymousContextOutsideARequest() {
        assertEquals("Guest", contextProducer.getContext().getUser());
    }
}
