package com.valmeno.utilsspring;

import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.PersonUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The example: a Spring Boot application that scans the library, against the ENOVIA stand-in seeded from enovia-seed.mql.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * Starts the application against the database seeded from enovia-seed.mql; the tests boot this
     * same application.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * In profile local the example stands in for the 3DSpace sign-in: HTTP basic with the users of the seed
     * (one password for all, example.password), so that RestService reads the user from getRemoteUser().
     */
    @Configuration
    @Profile("local & !cas")
    static class LocalSignIn extends WebSecurityConfigurerAdapter {
        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http.authorizeRequests().anyRequest().authenticated().and().httpBasic().and().csrf().disable();
        }

        @Bean
        UserDetailsService seedUsers(@Value("${example.password}") String password) {
            // The lookup only checks that the seed has a Person of this name. Any exception,
            // including one for an unknown name, becomes UsernameNotFoundException, so the sign-in
            // is refused instead of the request failing.
            return name -> {
                try {
                    PersonUtil.getPersonObjectID(ContextUtil.getAnonymousContext(), name);
                } catch (Exception e) {
                    throw new UsernameNotFoundException(e.getMessage());
                }
                // "{noop}" tells Spring's password encoder that the stored password is plain text;
                // every seed user gets the same password and only the role USER.
                return User.withUsername(name).password("{noop}" + password).roles("USER").build();
            };
        }
    }
}
