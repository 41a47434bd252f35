package com.valmeno.utilsspring;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Binds a request of a seed user, with a session of its own, to the test's thread: the library's session-
 * and request-scoped beans then work as in a request to the example. As an extension it binds the seed's
 * "user" before each test and resets after it.
 */
public final class SeedUserRequest implements BeforeEachCallback, AfterEachCallback {

    /**
     * Each call binds a new request and a new session, so a second bind in one test replaces the
     * user and starts the session-scoped beans over. The request is returned so a test can set
     * more on it.
     */
    public static MockHttpServletRequest bind(String user) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteUser(user);
        request.setSession(new MockHttpSession());
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return request;
    }

    /**
     * Runs after every test so the thread does not carry the last user into the next test.
     */
    public static void reset() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Override
    public void beforeEach(ExtensionContext context) {
        bind("user");
    }

    @Override
    public void afterEach(ExtensionContext context) {
        reset();
    }
}
