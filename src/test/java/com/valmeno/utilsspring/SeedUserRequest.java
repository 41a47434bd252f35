package com.valmeno.utilsspring;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Binds a request of a seed user, with a session of its own, to the test's thread: the library's session-
 * and request-scoped beans then work as in a request to the example.
 */
public final class SeedUserRequest {
    private SeedUserRequest() {
    }

    public static MockHttpServletRequest bind(String user) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteUser(user);
        request.setSession(new MockHttpSession());
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return request;
    }

    public static void reset() {
        RequestContextHolder.resetRequestAttributes();
    }
}
