/*
 * Wires Spring Security to a CAS server when the "cas" profile is active, building every CAS bean
 * from the service and CAS property beans. Requests under the configured processes URL must be
 * authenticated: an unauthenticated one is redirected by the entry point to the CAS login URL, and
 * the returned ticket is checked by the filter through the provider and its CAS 2.0 proxy
 * validator. The filter's proxy receptor and the validator share one proxy-granting ticket storage
 * bean. Each bean method also copies the URL it reads into a field of this class.
 */
package com.valmeno.utilsspring.configuration;

import com.valmeno.utilsspring.configuration.properties.CasConfigProperties;
import com.valmeno.utilsspring.configuration.properties.ServiceConfigProperties;

import java.util.logging.Logger;

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorageImpl;
import org.jasig.cas.client.validation.Cas20ProxyTicketValidator;
import org.jasig.cas.client.validation.TicketValidator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.cas.ServiceProperties;
import org.springframework.security.cas.authentication.CasAuthenticationProvider;
import org.springframework.security.cas.web.CasAuthenticationEntryPoint;
import org.springframework.security.cas.web.CasAuthenticationFilter;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

@Configuration
@EnableWebSecurity
@Profile("cas")
public class CasSecurityConfiguration extends WebSecurityConfigurerAdapter {
    private static final Logger log = Logger.getLogger(CasSecurityConfiguration.class.getName());
    private final ServiceConfigProperties serviceConfigProperties;
    private final CasConfigProperties casConfigProperties;

    private String serviceUrl;
    private String filterProcessesUrl;
    private String proxyReceptorUrl;
    private String serverUrlPrefix;
    private String proxyCallbackUrl;
    private String serverLoginUrl;

    /**
     * cas.client.filter must be bound, since the bean methods and configure(HttpSecurity) call
     * methods on the Client's filter without a null check.
     */
    public CasSecurityConfiguration(ServiceConfigProperties serviceConfigProperties,
            CasConfigProperties casConfigProperties) {
        this.serviceConfigProperties = serviceConfigProperties;
        this.casConfigProperties = casConfigProperties;
    }

    @Bean
    public ServiceProperties serviceProperties() {
        log.info("service properties");
        ServiceProperties serviceProperties = new ServiceProperties();
        serviceUrl = serviceConfigProperties.getUrl();
        serviceProperties.setService(serviceUrl);
        // No renew flag is sent, so an existing CAS single sign-on session can be reused; with all
        // artifacts authenticated, a ticket on any request is validated, not only one on the
        // processes URL.
        serviceProperties.setSendRenew(false);
        serviceProperties.setAuthenticateAllArtifacts(true);
        return serviceProperties;
    }
    @Bean
    public CasAuthenticationFilter casAuthenticationFilter() throws Exception {
        CasAuthenticationFilter filter = new CasAuthenticationFilter();
        // authenticationManager() is built from configure(AuthenticationManagerBuilder) below, so
        // the filter authenticates through casAuthenticationProvider.
        filter.setAuthenticationManager(authenticationManager());
        filter.setServiceProperties(serviceProperties());
        // Requests to this URL bring the service ticket back from CAS; configure(HttpSecurity)
        // reads the same value for its matchers.
        filterProcessesUrl = casConfigProperties.getClient().getFilter().getProcessesUrl();
        filter.setFilterProcessesUrl(filterProcessesUrl);
        filter.setAuthenticationSuccessHandler(authenticationSuccessHandler());
        proxyReceptorUrl = casConfigProperties.getClient().getFilter().getProxyReceptorUrl();
        filter.setProxyReceptorUrl(proxyReceptorUrl);
        // The validator gets this same storage bean, so a proxy-granting ticket received at the
        // receptor URL can be found when a ticket is validated.
        filter.setProxyGrantingTicketStorage(proxyGrantingTicketStorage());
        return filter;
    }
    @Bean
    ProxyGrantingTicketStorage proxyGrantingTicketStorage() {
        return new ProxyGrantingTicketStorageImpl();
    }

    @Bean
    AuthenticationSuccessHandler authenticationSuccessHandler() {
        return new SavedRequestAwareAuthenticationSuccessHandler();
    }

    @Bean
    public TicketValidator ticketValidator() {
        //Create the cas 2.0 validator
        serverUrlPrefix = casConfigProperties.getServer().getUrlPrefix();
        Cas20ProxyTicketValidator proxyTicketValidator = new Cas20ProxyTicketValidator(serverUrlPrefix);
        proxyTicketValidator.setProxyGrantingTicketStorage(proxyGrantingTicketStorage());
        // During validation the CAS server is told to deliver proxy-granting tickets to this
        // callback URL.
        proxyCallbackUrl = casConfigProperties.getClient().getFilter().getProxyCallbackUrl();
        proxyTicketValidator.setProxyCallbackUrl(proxyCallbackUrl);
        return proxyTicketValidator;
    }

    @Bean
    public CasAuthenticationProvider casAuthenticationProvider() {
        CasAuthenticationProvider provider = new CasAuthenticationProvider();
        provider.setServiceProperties(serviceProperties());
        provider.setTicketValidator(ticketValidator());
        // No user store is consulted: every name CAS vouches for becomes an enabled, unlocked user
        // with the single authority ROLE_USER and a fixed password value that nothing checks.
        provider.setUserDetailsService(userName -> new User(userName, "0", true, true, true, true,
                AuthorityUtils.createAuthorityList("ROLE_USER")));
        provider.setKey("CAS_PROVIDER");
        return provider;
    }

    @Bean
    public CasAuthenticationEntryPoint casAuthenticationEntryPoint() {
        CasAuthenticationEntryPoint casAuthenticationEntryPoint = new CasAuthenticationEntryPoint();
        casAuthenticationEntryPoint.setServiceProperties(serviceProperties());
        // Unauthenticated requests to protected paths are redirected here, with the service URL
        // from serviceProperties as the service parameter.
        serverLoginUrl = casConfigProperties.getServer().getLoginUrl();
        casAuthenticationEntryPoint.setLoginUrl(serverLoginUrl);
        return casAuthenticationEntryPoint;
    }

    @Override
    protected void configure(final HttpSecurity http) throws Exception {
        http.authorizeRequests()
                .antMatchers(casConfigProperties.getClient().getFilter().getProcessesUrl() + "**",
                        casConfigProperties.getClient().getFilter().getProcessesUrl() + "/**").authenticated()
                .and()
                .addFilter(casAuthenticationFilter())
                .exceptionHandling().authenticationEntryPoint(casAuthenticationEntryPoint())
                .and()
                .portMapper().http(8080).mapsTo(8080);
        // Disable CSRF protection when it is turned off in the properties
        if (!casConfigProperties.getSecurity().isCsrf()) {
            // Security.csrf defaults to true, so this runs only when cas.security.csrf is set to
            // false.
            http.csrf().disable();
        }
    }

    @Override
    protected void configure(final AuthenticationManagerBuilder auth) throws Exception {
        // This is the authentication manager that casAuthenticationFilter receives.
        auth.authenticationProvider(casAuthenticationProvider());
    }
}
