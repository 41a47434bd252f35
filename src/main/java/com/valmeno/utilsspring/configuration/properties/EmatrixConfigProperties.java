/*
 * Binds the Spring properties under the "ematrix" prefix, so ematrix.server.host fills the host of
 * the nested Server object. The server field starts as an empty Server, so getServer gives null
 * only after setServer(null).
 */
package com.valmeno.utilsspring.configuration.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix="ematrix")
public class EmatrixConfigProperties {
    private Server server = new Server();

    public Server getServer() {
        return server;
    }

    public void setServer(final Server server) {
        this.server = server;
    }

    public static class Server {
        private String host;

        public String getHost() {
            return host;
        }

        public void setHost(final String host) {
            this.host = host;
        }
    }
}
