/*
 * Holds the settings bound from properties with the "cas" prefix, split into server, client filter
 * and security groups, which CasSecurityConfiguration reads when it builds its CAS beans. Spring
 * Boot fills the nested objects through their setters, so a key such as cas.server.login-url ends
 * up in Server.loginUrl.
 */
package com.valmeno.utilsspring.configuration.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix="cas")
public class CasConfigProperties {
    /**
     * Server, client and security start as empty objects, so their getters return non-null even
     * when no matching keys are set; the client's filter has no such default.
     */
    private Server server = new Server();
    private Client client = new Client();
    private Security security = new Security();

    public Server getServer() {
        return server;
    }

    public Client getClient() {
        return client;
    }

    public Security getSecurity() {
        return security;
    }

    public void setServer(final Server server) {
        this.server = server;
    }

    public void setClient(final Client client) {
        this.client = client;
    }

    public void setSecurity(final Security security) {
        this.security = security;
    }

    public static class Security {
        /**
         * Defaults to true, keeping CSRF protection on unless cas.security.csrf is false.
         */
        private boolean csrf = true;

        public boolean isCsrf() {
            return csrf;
        }

        public void setCsrf(final boolean csrf) {
            this.csrf = csrf;
        }
    }

    public static class Filter {
        private String processesUrl;
        private String proxyReceptorUrl;
        private String proxyCallbackUrl;

        public String getProcessesUrl() {
            return processesUrl;
        }

        public String getProxyReceptorUrl() {
            return proxyReceptorUrl;
        }

        public String getProxyCallbackUrl() {
            return proxyCallbackUrl;
        }

        public void setProcessesUrl(final String processesUrl) {
            this.processesUrl = processesUrl;
        }

        public void setProxyReceptorUrl(final String proxyReceptorUrl) {
            this.proxyReceptorUrl = proxyReceptorUrl;
        }

        public void setProxyCallbackUrl(final String proxyCallbackUrl) {
            this.proxyCallbackUrl = proxyCallbackUrl;
        }
    }

    public static class Client {
        /**
         * Stays null until cas.client.filter keys are bound, and callers use it without a null
         * check.
         */
        private Filter filter;

        public Filter getFilter() {
            return filter;
        }

        public void setFilter(final Filter filter) {
            this.filter = filter;
        }
    }

    public static class Server {
        private String urlPrefix;
        private String loginUrl;

        public String getUrlPrefix() {
            return urlPrefix;
        }

        public String getLoginUrl() {
            return loginUrl;
        }

        public void setUrlPrefix(final String urlPrefix) {
            this.urlPrefix = urlPrefix;
        }

        public void setLoginUrl(final String loginUrl) {
            this.loginUrl = loginUrl;
        }
    }
}
