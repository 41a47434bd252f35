/*
 * Builds a cached tree of MQL types and copies subtype names into DBObject bean classes. loadCache
 * reads each DBObject bean class's MQL_TYPE and recursively fetches that type's derivatives from
 * the database into configMap. It then writes the subtypes not owned by another bean class into
 * that class's static derivatives field. configMap is null until loaded, and the lookup methods
 * return empty lists until then.
 */
package com.valmeno.utilsspring.utils.common.caches;

import com.valmeno.utilsspring.annotations.AdminOnly;
import com.valmeno.utilsspring.utils.common.core.BeanSearcher;
import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.db.Type;
import com.valmeno.utilsspring.utils.services.ContextProducer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * loadCache calls BeanSearcher's static findBeansClasses, which needs the context that
 * BeanSearcher's constructor stores, so that bean must exist first.
 */
@Service
@DependsOn("beanSearcher")
/* To initialise DBObject classes with their derivatives */
public class SubTypeCache {
    private static final Logger log = Logger.getLogger(SubTypeCache.class);
    public static final String MQL_TYPE = "MQL_TYPE";

    @Autowired
    private ContextProducer contextProducer;
    /**
     * Keyed by type name; each Type holds its immediate derivatives.
     */
    private Map<String, Type> configMap;

    /**
     * Errors are printed, not thrown, so startup continues; configMap is reset to null so a later
     * initAndThrowIfException call retries the load.
     */
    @PostConstruct
    public void init() {
        try {
            if (configMap == null || configMap.isEmpty()) {
                loadCache();
            }
        } catch (Exception e) {
            configMap = null;
            e.printStackTrace();
        }
    }

    /**
     * Like init but rethrows, after discarding any partly built map.
     */
    public void initAndThrowIfException() throws MatrixException {
        try {
            if (configMap == null || configMap.isEmpty()) {
                loadCache();
            }
        } catch (Exception e) {
            configMap = null;
            throw e;
        }
    }

    /**
     * The "|"-joined dump is split and each part trimmed, so a result "A|B" gives Types A and B.
     */
    private List<Type> getDerivativesFromDB(String parentType) throws MatrixException {
        String select = "print type \"" + parentType + "\" select immediatederivative dump |";
        String result = MQLCommand.exec(contextProducer.getContext(), select, new String[]{});
        if (result.isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.stream(result.split("\\|"))
                .map(type -> new Type(type.trim()))
                .collect(Collectors.toList());
    }

    private void loadCache() throws MatrixException {
        configMap = new HashMap<>();

        // Simple names are later compared with MQL type names, so a subtype named after a DBObject
        // bean class is left to that class.
        Set<Class<?>> classesSet = BeanSearcher.findBeansClasses(DBObject.class);
        List<Class<?>> classesList = new ArrayList<>(classesSet);
        List<String> dbObjectDescendantList = classesList.stream()
                .map(Class::getSimpleName)
                .collect(Collectors.toList());

        for (Class<?> targetType : classesList) {
            try {
                // getField sees public fields, inherited ones included; classes without one are
                // logged and skipped, and a null value becomes the empty key.
                Field fieldMqlType = targetType.getField(MQL_TYPE);
                String mqlType = fieldMqlType.get(null) == null ? "" : fieldMqlType.get(null).toString();
                // The subtype tree must be in configMap before initDerivatives reads it.
                addTypeToCacheIfAbsent(mqlType);
                initDerivatives(targetType, mqlType, dbObjectDescendantList);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                log.info(e.getMessage());
            }
        }
    }

    public void addTypeToCacheIfAbsent(String mqlType) throws MatrixException {
        if (configMap == null) {
            configMap = new HashMap<>();
        }
        if (!configMap.containsKey(mqlType)) {
            List<Type> derivativeTypeList = getDerivativesFromDB(mqlType);
            addSubtypesToCache(new Type(mqlType), derivativeTypeList);
        }
    }

    /**
     * The parent is stored before recursing and subtypes already present are skipped, so each type
     * is queried once and cycles end.
     */
    private void addSubtypesToCache(Type parentType, List<Type> typeList) throws MatrixException {
        parentType.getDerivatives().addAll(typeList);
        configMap.put(parentType.getName(), parentType);
        for (Type subType : parentType.getDerivatives()) {
            if (configMap.containsKey(subType.getName())) {
                continue;
            }
            List<Type> subTypeList = getDerivativesFromDB(subType.getName());
            addSubtypesToCache(subType, subTypeList);
        }
    }

    /**
     * The field is set only when something was found; a class without a public derivatives field
     * is logged.
     */
    public void initDerivatives(Class<?> targetType, String mqlType, List<String> dbObjectDescendantList) throws IllegalAccessException {
        List<String> derivativeList = new ArrayList<>();
        Set<String> checkFoundSet = new HashSet<>();
        findDerivatives(mqlType, derivativeList, dbObjectDescendantList, checkFoundSet);
        if (derivativeList.isEmpty()) {
            return;
        }
        try {
            Field derivativesField = targetType.getField("derivatives");
            derivativesField.set(null, derivativeList);
        } catch (NoSuchFieldException e) {
            log.info(e.getMessage());
        }
    }

    /**
     * Example: Company has subtypes X and Z, X has subtype Y, and Z is a bean class name, so
     * derivativeList becomes [X, Y]. A type is marked only after its subtree is walked, so one
     * reached again is listed again but not walked again.
     */
    public void findDerivatives(String targetType, List<String> derivativeList, List<String> dbObjectDescendantList, Set<String> checkFoundType) {
        findFirstLevelDerivatives(targetType).forEach(subType -> {
            if (!dbObjectDescendantList.contains(subType)) {
                derivativeList.add(subType);
                if (!checkFoundType.contains(subType)) {
                    findDerivatives(subType, derivativeList, dbObjectDescendantList, checkFoundType);
                }
            }
            checkFoundType.add(subType);
        });
    }

    /**
     * An unknown type or an unloaded cache gives an empty list.
     */
    public List<String> findFirstLevelDerivatives(String parentType) {
        List<String> derivatives = new ArrayList<>();
        if (configMap != null && !configMap.isEmpty()) {
            Type targetType = configMap.get(parentType);
            if (targetType != null) {
                derivatives = targetType.getDerivatives()
                        .stream()
                        .map(type -> type.getName())
                        .collect(Collectors.toList());
            }
        }
        return derivatives;
    }

    public List<String> findAllLevelDerivatives(String parentType) {
        List<String> allDerivatives = new ArrayList<>();
        if (configMap != null && !configMap.isEmpty()) {
            Type targetType = configMap.get(parentType);
            if (targetType != null) {
                Set<Type> checkFoundType = new HashSet<>();
                findAllDerivatives(allDerivatives, targetType, checkFoundType);
            }
        }
        return allDerivatives;
    }

    /**
     * Appends each derivative every time it is reached and descends only into types not yet in
     * checkFoundType, which relies on Type's equals and hashCode.
     */
    private void findAllDerivatives(List<String> allDerivatives, Type targetType, Set<Type> checkFoundType) {
        for (Type type : targetType.getDerivatives()) {
            allDerivatives.add(type.getName());
            if (!checkFoundType.contains(type)) {
                findAllDerivatives(allDerivatives, type, checkFoundType);
            }
            checkFoundType.add(type);
        }
    }

    /**
     * Lookups return empty lists until the map is rebuilt; derivatives already written into bean
     * classes stay as they are.
     */
    @AdminOnly
    public void clearCache() {
        configMap = null;
    }

    public Map<String, Type> getConfigMap() {
        return configMap;
    }
}
