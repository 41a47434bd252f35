/*
 * Under the local profile, supplies a context per HTTP session. It authenticates the injected
 * request once through the inherited REST service helper and caches the result for the life of the
 * session.
 */
package com.valmeno.utilsspring.utils.services;

import com.dassault_systemes.platform.restServices.RestService;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.web.context.annotation.SessionScope;

@Configuration
@SessionScope()
@Profile("local")
public class LocalContextProducer extends RestService implements SessionContextFactory, Serializable {

    private HttpServletRequest request;
    private Context context;

    @Autowired
    public LocalContextProducer(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * An IllegalStateException from authentication is printed and null is returned without
     * caching, so the next call retries.
     */
    @Override
    public Context context() {
        try {
            if (context == null) {
                context = getAuthenticatedContext(request, true);
            }
            return context;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The copy shares the same request but authenticates right away, holding its own context.
     */
    @Override
    public LocalContextProducer cloneObject() {
        LocalContextProducer newProd = new LocalContextProducer(request);
        newProd.context();
        return newProd;
    }
}
