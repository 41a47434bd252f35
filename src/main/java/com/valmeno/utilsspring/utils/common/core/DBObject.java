/*
 * Holds one database object as an id, a physicalid, a Basics record, a free-form info map and an
 * AttributeMap, and fills them from the flat or nested maps that queries return. setInfo splits an
 * input map into basic fields and attributes, lets the subclass supply a default type and policy
 * or reject a wrong type, and only then stores the results. getInfo reads back through the same
 * split, routing id, physicalid, basic keys, attribute[...] keys and other keys to different
 * stores. The static fromMap picks a subclass class by type and calls that class's own static
 * fromMap reflectively. Static helpers build select lists, and extractObjectInfoMap unpacks split
 * multi-value info entries into per-object maps.
 */
package com.valmeno.utilsspring.utils.common.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valmeno.utilsspring.utils.common.DataUtils;
import com.valmeno.utilsspring.utils.common.db.Attribute;
import com.valmeno.utilsspring.utils.common.db.AttributeMap;
import com.valmeno.utilsspring.utils.common.db.Basics;
import com.valmeno.utilsspring.utils.common.db.DatabaseObject;
import com.matrixone.apps.domain.DomainObject;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.StringList;

/**
 * This class represents the some abstraction, that can correspond to any actual object of
 * DB of 3DPlm
 */
public abstract class DBObject {

    public static final String ATTRIBUTE = "attribute";
    public static final String SELECT_BASICS = "basics";
    public static final String SELECT_ATTRIBUTE_VALUE = "attribute.value";
    /**
     * Database id; equals and hashCode compare only this field, and setInfo overwrites it when the
     * input map has an id entry.
     */
    protected String id;
    /**
     * Second identifier; getNotEmptyId falls back to it, and merge requires it to match as well as
     * id.
     */
    protected String physicalid;
    public static List<String> derivatives = new ArrayList<>();

    protected Basics basics;

    /**
     * Raw map of basic fields and other non-attribute entries. After setInfo it holds no id or
     * physicalid entry, because setIdFields removes them first. It stays null until setInfo or
     * putInfo creates it.
     */
    protected Map info;

    /**
     * Attributes keyed by name; attribute[...] lookups in getInfo read from here and never from
     * info.
     */
    protected AttributeMap attributes;

    public Basics getBasics() {
        return basics;
    }

    public void setBasics(Basics basics) {
        this.basics = basics;
    }



    /**
     * Platform handle, excluded from JSON; getObject wraps it in an Optional because it may never
     * be set.
     */
    @JsonIgnore
    protected DomainObject object;

    protected DBObject() {

    }

    protected DBObject(String id) {
        this.id = id;
    }

    /**
     * Type written into the basics when the input map has a missing or empty type.
     */
    protected abstract String getDefaultType();

    protected abstract String getDefaultPolicy();

    /**
     * Called by setInfo only when the input names a type. It must throw to reject that type, and
     * this happens before any field is changed.
     */
    protected abstract void throwIfTypeNotCorrect(String type);

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getPhysicalid() {
        return physicalid;
    }

    public void setPhysicalid(final String physicalid) {
        this.physicalid = physicalid;
    }

    /**
     * Delegates to basics, so it throws NullPointerException until setBasics or setInfo has run.
     */
    public String getBasicFieldName(String key) {
        return getBasics().getBasicFieldName(key);
    }

    public Map getInfo() {
        return info;
    }

    /**
     * Merges only when both id and physicalid are equal, two nulls counting as equal; otherwise
     * the call does nothing. basics and attributes of this object must be non-null, since their
     * merge methods are called directly.
     */
    public void merge(DBObject original) {
        //elements can be merged only if they describe the same entity
        if (Objects.equals(physicalid, original.physicalid) &&
                Objects.equals(id, original.id)) {
            basics.merge(original.basics);
            attributes.merge(original.attributes);
            mergeInfo(original.info);
        }
    }

    private void mergeInfo(Map<String, Object> given) {
        info = DataUtils.mergeMap(info, given);
    }

    /**
     * Returns attributes of this object represented as simple map of names to values
     */
    @JsonIgnore
    public Map getAttributesMap() {
        // Builds a new map on each call, keyed by each Attribute's own name rather than by the map
        // key. The result is empty when there are no attributes.
        Map attrMap = new HashMap();
        if (this.attributes != null && this.attributes.getAttributes() != null) {
            this.attributes.getAttributes().entrySet().forEach(entity -> {
                Attribute attr = entity.getValue();
                attrMap.put(attr.getName(), attr.getValue());
            });
        }
        return attrMap;
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    public Optional<DomainObject> getObject() {
        return Optional.ofNullable(object);
    }

    public void setObject(DomainObject object) {
        this.object = object;
    }

    /**
     * @return list of all attribute names
     */
    @JsonIgnore
    public Collection<String> getAttributeNames() {
        // Both null checks return an empty list instead of null; otherwise the map's own key set
        // is returned, not a copy.
        if (this.getAttributes() == null) {
            return new ArrayList<>();
        }
        if (this.getAttributes().getAttributes() == null) {
            return new ArrayList<>();
        }
        return this.getAttributes().getAttributes().keySet();
    }

    @JsonIgnore
    public String getNotEmptyId() {
        // Prefers id and returns physicalid only when id is null, which is itself null if neither
        // was set.
        if (id != null) {
            return id;
        } else {
            return physicalid;
        }
    }

    /**
     * The three maps are built and checked before any field is touched, so a type rejected by
     * throwIfTypeNotCorrect leaves the object unchanged. For {"type":"Person","attribute[First
     * Name]":"Ann"}, the basics map keeps type and gains a default policy, and the attributes map
     * gets First Name = Ann.
     */
    public void setInfo(Map inputMap) {
        Map<String, Object> basicMap = getBasicMap(inputMap);
        Map<String, Object> checkedBasicMap = checkBasicsMap(basicMap);
        Map<String, Attribute> attributesMap = getAttributesMap(inputMap);


        setInfoMapIfNull();
        setAttributesMapIfNull();
        setBasicsIfNull();
        // Basics is built from the map while it still holds id and physicalid; setIdFields removes
        // them only afterwards.
        Basics basics = Basics.fromMap(checkedBasicMap);
        setBasics(basics);
        // This must run before info.putAll. It removes id and physicalid from the map, so they go
        // into the fields and not into info.
        setIdFields(checkedBasicMap);
        info.putAll(checkedBasicMap);
        // putAll adds to the existing attributes, and names present in both are replaced by the
        // new entries.
        attributes.getAttributes().putAll(attributesMap);
    }


    private void setIdFields(Map<String, Object> inputMap) {
        // Removing the keys changes the map that setInfo passes in, which keeps them out of info;
        // a non-String value makes the cast throw ClassCastException.
        String id = (String) inputMap.remove("id");
        String physicalid = (String) inputMap.remove("physicalid");
        if (id != null) {
            setId(id);
        }
        if (physicalid != null) {
            setPhysicalid(physicalid);
        }
    }

    private Map<String, Object> checkBasicsMap(Map<String, Object> basicMap) {
        // Empty and missing values are treated alike. A supplied type is checked, but a supplied
        // policy is accepted as is; the same map is changed in place and returned.
        String policy = (String) basicMap.get("policy");
        String type = (String) basicMap.get("type");
        if (policy == null || policy.isEmpty()) {
            String policyChecked = getDefaultPolicy();
            basicMap.put("policy", policyChecked);
        }
        if (type == null || type.isEmpty()) {
            String typeChecked = getDefaultType();
            basicMap.put("type", typeChecked);
        } else {
            throwIfTypeNotCorrect(type);
        }
        return basicMap;
    }

    /**
     * id and physicalid come from the fields, and keys listed in DatabaseObject.SELECT_BASICS come
     * from basics, which throws if basics is null. Any other key goes to getInfoFromMap.
     */
    public Object getInfo(String key) {
        Object result;
        if ("id".equals(key)) {
            result = getId();
        } else if ("physicalid".equals(key)) {
            result = getPhysicalid();
        } else if (DatabaseObject.SELECT_BASICS.contains(key)) {
            result = getBasics().getBasicField(key);
        } else {
            result = this.getInfoFromMap(key);
        }
        return result;
    }

    private Object getInfoFromMap(String key) {
        Object result = null;
        if (this.info != null) {
            // The name between the first [ and the first ] is looked up in attributes, and a key
            // starting with attribute but lacking either bracket makes substring throw. Both
            // branches return null while info is still null.
            if (key.startsWith(ATTRIBUTE)) {
                //attribute[Department Name] -> get "Department Name" value
                int startInd = key.indexOf("[") + 1;
                int endInd = key.indexOf("]");
                String attrName = key.substring(startInd, endInd);
                result = getAttributeValue(attrName);
            } else {
                result = this.info.get(key);
            }
        }
        return result;
    }

    public String getAttributeValue(String attrName) {
        String attrValue = null;
        // Returns null when the store is missing or empty, or has no entry for the name.
        if (this.attributes != null && this.attributes.getAttributes() != null && this.attributes.getAttributes().size() != 0) {
            Attribute attribute = attributes.getAttributes().get(attrName);
            if (attribute != null) {
                attrValue = attribute.getValue();
            }
        }
        return attrValue;
    }

    public Object putInfo(String key, Object value) {
        Object result = null;
        // Keys starting with attribute are ignored and return null, so attributes change only
        // through setInfo or the AttributeMap itself.
        if (!key.startsWith(ATTRIBUTE)) {
            setInfoMapIfNull();
            result = info.put(key, value);
        }
        return result;
    }

    private void setInfoMapIfNull() {
        if (info == null) {
            info = new HashMap();
        }
    }

    private void setBasicsIfNull() {
        if (basics == null) {
            basics = new Basics();
        }
    }

    /**
     * Covers two cases: no AttributeMap at all, or one whose inner map is null. setInfo needs the
     * inner map so that it can call putAll.
     */
    private void setAttributesMapIfNull() {
        if (attributes == null) {
            attributes = new AttributeMap(new HashMap<>());
        } else if (attributes.getAttributes() == null) {
            attributes.setAttributes(new HashMap<>());
        }
    }

    /**
     * Does nothing and returns null while info is null.
     */
    public Object removeInfo(String key) {
        Object result = null;
        if (info != null) {
            result = info.remove(key);
        }
        return result;
    }

    /**
     * Order matters: the type is read null-safely first, and then missing ids throw
     * NullPointerException before any lookup. The class found for the type must declare its own
     * static fromMap(Map), which is then invoked. Any failure in lookup or invocation, including a
     * type rejected inside that method, is printed and produces a null result.
     */
    public static DBObject fromMap(Map data) {
        String type = getTypeFromMap(data);
        throwIfIdIsEmpty(data);
        try {
            Type dbObjectType = BeanSearcher.findDbObjectBeanByMqlType(type);
            Method dbObjectFromMap = ((Class<DBObject>) dbObjectType).getDeclaredMethod("fromMap", Map.class);
            return (DBObject) dbObjectFromMap.invoke((Class<DBObject>) dbObjectType, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getTypeFromMap(Map data) {
        String type = null;
        if (data != null) {
            // When a nested basics map is present, the type is read only from basics.type.name,
            // with no fallback to a flat type key; {"basics":{"type":{"name":"Person"}}} gives
            // Person.
            if (data.containsKey(SELECT_BASICS)) {
                Map<String, Object> basicsMap = (Map) data.get(SELECT_BASICS);
                if (basicsMap != null) {
                    Map<String, Object> typeMap = (Map) basicsMap.get("type");
                    if (typeMap != null) {
                        type = (String) typeMap.get("name");
                    }
                }
            } else {
                type = (String) data.get("type");
            }
        }
        return type;
    }

    /**
     * Throws only when both keys are absent or null; a null data map throws from the first get.
     */
    public static void throwIfIdIsEmpty(Map data) {
        String id = (String) data.get("id");
        String physId = (String) data.get("physicalid");
        if (id == null && physId == null) {
            throw new NullPointerException("Data is invalid");
        }
    }

    @JsonIgnore
    public Map<String, Object> getBasicMap(Map inputMap) {
        Map<String, Object> result = new HashMap();
        inputMap.entrySet().stream().forEach(entry -> {
            String key = (String) ((Map.Entry) entry).getKey();
            Object value = ((Map.Entry) entry).getValue();
            // Keeps keys that do not start with attribute, plus attribute-like keys listed in
            // DatabaseObject.SELECT_BASICS, and drops the nested basics key itself. Since
            // attributes also starts with attribute, the nested attribute map never lands here.
            if ((!key.startsWith(ATTRIBUTE) || DatabaseObject.SELECT_BASICS.contains(key)) && !SELECT_BASICS.equals(key)) {
                result.put(key, value);
            }
        });
        // Flattened basics entries are added last, so they win over a flat key of the same name.
        if (inputMap.containsKey(SELECT_BASICS)) {
            Map basics = (Map) inputMap.get(SELECT_BASICS);
            result.putAll(convertBasicsMap(basics));
        }
        return result;
    }

    /**
     * String values are kept and map values are reduced to their name entry, so
     * {"type":{"name":"Person"}} becomes type = Person. Values of any other kind are dropped, and
     * a map value that is not a HashMap makes the cast throw.
     */
    private Map<String, String> convertBasicsMap(Map basics) {
        Map<String, String> result = new HashMap<>();
        basics.entrySet().stream()
                .forEach(entry -> {
                    String key = (String) ((Map.Entry) entry).getKey();
                    Object value = ((Map.Entry) entry).getValue();
                    if (value instanceof String) {
                        result.put(key, (String) value);
                    } else if (value instanceof Map) {
                        String nameValue = (String) ((HashMap) value).get("name");
                        result.put(key, nameValue);
                    }
                });
        return result;
    }

    @JsonIgnore
    public Map<String, Attribute> getAttributesMap(Map inputMap) {
        Map<String, Attribute> attrMap = new HashMap<>();
        // Nested attribute values may be HashMaps holding a value entry or ready Attribute
        // objects; any other kind makes the cast throw.
        if (inputMap.containsKey("attributes")) {
            final Map<String, Object> inputAttrMap = (Map) inputMap.get("attributes");
            inputAttrMap.entrySet().forEach(entry -> {
                String attrName = entry.getKey();
                Object attrObj = entry.getValue();
                Attribute attr;
                if (attrObj instanceof HashMap) {
                    attr = new Attribute();
                    attr.setName(attrName);
                    attr.setValue((String) ((HashMap) attrObj).get("value"));
                } else {
                    attr = (Attribute) attrObj;
                }

                attrMap.put(attrName, attr);
            });
        }
        // Flat attribute[Name] keys are read second, so they replace an entry of the same name
        // from the nested attributes map. Each of their values must be a String.
        for (Map.Entry<String, Object> entry : ((Set<Map.Entry<String, Object>>) inputMap.entrySet())) {
            String key = entry.getKey();
            if (!key.startsWith(ATTRIBUTE) || "attributes".equals(key)) {
                continue;
            }
            int startInd = key.indexOf("[") + 1;
            int endInd = key.indexOf("]");
            String attrName = key.substring(startInd, endInd);
            String attrValue = (String) entry.getValue();
            Attribute attr = new Attribute();
            attr.setName(attrName);
            attr.setValue(attrValue);
            attrMap.put(attrName, attr);
        }
        return attrMap;
    }


    /**
     * Five basic selects; Person extends this list with two attribute selects.
     */
    public static StringList makeSelectsList() {
        StringList selects = new StringList();
        selects.add("id");
        selects.add("physicalid");
        selects.add("type");
        selects.add("name");
        selects.add("current");
        return selects;
    }

    public static StringList makeAttributesSelectsList() {
        return new StringList(SELECT_ATTRIBUTE_VALUE);
    }

    public static StringList makeSelectsListForRelated(String relatedObjPattern) {
        return makeSelectsListForRelated(relatedObjPattern, makeSelectsList());
    }

    /**
     * Prefixes each select with the pattern and a dot, keeping the input order; the pattern
     * to[Rel].from with the select name gives to[Rel].from.name.
     */
    public static StringList makeSelectsListForRelated(String relatedObjPattern, List<String> selects) {
        return selects.stream()
                .map(select -> String.format(relatedObjPattern+".%s", select))
                .collect(Collectors.toCollection(StringList::new));
    }

    /**
     * Uses only id, matching equals, so all objects with a null id hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        if (otherObject == null) {
            return false;
        }
        // Compares exact classes, so a Person and a Department with the same id are not equal.
        if (getClass() != otherObject.getClass()) {
            return false;
        }
        DBObject other = (DBObject) otherObject;
        return Objects.equals(id, other.id);
    }


    // Collects info entries whose keys start with keyPattern into a list of maps and removes them
    // from info: each value is split by the BEL (0x07) character, and the i-th part goes into the
    // i-th map under the key without the pattern prefix.
    public List<Map> extractObjectInfoMap(String keyPattern) {
        final int respObjectIndex = keyPattern.length() + 1; // skip the pattern and the following dot
        List<Map> result = new ArrayList<>();
        Map<String, String[]> objectInfo = new HashMap<>();

        // Keys are collected and removed only after the loop, because removing from info while
        // forEach walks it can throw ConcurrentModificationException. info must be non-null, and
        // every matching value must be a String.
        HashSet keysToDelete = new HashSet();
        info.forEach((key, value) -> {
            if (!key.toString().startsWith(keyPattern)) {
                return;
            }
            // With keyPattern to[X].from, the key to[X].from.name yields name.
            String objectKey = key.toString().substring(respObjectIndex);
            String objectValue = (String) info.get(key);
            String[] values = objectValue.split(DataUtils.BELL_SIGN);
            objectInfo.put(objectKey, values);
            keysToDelete.add(key);

            // make sure there is one map for each split value
            if (values.length > result.size()) {
                for (int i = result.size(); i < values.length; i++) {
                    result.add(new HashMap());
                }
            }
        });

        // distribute split values into the result maps
        info.keySet().removeAll(keysToDelete);
        objectInfo.forEach((key, values)->{
            // A key split into fewer parts than the longest one fills only the first maps. Parts
            // A,B for name and only X for title give {name=A, title=X} and {name=B}.
            for (int i = 0; i < values.length; i++) {
                Map object = result.get(i);
                object.put(key, values[i]);
            }
        });

        return result;
    }

}
