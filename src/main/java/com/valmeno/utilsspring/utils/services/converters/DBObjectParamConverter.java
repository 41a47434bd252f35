/*
 * Spring Converter that turns a string, such as a request parameter, into a DBObject by passing it
 * to the wrapped DBObjectDAO's get method.
 */
package com.valmeno.utilsspring.utils.services.converters;

import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.dao.DBObjectDAO;
import com.matrixone.apps.domain.util.FrameworkException;

import org.springframework.core.convert.converter.Converter;

public class DBObjectParamConverter<T extends DBObject> implements Converter<String, T> {
    private final DBObjectDAO<T> dbObjectDAO;

    public DBObjectParamConverter(DBObjectDAO<T> dbObjectDAO) {
        this.dbObjectDAO = dbObjectDAO;
    }

    @Override
    public T convert(String value) {
        try {
            return dbObjectDAO.get(value);
        } catch (FrameworkException e) {
            // FrameworkException is checked and convert cannot declare it. It is rethrown as an
            // IllegalArgumentException that keeps the original message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
