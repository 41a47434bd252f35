package com.valmeno.utilsspring.utils.common.dao;

import com.valmeno.utilsspring.annotations.MatrixTransactional;
import com.valmeno.utilsspring.utils.common.DataUtils;
import com.valmeno.utilsspring.utils.common.MQL;
import com.valmeno.utilsspring.utils.common.core.Company;
import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.core.InterfaceObject;
import com.valmeno.utilsspring.utils.common.core.Person;
import com.valmeno.utilsspring.utils.common.core.Selector;
import com.valmeno.utilsspring.utils.common.core.StandardSelectors;
import com.valmeno.utilsspring.utils.common.db.Attribute;
import com.valmeno.utilsspring.utils.common.db.Current;
import com.valmeno.utilsspring.utils.common.db.Ownership;
import com.valmeno.utilsspring.utils.services.ContextProducer;
import com.valmeno.utilsspring.utils.services.PageIteratorService;
import com.matrixone.apps.domain.DomainAccess;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.mxType;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.db.State;
import matrix.util.MatrixException;
import matrix.util.Pattern;
import matrix.util.StringList;

import org.springframework.beans.factory.annotation.Autowired;

import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

@MatrixTransactional
public class DBObjectDAO<E extends DBObject> implements BaseDAO<E, String>, Serializable {

    public final static String SELECT_ATTRIBUTES = "attributes";

    public final static String RELATIONSHIP_RMS_SUPPLIER_MANAGER = "RMSSupplierManager";

    public final static String SUPPLIER_MANAGER_FORMAT = String.format("to[%s].from",
            RELATIONSHIP_RMS_SUPPLIER_MANAGER);

    private static final String ATTRIBUTE_MXSYS_INTERFACE = "mxsysInterface";

    public static final String CLASSIFICATION_ATTRIBUTE_GROUPS = "Classification Attribute Groups";

    public static final String KEY_INTERFACES = "interfaces";

    public static final String KEY_INTERFACE_PACKAGE = "interface.package";

    public static final String KEY_MEMBER = "member";

    public static final String KEY_INTERFACE = "interface";

    @Autowired
    ContextProducer contextProducer;

    @Autowired
    PageIteratorService pageIteratorService;

    public Context getContext() {
        return contextProducer.getContext();
    }

    public DBObjectDAO() {
    }

    public DBObjectDAO(ContextProducer contextProducer) {
        this.contextProducer = contextProducer;
    }

    public DBObjectDAO(ContextProducer contextProducer, PageIteratorService pageIteratorService) {
        this.contextProducer = contextProducer;
        this.pageIteratorService = pageIteratorService;
    }

    @Override
    public E save(@NotNull final E entity) throws MatrixException {
        String id;

        String revision = entity.getBasicFieldName("revision");
        String name = entity.getBasicFieldName("name");
        String type = entity.getBasicFieldName("type");
        String policy = entity.getBasicFieldName("policy");

        if (name != null) {
            if (revision != null) {
                DomainObject domainObject = DomainObject.newInstance(getContext());
                domainObject.createObject(
                        getContext(),
                        type,
                        name,
                        revision,
                        policy,
                        null
                );
                id = domainObject.getId(getContext());
            }
            else {
                id = FrameworkUtil.autoRevision(
                        getContext(),
                        type,
                        name,
                        policy
                );
            }
        } else {
            id = createWithAutonaming(type, revision, policy);
        }

        entity.setId(id);

        update(entity);

        return entity;
    }

    private String createWithAutonaming(String type, String revision, @NotNull @NotEmpty @NotBlank String policy) throws FrameworkException {
        String typeItemAlias = getAliasForAdmin("type", type);
        String policyItemAlias = getAliasForAdmin("policy", policy);

        return FrameworkUtil.autoName(
                getContext(),
                typeItemAlias,
                revision,
                policyItemAlias
        );
    }

    private String getAliasForAdmin(String adminType, String name) throws FrameworkException {
        if (name.startsWith(adminType + "_")) {
            name = name.replace(adminType + "_", "");
        }

        return FrameworkUtil.getAliasForAdmin(
                getContext(),
                adminType,
                name,
                true
        );
    }

    @Override
    public E get(@NotNull String id) throws FrameworkException {
        StringList selectsList = DBObject.makeSelectsList();
        return get(id, selectsList);
    }

    public E get(@NotNull String id, Selector selector) throws FrameworkException {
        StringList selectsList = selector.toStringList();

        return get(id, selectsList);
    }

    public E get(@NotNull String id, @NotNull StringList selectsList) throws FrameworkException {
        DomainObject object = DomainObject.newInstance(getContext(), id);
        return getDbObject(object, selectsList);
    }

    @Override
    public void update(@NotNull E entity) throws MatrixException {
        DomainObject objectDO = entity.getObject().isPresent() ? entity.getObject().get() : getDomainObject(entity);

        if (entity.getInfo() != null) {
            Map attrMap = entity.getAttributesMap();

            if (attrMap != null) {
                objectDO.setAttributeValues(
                        getContext(),
                        attrMap
                );
            }

            String name = entity.getBasicFieldName("name");
            String description = entity.getBasicFieldName("description");
            String policy = entity.getBasicFieldName("policy");
            String owner = entity.getBasicFieldName("owner");
            String current = entity.getBasicFieldName("current");

            if (name != null) {
                objectDO.setName(
                        getContext(),
                        name
                );
            }

            if (description != null) {
                objectDO.setDescription(
                        getContext(),
                        description
                );
            }

            if (owner != null) {
                objectDO.setOwner(
                        getContext(),
                        owner
                );
            }

            if (policy != null) {
                objectDO.setPolicy(
                        getContext(),
                        policy
                );
            }

            if (current != null) {
                objectDO.setState(
                        getContext(),
                        current
                );
            }
        }
    }

    @Override
    public void delete(@NotNull String id) throws Exception {
        DomainObject object = DomainObject.newInstance(getContext(), id);
        object.deleteObject(getContext());
    }

    public DomainObject getDomainObject(DBObject entity) throws FrameworkException {
        return DomainObject.newInstance(getContext(), entity.getNotEmptyId());
    }

    public void disconnectRelation(DBObject dbObject, String relId) throws FrameworkException {
        DomainRelationship.disconnect(getContext(), relId);
    }

    public Person getPerson() throws FrameworkException {
        DomainObject user = PersonUtil.getPersonObject(getContext());

        return (Person) getDbObject(user, Person.makeSelectsList());
    }

    public boolean isAdmin() throws FrameworkException {
        String accessUsers = "role_AdministrationManager,role_VPLMAdmin";

        return PersonUtil.hasAnyAssignment(getContext(), accessUsers);
    }

    public E getDbObject(@NotNull DomainObject object, @NotNull StringList selectsList) throws FrameworkException {

        if (!selectsList.contains("type")) {
            selectsList.add("type");
        }
        if (!selectsList.contains("id")) {
            selectsList.add("id");
        }

        Map<String, Object> data = object.getInfo(getContext(), selectsList);
        E dbObject = (E) DBObject.fromMap(data);

        dbObject.setObject(object);

        return dbObject;
    }

    public void addOwnershipForObject(@NotNull DBObject object, @NotNull Person owner, @NotNull @NotEmpty Collection<String> permissions) throws FrameworkException {
        String objectId = object.getNotEmptyId();
        String personId = owner.getNotEmptyId();
        String permissionsText = String.join(",", permissions);

        try {
            DomainAccess.createObjectOwnership(
                    getContext(),
                    objectId,
                    personId,
                    permissionsText,
                    "Multiple Ownership For Object"
            );
        }
        catch (Exception e) {
            throw new FrameworkException(e);
        }
    }

    public void addOwnershipForObject(@NotNull DBObject object, Ownership ownership) throws Exception {
        ownership.check();

        String objectId = object.getNotEmptyId();
        List<String> ownAccess = ownership.getAccess();
        String access = ownAccess != null ? String.join(",", ownAccess) : "all";

        if (ownership.isMultipleOwn()) {
            String commentChecked = ownership.getCommentOrDefault("Multiple Ownership For Object");
            String organizationChecked = getOwnershipProperty(ownership.getOrganization(), false);
            String projectChecked = getOwnershipProperty(ownership.getProject(), true);

            DomainAccess.createObjectOwnership(
                    getContext(),
                    objectId,
                    organizationChecked,
                    projectChecked,
                    access,
                    commentChecked
            );
        } else {
            String commentChecked = ownership.getCommentOrDefault("inheritedAccess");

            if (ownership.isInheritedFromObj()) {
                DomainAccess.inheritObjectOwnership(
                        getContext(),
                        objectId,
                        ownership.getBusinessobject(),
                        access,
                        commentChecked
                );
            } else {
                DomainAccess.createRelObjectOwnership(
                        getContext(),
                        objectId,
                        ownership.getRelationship(),
                        commentChecked,
                        false
                );
            }
        }
    }

    public void deleteOwnershipForObject(@NotNull DBObject object, Ownership ownership) throws Exception {
        ownership.check();

        String objectId = object.getNotEmptyId();

        if (ownership.isMultipleOwn()) {
            String commentChecked = ownership.getCommentOrDefault("Multiple Ownership For Object");
            String organizationChecked = getOwnershipProperty(ownership.getOrganization(), false);
            String projectChecked = getOwnershipProperty(ownership.getProject(), true);

            DomainAccess.deleteObjectOwnership(
                    getContext(),
                    objectId,
                    organizationChecked,
                    projectChecked,
                    commentChecked
            );
        } else {
            String commentChecked = ownership.getCommentOrDefault("inheritedAccess");

            if (ownership.isInheritedFromObj()) {
                DomainAccess.deleteObjectOwnership(
                        getContext(),
                        objectId,
                        ownership.getBusinessobject(),
                        commentChecked
                );
            } else {
                DomainAccess.deleteRelObjectOwnership(
                        getContext(),
                        objectId,
                        ownership.getRelationship(),
                        commentChecked,
                        false
                );
            }
        }
    }

    private String getOwnershipProperty(String property, boolean addSuffix) throws FrameworkException {
        if (property != null && !property.isEmpty() && FrameworkUtil.isObjectId(getContext(), property)) {
            DBObject object = this.get(property, new StringList("name"));
            String name = (String) object.getInfo("name");

            return addSuffix ? name + "_PRJ" : name;
        }

        return property;
    }

    public void addAllInheritedOwnershipForObject(
            @NotNull DBObject objectToModify,
            @NotNull DBObject inheritFrom
    ) throws Exception {

        Collection<String> permissions = new ArrayList<>();
        permissions.add("all");
        String comment = "inheritedAccess";

        addInheritedOwnershipForObject(
                objectToModify,
                inheritFrom,
                permissions,
                comment
        );
    }

    public void addInheritedOwnershipForObject(
            @NotNull DBObject objectToModify,
            @NotNull DBObject inheritFrom,
            Collection<String> permissions,
            String comment
    ) throws Exception {
        String objToModId = objectToModify.getNotEmptyId();
        String inheritId = inheritFrom.getNotEmptyId();
        String permissionsText = permissions == null ? null : String.join(",", permissions);
        comment = comment == null ? "inheritedAccess" : comment;

        DomainAccess.inheritObjectOwnership(
                getContext(),
                objToModId,
                inheritId,
                permissionsText,
                comment
        );
    }

    public void deleteOwnershipForObject(
            @NotNull DBObject object,
            @NotNull Person person
    ) throws Exception {
        String comment = "Multiple Ownership For Object";
        deleteOwnershipForObject(
                object,
                person,
                comment
        );
    }

    public void deleteOwnershipForObject(
            @NotNull DBObject object,
            @NotNull Person person,
            @NotNull @NotEmpty String comment
    ) throws Exception {
        String objectId = object.getNotEmptyId();
        String personName = person.getBasicFieldName("name");
        String personRole = personName + "_PRJ";

        DomainAccess.deleteObjectOwnership(
                getContext(),
                objectId,
                null,
                personRole,
                comment
        );
    }

    public void deleteInheritedOwnershipForObject(
            @NotNull DBObject objectToModify,
            @NotNull DBObject inheritedObject
    ) throws Exception {
        String comment = "inheritedAccess";

        deleteInheritedOwnershipForObject(
                objectToModify,
                inheritedObject,
                comment
        );
    }

    public void deleteInheritedOwnershipForObject(
            @NotNull DBObject object,
            @NotNull DBObject inheritedObject,
            @NotNull @NotEmpty String comment
    ) throws Exception {
        String objectId = object.getNotEmptyId();
        String inheritId = inheritedObject.getNotEmptyId();

        DomainAccess.deleteObjectOwnership(
                getContext(),
                objectId,
                inheritId,
                comment,
                false
        );
    }

    public List findObjectsPaged(
            String typePattern,
            String vaultPattern,
            String whereExpr,
            Selector objSelects
    ) throws Exception {
        List<DBObject> result;

        if (pageIteratorService.isRequestCacheable()) {
            result = pageIteratorService.findObjectsNextPage(
                    typePattern,
                    vaultPattern,
                    whereExpr,
                    objSelects
            ).collect(Collectors.toList());
        } else {
            result = findObjects(
                    typePattern,
                    vaultPattern,
                    whereExpr,
                    objSelects
            );
        }

        return result;
    }

    public List<DBObject> findObjects(String typePattern, String vaultPattern, String whereExpr, Selector obSelects) throws FrameworkException {
        StringList selects = obSelects.toStringList();
        List<Map> queryResult = DomainObject.findObjects(
                getContext(),
                typePattern,
                vaultPattern,
                whereExpr,
                selects
        );

        return convertListMapToDbObject(queryResult);
    }

    public List<DBObject> findObjectsByOwner(String typePattern, Selector obSelects, Person person) throws FrameworkException {
        String personName = person.getBasicFieldName("name");
        String whereExpr = String.format("owner==%s", personName);
        String vaultPattern = "*";

        return findObjects(
                typePattern,
                vaultPattern,
                whereExpr,
                obSelects
        );
    }

    public List<DBObject> findObjectsByOrganization(String typePattern, Selector obSelects) throws FrameworkException {
        String companyName = PersonUtil.getActiveOrganization(getContext());
        String whereExpr = String.format("organization==\"%s\"", companyName);
        String vaultPattern = "*";

        return findObjects(
                typePattern,
                vaultPattern,
                whereExpr,
                obSelects
        );
    }

    public QueryIterator getQueryIterator(String typePattern, String vaultPattern, String whereExpr, Selector obSelects, short pageSize) throws MatrixException {
        StringList selects = obSelects.toStringList();
        Query query = new Query();
        query.open(getContext());
        query.setBusinessObjectType(typePattern);
        query.setVaultPattern(vaultPattern);
        query.setWhereExpression(whereExpr);

        return query.getIterator(getContext(), selects, pageSize);
    }

    public BusinessObjectWithSelectList getBusinessObjectList(QueryIterator queryIterator, short pageSize) throws MatrixException {
        BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (int i = 0; i < pageSize; i++) {
            if (queryIterator.hasNext()) {
                BusinessObjectWithSelect businessObjectWithSelect = (BusinessObjectWithSelect) queryIterator.next();
                list.add(businessObjectWithSelect);
            }
        }

        return list;
    }

    public List<DBObject> findObjectsNextPage(BusinessObjectWithSelectList list) throws MatrixException {
        List<Map> mapList = FrameworkUtil.toMapList(list);
        List<Map> resultMapList = new ArrayList<>();

        for (Map m : mapList) {
            Map<String, Object> map = (Map<String, Object>) m;
            Map convertedMap = map.entrySet().stream()
                    .map(entry -> {
                        String key = entry.getKey();
                        String value;
                        if (entry.getValue() instanceof StringList) {
                            value = (String) ((StringList) entry.getValue()).stream()
                                    .collect(Collectors.joining("\u0007"));
                        } else {
                            value = (String) entry.getValue();
                        }

                        return new AbstractMap.SimpleEntry<>(key, value);
                    }).collect(toMap(Map.Entry::getKey, Map.Entry::getValue));

            resultMapList.add(convertedMap);
        }

        return convertListMapToDbObject(resultMapList);
    }

    private List<DBObject> convertListMapToDbObject(List<Map> mapList) {
        List<DBObject> list = new ArrayList<>();
        for (Map map : mapList) {
            DBObject object = DBObject.fromMap(map);
            list.add(object);
        }

        return list;
    }

    public List<DBObject> getRelatedObjects(
            DBObject givenDbObj,
            String relationshipPattern,
            String typePattern,
            StringList objectSelects,
            StringList relSelects,
            boolean getTo,
            short recurseToLevel,
            String objWhere,
            String relWhere,
            int limit
    ) throws FrameworkException {
        DomainObject givenObj = givenDbObj.getObject().isPresent() ?
                givenDbObj.getObject().get() : getDomainObject(givenDbObj);

        return getRelatedObjectsWithKeys(
                givenObj,
                relationshipPattern,
                typePattern,
                objectSelects,
                relSelects,
                getTo,
                recurseToLevel,
                objWhere,
                relWhere,
                limit
        );
    }

    public List<DBObject> getRelatedObjectsWithKeys(
            DomainObject givenObj,
            String relationshipPattern,
            String typePattern,
            StringList objectSelects,
            StringList relSelects,
            boolean getTo,
            short recurseToLevel,
            String objWhere,
            String relWhere,
            int limit
    ) throws FrameworkException {
        boolean checkHidden = true;
        boolean preventDuplicates = true;
        short pageSize = (short) 0;
        Pattern includeType = null;
        Pattern includeRelationship = null;
        Map includeMap = null;
        String relKeyPrefix = getTo ? String.format("to[%s].", relationshipPattern)
                : String.format("from[%s].", relationshipPattern);

        List<Map> mapList = givenObj.getRelatedObjects(
                getContext(),
                relationshipPattern,
                typePattern,
                objectSelects,
                relSelects,
                getTo,
                !getTo,
                recurseToLevel,
                objWhere,
                relWhere,
                (short) limit,
                checkHidden,
                preventDuplicates,
                pageSize,
                includeType,
                includeRelationship,
                includeMap,
                relKeyPrefix
        );

        return convertListMapToDbObject(mapList);
    }

    public List<DBObject> getRelatedObjects(
            DomainObject givenObj,
            String relationshipPattern,
            String typePattern,
            StringList objectSelects,
            StringList relSelects,
            boolean getTo,
            short recurseToLevel
    ) throws FrameworkException {
        return getRelatedObjects(
                givenObj,
                relationshipPattern,
                typePattern,
                objectSelects,
                relSelects,
                getTo,
                recurseToLevel,
                "",
                ""
        );
    }

    public List<DBObject> getRelatedObjects(
            DomainObject givenObj,
            String relationshipPattern,
            String typePattern,
            StringList objectSelects,
            StringList relSelects,
            boolean getTo,
            short recurseToLevel,
            String objWhere,
            String relWhere
    ) throws FrameworkException {
        List<Map> mapList = givenObj.getRelatedObjects(
                getContext(),
                relationshipPattern,
                typePattern,
                objectSelects,
                relSelects,
                getTo,
                !getTo,
                recurseToLevel,
                objWhere,
                relWhere,
                0
        );

        return convertListMapToDbObject(mapList);
    }

    public List<DBObject> getRelatedObjectsPaged(
            DomainObject givenObj,
            String relationshipPattern,
            String typePattern,
            StringList objectSelects,
            StringList relSelects,
            boolean getTo,
            short recurseToLevel,
            String objWhere,
            String relWhere,
            int limit
    ) throws Exception {
        List<DBObject> result;

        if (pageIteratorService.isRequestCacheable()) {
            result = pageIteratorService.getRelatedObjNextPage(
                    givenObj,
                    relationshipPattern,
                    typePattern,
                    objectSelects,
                    relSelects,
                    getTo,
                    recurseToLevel,
                    objWhere,
                    relWhere,
                    limit
            ).collect(Collectors.toList());
        } else {
            result = getRelatedObjects(
                    givenObj,
                    relationshipPattern,
                    typePattern,
                    objectSelects,
                    relSelects,
                    getTo,
                    recurseToLevel,
                    objWhere,
                    relWhere
            );
        }

        return result;
    }

    public ExpansionIterator getExpansionIterator(DomainObject givenObj, String relationshipPattern, String typePattern, StringList objectSelects, StringList relSelects, boolean getTo, short recurseToLevel, String objWhere, String relWhere, int limit, short pageSize) throws MatrixException {
        boolean checkHidden = true;
        boolean preventDuplicates = true;

        return givenObj.getExpansionIterator(
                getContext(),
                relationshipPattern,
                typePattern,
                objectSelects,
                relSelects,
                getTo,
                !getTo,
                recurseToLevel,
                objWhere,
                relWhere,
                (short) limit,
                checkHidden,
                preventDuplicates,
                pageSize
        );
    }

    public RelationshipWithSelectList getRelationshipList(ExpansionIterator expansionIterator, short pageSize) throws MatrixException {
        RelationshipWithSelectList list = new RelationshipWithSelectList();
        for (int i = 0; i < pageSize; i++) {
            if (expansionIterator.hasNext()) {
                RelationshipWithSelect relationshipWithSelect = (RelationshipWithSelect) expansionIterator.next();
                list.add(relationshipWithSelect);
            }
        }

        return list;
    }

    public List<DBObject> getRelatedObjectsNextPage(RelationshipWithSelectList relationshipWithSelectList) throws MatrixException {
        Pattern includeType = null;
        Pattern includeRelationship = null;
        Map includeMap = null;
        String keyPrefix = null;

        List<Map> mapList = FrameworkUtil.toMapList(
                relationshipWithSelectList,
                includeType,
                includeRelationship,
                includeMap,
                keyPrefix
        );
        List<Map> resultMapList = new ArrayList<>();

        for (Map m : mapList) {
            Map<String, Object> map = (Map<String, Object>) m;
            Map convertedMap = map.entrySet().stream()
                    .map(entry -> {
                        String key = entry.getKey();
                        String value;
                        if (entry.getValue() instanceof StringList) {
                            value = (String) ((StringList) entry.getValue()).stream()
                                    .collect(Collectors.joining("\u0007"));
                        } else {
                            value = (String) entry.getValue();
                        }

                        return new AbstractMap.SimpleEntry<>(key, value);
                    }).collect(toMap(Map.Entry::getKey, Map.Entry::getValue));

            resultMapList.add(convertedMap);
        }

        return convertListMapToDbObject(resultMapList);
    }

    public Set<Person> getPersonsWithAccess(DBObject object) throws Exception {
        String[] ids = getPersonIdsWithAccess(object);

        List<DBObject> personsInfo = getInfo(ids, StandardSelectors.PERSON);
        return personsInfo.stream()
                .map(dbObject -> (Person) dbObject)
                .collect(toSet());
    }

    public Set<Company> getCompaniesWithAccess(DBObject object) throws Exception {
        String[] ids = getPersonIdsWithAccess(object);

        List<DBObject> personsInfo = getInfo(ids, StandardSelectors.SUPPLIER_MANAGER_RELATED_COMPANY);
        return personsInfo.stream()
                .flatMap(person -> person.extractObjectInfoMap(SUPPLIER_MANAGER_FORMAT).stream())
                .filter(companyInfo -> !companyInfo.isEmpty())
                .map(Company::fromMap)
                .collect(toSet());
    }

    private String[] getPersonIdsWithAccess(DBObject object) throws Exception {
        List<Map> mapList = DomainAccess.getAccessSummaryList(getContext(), object.getNotEmptyId());
        List<String> personIds = new ArrayList<>();

        for (Map map : mapList) {
            String username = (String) map.get("username");

            if (username != null) {
                String id = PersonUtil.getPersonObjectID(getContext(), username);
                personIds.add(id);
            }
        }

        return personIds.toArray(new String[0]);
    }

    public List<DBObject> getInfo(String[] objectIds) throws FrameworkException {
        Selector selector = new Selector.Builder().build();
        return getInfo(objectIds, selector);
    }

    public List<DBObject> getInfo(String[] objectIds, Selector selector) throws FrameworkException {
        List<Map> results = DomainObject.getInfo(getContext(), objectIds, selector.toStringList());
        return results.stream()
                .map(DBObject::fromMap)
                .collect(toList());
    }

    public Map<String, Attribute> getClassifiedAttributes(Collection<DBObject> objects) throws FrameworkException {
        String interfacesWhere = objects.stream()
                .map(dbObject -> dbObject.getInfo("to[Classified Item].from." + DataUtils.getSelectAttribute(ATTRIBUTE_MXSYS_INTERFACE)))
                .filter(Objects::nonNull)
                .flatMap(names -> {
                    Stream<String> interfaceStream = null;
                    if (names instanceof String) {
                        interfaceStream = Stream.of(((String) names).split(","))
                                .flatMap(object -> Stream.of(object.split(DataUtils.BELL_SIGN)));
                    } else {
                        interfaceStream = ((List) names).stream();
                    }
                    return interfaceStream.map(String::trim)
                            .filter(name -> !name.isEmpty())
                            .map(currName -> "name=='" + currName + "'");
                })
                .distinct()
                .collect(joining("||"));

        return getClassifiedAttributes(interfacesWhere);
    }

    public List<String> getClassifiedAttributesByClassId(String classId) throws FrameworkException {
        DomainObject classObject = DomainObject.newInstance(getContext(), classId);
        String interfaceName = classObject.getInfo(getContext(), DataUtils.getSelectAttribute(ATTRIBUTE_MXSYS_INTERFACE));
        if (interfaceName != null) {
            String interfacesWhere = Stream.of(interfaceName.split(","))
                    .flatMap(object -> Stream.of(object.split(DataUtils.BELL_SIGN)))
                    .map(String::trim)
                    .filter(name -> !name.isEmpty())
                    .map(currName -> "name=='" + currName + "'")
                    .collect(joining("||"));
            Map<String, Attribute> attrMap = getClassifiedAttributes(interfacesWhere);
            return new ArrayList<>(attrMap.keySet());
        } else {
            return new ArrayList<>();
        }
    }

    private Map<String, Attribute> getClassifiedAttributes(String interfacesWhere) throws FrameworkException {
        if (interfacesWhere.isEmpty()) {
            return new HashMap<>();
        }

        String mqlQuery = "list interface $1 where $2 select $3";
        String sAllParentInterfaces = MqlUtil.mqlCommand(getContext(), mqlQuery, new String[] { "*", interfacesWhere, "allparents.derived" });
        List<Map> interfacesParsed = MQL.parseMqlResult(sAllParentInterfaces);
        List<Map<String, Object>> interfaces = interfacesParsed.stream()
                .map(MQL::reformatParsedMqlResult)
                .collect(toList());

        if (interfaces.size() == 0) {
            return new HashMap<>();
        }

        String attrGroupsWhere = interfaces.stream()
                .flatMap(map -> ((Map<String, Object>) map.get("allparents")).entrySet().stream())
                .filter(entry -> {
                    Map interfaceMap = (Map) entry.getValue();
                    return ((List<String>) interfaceMap.get("derived")).contains(CLASSIFICATION_ATTRIBUTE_GROUPS);
                })
                .map(entry -> entry.getKey())
                .distinct()
                .map(name -> "name=='" + name + "'")
                .collect(joining("||"));

        if (attrGroupsWhere.isEmpty()) {
            return new HashMap<>();
        }
        mqlQuery = mqlQuery.concat(" $4");
        String sInterfacesAttrNames = MqlUtil.mqlCommand(getContext(), mqlQuery, new String[] { "*", attrGroupsWhere, "attribute.name", "name" });
        List<Map> interfacesParsedInfo = MQL.parseMqlResult(sInterfacesAttrNames);
        List<Map<String, Object>> interfacesWithInfo = interfacesParsedInfo.stream()
                .map(MQL::reformatParsedMqlResult)
                .collect(toList());

        return interfacesWithInfo.stream()
                .filter(map -> Objects.nonNull(map.get("attribute")))
                .flatMap(map -> ((Map<String, Object>) map.get("attribute")).keySet().stream().map(name -> {
                    Map<String, Object> attrInfo = new HashMap<>();
                    attrInfo.put("name", name);

                    String attrGroupName = (String) map.get("name");
                    if (attrGroupName != null) {
                        Map<String, Object> info = new HashMap<>();
                        info.put("attributeGroup", attrGroupName);
                        attrInfo.put("info", info);
                    }
                    return attrInfo;
                }))
                .collect(toMap(attrInfo -> (String) attrInfo.get("name"), Attribute::fromMap, (first, second) -> first));
    }

    public List<DBObject> getClassesWithAttrGroups(Collection<DBObject> objects) throws FrameworkException {
        List<DBObject> classes = new ArrayList<>();
        // params
        boolean getTo = true;
        String relPattern = "Classified Item";
        String typePattern = "General Class";
        Selector selector = new Selector.Builder().attribute(ATTRIBUTE_MXSYS_INTERFACE).build();
        StringList objSelects = selector.toStringList();

        for (DBObject obj : objects) {
            DomainObject domainObj = getDomainObject(obj);
            List<DBObject> objClasses = getRelatedObjects(
                    domainObj,
                    relPattern,
                    typePattern,
                    objSelects,
                    new StringList(),
                    getTo,
                    (short) 1
            );
            classes.addAll(objClasses);
        }

        Set<String> ids = new HashSet<>(classes.size());
        List<DBObject> classesFiltered = classes.stream()
                .filter(classObj -> ids.add(classObj.getId()))
                .collect(toList());

        classesFiltered.forEach(classObj -> {
            String interfAttr = classObj.getAttributeValue(ATTRIBUTE_MXSYS_INTERFACE);
            List<String> interfList = Stream.of(interfAttr.split(","))
                    .flatMap(object -> Stream.of(object.split(DataUtils.BELL_SIGN)))
                    .map(String::trim)
                    .filter(name -> !name.isEmpty())
                    .collect(toList());
            classObj.putInfo(KEY_INTERFACES, interfList);
        });

        String interfacesWhere = classesFiltered.stream()
                .flatMap(classObj -> ((List<String>) classObj.getInfo(KEY_INTERFACES)).stream())
                .distinct()
                .map(interfName -> String.format("name=='%s'", interfName))
                .collect(joining(" || "));

        Map<String, List<String>> interfToGroups = getInterfacesDerivedAttrGroups(interfacesWhere);

        Set<String> groups = interfToGroups.values().stream()
                .flatMap(Collection::stream)
                .collect(toSet());

        Map<String, List<Attribute>> groupsToAttrs = groups.size() > 0 ? getAttributesByGroups(groups) : new HashMap<>();

        classesFiltered.forEach(classObj -> {
            List<String> classInterf = (List<String>) classObj.getInfo(KEY_INTERFACES);
            Collection<InterfaceObject> classAttrGroups = new ArrayList<>();

            classInterf.forEach(interf -> {
                List<String> groupsList = interfToGroups.get(interf);

                groupsList.forEach(group -> {
                    List<Attribute> groupAttrs = groupsToAttrs.get(group);
                    classAttrGroups.add(
                            InterfaceObject.fromNameAndAttrs(
                                    group,
                                    groupAttrs
                            )
                    );
                });
            });

            classObj.putInfo("attrGroups", classAttrGroups);
        });

        return classesFiltered;
    }

    private Map<String, List<String>> getInterfacesDerivedAttrGroups(String interfacesWhere) throws FrameworkException {
        if (interfacesWhere.isEmpty()) {
            return new HashMap<>();
        }

        String mqlQuery = "list interface $1 where $2 select $3 $4";
        String sAllParentInterfaces = MqlUtil.mqlCommand(getContext(), mqlQuery, new String[] { "*", interfacesWhere, "allparents.derived", "name" });
        List<Map> interfacesParsed = MQL.parseMqlResult(sAllParentInterfaces);
        List<Map<String, Object>> interfaces = interfacesParsed.stream()
                .map(MQL::reformatParsedMqlResult)
                .collect(toList());

        if (interfaces.size() == 0) {
            return new HashMap<>();
        }

        Map<String, List<String>> resultMap = new HashMap<>();
        for (Map<String, Object> interf : interfaces) {
            Map<String, Object> allparents = (Map<String, Object>) interf.getOrDefault("allparents", new HashMap<>());
            List<String> attrGroups = allparents.entrySet().stream()
                    .filter(entry -> {
                        Map interfaceMap = (Map) entry.getValue();
                        return ((List<String>) interfaceMap.get("derived")).contains(CLASSIFICATION_ATTRIBUTE_GROUPS);
                    })
                    .map(entry -> entry.getKey())
                    .distinct()
                    .collect(toList());
            resultMap.put((String) interf.get("name"), attrGroups);
        }

        return resultMap;
    }

    private Map<String, List<Attribute>> getAttributesByGroups(Set<String> groups) throws FrameworkException {
        String attrGroupsWhere = groups.stream()
                .map(group -> "name=='" + group + "'")
                .collect(joining(" || "));

        String mqlQuery = "list interface $1 where $2 select $3 $4";
        String sInterfacesAttrNames = MqlUtil.mqlCommand(getContext(), mqlQuery, new String[] { "*", attrGroupsWhere, "attribute.name", "name" });
        List<Map> interfacesParsedInfo = MQL.parseMqlResult(sInterfacesAttrNames);
        List<Map<String, Object>> interfacesWithInfo = interfacesParsedInfo.stream()
                .map(MQL::reformatParsedMqlResult)
                .collect(toList());

        Map<String, List<Attribute>> resultMap = new HashMap<>();
        interfacesWithInfo.stream()
                .forEach(map -> {
                    Map<String, Object> attributes = (Map<String, Object>) map.get("attribute");
                    if (attributes == null) {
                        resultMap.put(
                                (String) map.get("name"),
                                new ArrayList<>()
                        );
                    } else {
                        List<Attribute> groupAttr = new ArrayList<>();
                        attributes.keySet()
                                .forEach(attrName -> {
                                    Attribute attribute = new Attribute();
                                    attribute.setName(attrName);

                                    groupAttr.add(attribute);
                                });
                        resultMap.put(
                                (String) map.get("name"),
                                groupAttr
                        );
                    }
                });

        return resultMap;
    }

    public Map<String, InterfaceObject> getPackageAttribute(String[] ids) throws FrameworkException {
        Selector selector = new Selector.Builder()
                .basic(KEY_INTERFACE_PACKAGE)
                .build();

        List<DBObject> objects = getInfo(ids, selector);
        List<String> packages = objects.stream()
                .filter(dbObject -> dbObject.getInfo(KEY_INTERFACE_PACKAGE) != null)
                .flatMap(dbObject -> {
                    String objPackage = (String) dbObject.getInfo(KEY_INTERFACE_PACKAGE);
                    List<String> packagesList = Stream.of(objPackage.split(","))
                            .flatMap(object -> Stream.of(object.split(DataUtils.BELL_SIGN)))
                            .collect(toList());

                    return packagesList.stream();
                })
                .distinct()
                .collect(toList());

        Map<String, List<String>> packageToAllInterf = new HashMap<>();

        if (packages.size() > 0) {
            String wherePackages = packages.stream()
                    .map(pack -> "name=='" + pack + "'")
                    .collect(joining(" || "));

            packageToAllInterf = getPackagesInterface(wherePackages);
        }

        Set<String> interfaces = packageToAllInterf.values().stream()
                .flatMap(Collection::stream)
                .collect(toSet());

        Map<String, List<Attribute>> interfToAttrs = interfaces.size() > 0 ? getAttributesByGroups(interfaces) : new HashMap<>();

        return interfToAttrs.entrySet().stream()
                .collect(toMap(
                        Map.Entry::getKey,
                        entry -> InterfaceObject.fromNameAndAttrs(entry.getKey(), entry.getValue())
                ));
    }

    private Map<String, List<String>> getPackagesInterface(String packageWhere) throws FrameworkException {
        String mqlQuery = "list package $1 where $2 select $3 $4";
        String sAllMemberPackages = MqlUtil.mqlCommand(getContext(), mqlQuery, new String[] { "*", packageWhere, KEY_MEMBER, "name" });
        List<Map> packagesParsed = MQL.parseMqlResult(sAllMemberPackages);

        Map<String, List<String>> resultMap = new HashMap<>();

        packagesParsed.stream()
                .filter(map -> map.containsKey(KEY_MEMBER))
                .forEach(map -> {
                    String parsedMember = (String) map.get(KEY_MEMBER);
                    List<String> members = Arrays.asList(parsedMember.split(";"));
                    List<String> interfaces = members.stream()
                            .filter(member -> member.startsWith(KEY_INTERFACE))
                            .map(member -> member.split(KEY_INTERFACE + "\\s+")[1])
                            .collect(toList());

                    resultMap.put(
                            (String) map.get("name"),
                            interfaces
                    );
                });

        return resultMap;
    }

    public List<String> getAttributeNamesByType(String type) throws FrameworkException {
        List<Map> attributes = mxType.getAttributes(
                getContext(),
                type
        );

        return attributes.stream()
                .map(map -> (String) map.get("name"))
                .collect(toList());
    }

    public Collection<Current> getStates(E entity) throws MatrixException {
        DomainObject objectDO = entity.getObject().isPresent() ? entity.getObject().get() : getDomainObject(entity);

        return (Collection<Current>) objectDO.getStates(getContext())
                .stream()
                .map(state -> new Current(((State) state).getName(), null))
                .collect(toList());
    }

    public Collection<Current> getStates(String policyName) throws MatrixException {
        List<String> params = new ArrayList<>();

        params.add(policyName);
        params.add("state");

        String result = MqlUtil.mqlCommand(getContext(), "print policy $1 select $2 dump", params);

        return Stream.of(result.split(","))
                .map(stateName -> new Current(stateName, null))
                .collect(toList());
    }
}
