/*
 * Supplies a per-session database Context under the remote profile by authenticating against the
 * configured server through a CAS proxy ticket. context() builds the Context lazily on first use
 * and rebuilds it when the request carries a securityContext header but the cached Context has no
 * active security context. cloneObject() gives an independent producer that holds its own Context.
 */
package com.valmeno.utilsspring.utils.services;

import com.valmeno.utilsspring.configuration.properties.EmatrixConfigProperties;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.servlet.ServletUtil;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.cas.authentication.CasAuthenticationToken;
import org.springframework.web.context.annotation.SessionScope;

@Configuration
@SessionScope
@Profile("remote")
public class RemoteContextProducer implements SessionContextFactory {

    /**
     * Read once from the server properties at construction and used both as the CAS proxy target
     * and as the base of the service URL.
     */
    private String spaceHost;
    private HttpServletRequest request;
    private EmatrixConfigProperties configProperties;

    /**
     * Cached for the life of the session bean; null until the first call to context() succeeds.
     */
    private Context context;

    @Autowired
    public RemoteContextProducer(EmatrixConfigProperties configProperties, HttpServletRequest request) {
        this.configProperties = configProperties;
        this.spaceHost = configProperties.getServer().getHost();
        this.request = request;
    }

    /**
     * Returns null, after printing the stack trace, when building or checking the Context throws.
     * Example: a cached Context with an empty active security context and a request header
     * securityContext=X trigger a fresh initContext(); a missing or empty header leaves the cached
     * Context as it is.
     */
    @Override
    public Context context() {
        try {
            if (context == null)
                initContext();
            else {
                String scActive = PersonUtil.getActiveSecurityContext(context);
                String sc = request.getHeader("securityContext");
                if (sc != null && !"".equals(sc))
                    if (scActive == null || "".equals(scActive))
                        initContext();
            }

            return context;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Requires the request principal to be a CasAuthenticationToken, otherwise the cast throws and
     * context() returns null. The proxy ticket is URL-encoded as UTF-8 before being appended as
     * the ticket parameter.
     */
    private void initContext() throws MatrixException, ServletException, IOException {
        CasAuthenticationToken token = (CasAuthenticationToken) request.getUserPrincipal();
        System.out.println(token);
        String proxyTicket = token.getAssertion().getPrincipal().getProxyTicketFor(spaceHost);
        System.out.println(token.getAssertion().getPrincipal());
        System.out.println("host " + spaceHost);
        String serviceUrl = spaceHost + "?ticket=" + URLEncoder.encode(proxyTicket, "UTF-8");
        this.context = ServletUtil.checkAuthentication(request, serviceUrl, false);
        String securityContext = request.getHeader("securityContext");
        if (securityContext != null && !"".equals(securityContext)) {
            System.out.println("SecurityContext: " + securityContext);
            // The header value is prefixed with ctx:: before it is passed to resetRole.
            securityContext = "ctx::" + securityContext;
            this.context.resetRole(securityContext);
        }
    }

    /**
     * The clone shares the configuration and request but calls context() at once, so it
     * authenticates and keeps its own Context rather than the one cached here.
     */
    @Override
    public RemoteContextProducer cloneObject() {
        RemoteContextProducer newProd = new RemoteContextProducer(configProperties, request);
        newProd.context();
        return newProd;
    }
}
