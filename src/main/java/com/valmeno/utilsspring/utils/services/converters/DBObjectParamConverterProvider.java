/*
 * Spring component that registers itself with MVC as a ConverterFactory, so
 * String-to-DBObject-subtype conversions are served by a DBObjectParamConverter. For each
 * requested target type, it picks one of the injected DBObjectDAO beans. It does this by comparing
 * each DAO's type, taken from the superclass of its runtime class, with DBObjectDAO<targetType>.
 */
package com.valmeno.utilsspring.utils.services.converters;

import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.dao.DBObjectDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.core.ResolvableType;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.ConverterFactory;
import org.springframework.format.FormatterRegistry;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Component
public class DBObjectParamConverterProvider implements ConverterFactory<String, DBObject>, WebMvcConfigurer {

    final List<DBObjectDAO> daos;

    public DBObjectParamConverterProvider(List<DBObjectDAO> dbObjectDAOSource) {
        this.daos = dbObjectDAOSource;
    }

    @Override
    public <T extends DBObject> Converter<String, T> getConverter(Class<T> targetType) {
        ResolvableType type = ResolvableType.forClassWithGenerics(DBObjectDAO.class, targetType);
        List<DBObjectDAO<T>> candidate = new ArrayList<>();
        // Prefer a DAO whose type fits targetType; DAOs declared for a wider type are kept as fallback
        Optional<DBObjectDAO<T>> daoOpt = daos.stream()
                .filter(dao -> {
                    ResolvableType daoType = ResolvableType.forClass(dao.getClass().getSuperclass());

                    if(daoType.isAssignableFrom(type)){
                        candidate.add(dao);
                    }
                    // Only DAOs whose type is assignable to DBObjectDAO<targetType> pass the
                    // filter. Because findFirst stops the lazy stream at the first match,
                    // candidate only gathers DAOs examined up to that point.
                    return type.isAssignableFrom(daoType);
                }).map(dao -> ((DBObjectDAO<T>)dao))
                .findFirst();

        // If no match is found, every DAO has been examined, so candidate holds all the
        // wider-typed DAOs in list order. The first of them is used.
        if(!daoOpt.isPresent()){
            daoOpt = candidate.stream().findFirst();
        }
        // When neither a matching nor a wider DAO exists, null is returned instead of a converter.
        // When several DAOs match, their order in the injected list decides which one is used.
        return daoOpt.map(DBObjectParamConverter::new).orElse(null);
    }

    @Override
    public void addFormatters(FormatterRegistry registry) {
        // Spring MVC calls addFormatters on WebMvcConfigurer beans, which adds this factory to the
        // conversion service used for binding request values.
        registry.addConverterFactory(this);
    }
}
