/*
 * Runs the application under profiles remote and cas against a CAS server started inside the test,
 * and walks the browser flow with a cookie-keeping HttpClient. A first request is redirected to
 * the CAS login, the login answers with a service ticket for the app, and the ticket request signs
 * the session in and redirects back to the first URL. A probe controller then shows the user and
 * role of the context that the session's ContextProducer holds, without and then with a
 * securityContext header. Both ports are fixed in the DynamicPropertySource method, before the
 * Spring context starts.
 */
package com.valmeno.utilsspring.configuration;

import com.valmeno.utilsspring.utils.services.ContextProducer;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import matrix.db.Context;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import standin.CasServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Profiles remote,cas: sign-in at the CAS stand-in, proxy-granting ticket, context from a proxy ticket. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles({"remote", "cas"})
class CasSecurityConfigurationTest {
    static CasServer cas;
    static int appPort;

    // Spring calls this before the context is built, so the properties it registers are in place
    // at startup; the CAS server is started on port 0 and its real port is passed on as
    // example.cas-port.
    @DynamicPropertySource
    static void ports(DynamicPropertyRegistry registry) throws IOException {
        cas = CasServer.start(0, "/cas");
        // A free port is found by opening and closing a socket on port 0. The app needs a known
        // port up front because the service URL at CAS and the redirects checked below contain it.
        try (ServerSocket socket = new ServerSocket(0)) {
            appPort = socket.getLocalPort();
        }
        registry.add("server.port", () -> appPort);
        registry.add("example.cas-port", cas::getPort);
    }

    @AfterAll
    static void stopCas() {
        // The server is static and shared by the class, so it is stopped once, after all tests.
        cas.stop();
    }

    /** Shows the context the session's producer holds: user and role. */
    @RestController
    static class ContextProbe {
        private final ContextProducer contextProducer;

        ContextProbe(ContextProducer contextProducer) {
            this.contextProducer = contextProducer;
        }

        @GetMapping("/test-3/context")
        String context() {
            Context context = contextProducer.getContext();
            return context.getUser() + "|" + context.getRole();
        }
    }

    // The CookieManager keeps the session cookie across requests, so the sign-in made by the
    // ticket request holds for later calls. HttpClient does not follow redirects by default, so
    // each 302 can be inspected.
    final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    // Headers are given as name and value pairs in order; they are added only when any are passed.
    HttpResponse<String> send(String method, String url, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody());
        if (headers.length > 0) {
            request.headers(headers);
        }
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    // Asserts a redirect and returns its target; orElseThrow fails the test when Location is
    // missing.
    static String location(HttpResponse<?> response) {
        assertEquals(302, response.statusCode());
        return response.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void signsInAtCasAndMakesTheRemoteContextFromAProxyTicket() throws Exception {
        String app = "http://localhost:" + appPort;
        // Without a session the PUT is redirected to the CAS login, with the app as service.
        String login = location(send("PUT", app + "/cache/reload/subTypeCache"));
        assertTrue(login.startsWith("http://localhost:" + cas.getPort() + "/cas/login?service="), login);
        // Appending username=admin signs in at CAS, which redirects to the app's /cache with a
        // ticket starting "ST-".
        String ticketUrl = location(send("GET", login + "&username=admin"));
        assertTrue(ticketUrl.startsWith(app + "/cache?ticket=ST-"), ticketUrl);
        // The app checks the ticket, signs the session in, and sends the browser back to the URL
        // first asked for.
        assertEquals(app + "/cache/reload/subTypeCache", location(send("GET", ticketUrl)));

        // Now signed in, the same PUT passes; the context has the user but an empty role.
        assertEquals(200, send("PUT", app + "/cache/reload/subTypeCache").statusCode());
        assertEquals("admin|", send("GET", app + "/test-3/context").body());
        // The securityContext header sets the role, which shows with the "ctx::" prefix.
        assertEquals(200, send("PUT", app + "/cache/reload/subTypeCache", "securityContext", "Employee.Company Name.Default").statusCode());
        assertEquals("admin|ctx::Employee.Company Name.Default", send("GET", app + "/test-3/context").body());
    }
}
