/*
 * Keeps the Spring application context in a static field so static calls can look beans up, and
 * maps an MQL type name to the one DBObject bean class that handles it. findDbObjectBeanByMqlType
 * first makes sure SubTypeCache has filled each class's derivatives field. It then keeps the bean
 * classes whose own MQL_TYPE equals the name or whose derivatives list contains it. The static
 * methods work only after Spring has built this bean through its constructor.
 */
package com.valmeno.utilsspring.utils.common.core;

import com.valmeno.utilsspring.utils.common.caches.SubTypeCache;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class BeanSearcher {

    private static ApplicationContext context;
    private static SubTypeCache subTypeCache = null;

    public BeanSearcher(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T findBean(Class<T> tClass) {
        return context.getBean(tClass);
    }

    /**
     * getBeansOfType includes non-singleton beans, so each call creates fresh instances of
     * prototype beans such as Company just to read their classes; the set drops duplicate classes.
     */
    public static <T> Set<Class<?>> findBeansClasses(Class<T> type) {
        return context.getBeansOfType(type)
                .values()
                .stream()
                .<Class<?>>map(Object::getClass)
                .collect(Collectors.toSet());
    }

    /**
     * getDeclaredField sees only fields declared on the class itself, so a class lacking a field
     * that is read gets printed and excluded. Exactly one match is returned, none gives
     * ClassNotFoundException, and several give an exception naming them all.
     */
    public static Type findDbObjectBeanByMqlType(String mqlType) throws Exception {
        initSubtypeCacheIfNull();

        final String fieldName = SubTypeCache.MQL_TYPE;
        final String fieldDerivatives = "derivatives";

        Set<Class<?>> beans = BeanSearcher.findBeansClasses(DBObject.class);
        List<Type> types = beans.stream()
                .filter(beanClass -> {
                    try {
                        String type = (String) beanClass.getDeclaredField(fieldName).get(null);
                        if (type.equals(mqlType)) {
                            return true;
                        }
                        List<String> derivatives = (List<String>) beanClass.getDeclaredField(fieldDerivatives).get(null);
                        for (String derivative : derivatives) {
                            if (derivative.equals(mqlType)) {
                                return true;
                            }
                        }
                        return false;
                    } catch (NoSuchFieldException e) {
                        Exception exception =
                                new Exception("No such field: " + e.getMessage() + " in " + beanClass.getTypeName(), e);
                        exception.printStackTrace();
                        return false;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        return false;
                    }
                })
                .collect(Collectors.toList());
        if (types.size() == 1) {
            return types.get(0);
        } else if (types.size() == 0) {
            throw new ClassNotFoundException("No class with given mql type was found");
        }
        throw new Exception(String.format("Too many classes with %s mql type found: %s", mqlType, types.stream().map(Type::getTypeName).collect(Collectors.joining(","))));
    }

    /**
     * The bean reference is kept after the first lookup, so initAndThrowIfException runs only on
     * that first call.
     */
    private static void initSubtypeCacheIfNull() throws MatrixException {
        if (subTypeCache != null) {
            return;
        }
        subTypeCache = context.getBean(SubTypeCache.class);
        if (subTypeCache == null) {
            throw new NoSuchBeanDefinitionException(SubTypeCache.class);
        }
        subTypeCache.initAndThrowIfException();
    }
}
