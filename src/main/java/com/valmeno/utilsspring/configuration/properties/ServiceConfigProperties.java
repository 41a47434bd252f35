/*
 * Binds the Spring property service.url into url as a configuration bean; url stays null when the
 * property is unset.
 */
package com.valmeno.utilsspring.configuration.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix="service")
public class ServiceConfigProperties {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }
}
