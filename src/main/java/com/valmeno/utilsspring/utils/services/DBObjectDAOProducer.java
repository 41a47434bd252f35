/*
 * Spring configuration that exposes one shared data-access bean for the base object type, built
 * from the injected context producer and page iterator service.
 */
package com.valmeno.utilsspring.utils.services;

import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.dao.DBObjectDAO;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class DBObjectDAOProducer {

    protected final ContextProducer contextProducer;
    protected final PageIteratorService pageIteratorService;

    public DBObjectDAOProducer(ContextProducer contextProducer, PageIteratorService pageIteratorService) {
        this.contextProducer = contextProducer;
        this.pageIteratorService = pageIteratorService;
    }

    /**
     * Singleton scope gives one instance per application context, created by the constructor call
     * below with the two injected services.
     */
    @Bean
    @Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
    @ObjectDAO("DBObject")
    public DBObjectDAO<DBObject> getDbObjectDAO()  {
        return new DBObjectDAO<>(contextProducer, pageIteratorService);
    }
}
