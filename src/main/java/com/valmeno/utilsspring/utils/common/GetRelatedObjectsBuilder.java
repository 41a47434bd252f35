package com.valmeno.utilsspring.utils.common;

import com.matrixone.apps.domain.DomainObject;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.List;
import matrix.util.StringList;

/**
 * Collects arguments for DomainObject.getRelatedObjects around one object id. Setters return this
 * for chaining, and no query runs until build.
 */
public class GetRelatedObjectsBuilder {
    private String id;
    private Context context;

    private String relationshipPattern = "*";
    private String typePattern = "*";
    private StringList obSelects = new StringList("id");
    private StringList relSelects = new StringList("id[connection]");
    /**
     * Both directions start false, so the caller must enable at least one through setFrom or
     * setTo, or build throws.
     */
    private boolean getFrom = false;
    private boolean getTo = false;
    private short recurseToLevel = 0;
    private String objectWhere = null;
    private String relWhere = null;
    private int limit = 0;

    public GetRelatedObjectsBuilder(Context context, String objectId) {
        this.id = objectId;
        this.context = context;
    }

    /**
     * Set relationship pattern. * by default.
     * @param relationshipPattern
     * @return this builder object.
     */
    public GetRelatedObjectsBuilder setRelPattern(String relationshipPattern) {
        this.relationshipPattern = relationshipPattern;
        return this;
    }

    /**
     * Set type pattern. * by default.
     * @param typePattern
     * @return this builder object.
     */
    public GetRelatedObjectsBuilder setTypePattern(String typePattern) {
        this.typePattern = typePattern;
        return this;
    }

    /**
     * Add selectables pattern. id by default.
     * @param selects selectables are specified via comma as in the select command.
     * @return this builder object.
     */
    public GetRelatedObjectsBuilder addObjectSelects(String selects) {
        // Splits on commas only and drops empty pieces, so "name,,type," adds name and type.
        // Spaces around a piece are not trimmed.
        StringList sl = Stream.of(selects.split(","))
                .filter(str -> !str.isEmpty())
                .collect(Collectors.toCollection(StringList::new));
        return addObjectSelects(sl);
    }

    /**
     * Add selectables pattern. id by default.
     * @param selects list of selectables.
     * @return this builder object.
     */
    public GetRelatedObjectsBuilder addObjectSelects(StringList selects) {
        // Appended to the defaults, so "id" is always selected for objects.
        obSelects.addAll((List) selects);
        return this;
    }

    /**
     * Add relationship selectables pattern. id[connection] by default.
     * @param selects selectables are specified via comma as in the select command.
     * @return this builder object.
     */
    public GetRelatedObjectsBuilder addRelSelects(String selects) {
        StringList sl = Stream.of(selects.split(","))
                .filter(str -> !str.isEmpty())
                .collect(Collectors.toCollection(StringList::new));
        return addRelSelects(sl);
    }

    /**
     * Add relationship selectables pattern. id[connection] by default.
     * @param selects list of selectables.
     * @return this builder object.
     */
    public GetRelatedObjectsBuilder addRelSelects(StringList selects) {
        // Appended to the defaults, so "id[connection]" is always selected for connections.
        relSelects.addAll((List) selects);
        return this;
    }

    /**
     * Set where clause without "where". null by default.
     * @param where
     * @return this builder object.
     */
    public GetRelatedObjectsBuilder setObjectWhere(String where) {
        objectWhere = where;
        return this;
    }

    /**
     * Set where clause without "where" for connection. null by default.
     * @param where
     * @return this builder object.
     */
    public GetRelatedObjectsBuilder setRelWhere(String where) {
        relWhere = where;
        return this;
    }

    /**
     * Set limit. 0 by default.
     * @param limit
     * @return this builder object.
     */
    public GetRelatedObjectsBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Set recurse level. 0 by default.
     * @param recurseToLevel
     * @return this builder object.
     */
    public GetRelatedObjectsBuilder setRecurseToLevel(short recurseToLevel) {
        this.recurseToLevel = recurseToLevel;
        return this;
    }

    /**
     * Set recurse level. 0 by default.
     * @param recurseToLevel
     * @return this builder object.
     */
    public GetRelatedObjectsBuilder setRecurseToLevel(int recurseToLevel) {
        // Narrowing cast to short: values above 32767 wrap, so 32768 becomes -32768.
        return setRecurseToLevel((short) recurseToLevel);
    }

    /**
     * Set get from. false by default.
     * @param getRelatedFrom
     * @return this builder object.
     */
    public GetRelatedObjectsBuilder setFrom(boolean getRelatedFrom) {
        getFrom = getRelatedFrom;
        return this;
    }

    /**
     * Set get to. false by default.
     * @param getRelatedTo
     * @return this builder object.
     */
    public GetRelatedObjectsBuilder setTo(boolean getRelatedTo) {
        getTo = getRelatedTo;
        return this;
    }

    /**
     * getFrom or getTo must be true.
     * @return List<Map>
     */
    public java.util.List<Map> build() throws Exception {
        // This check runs before DomainObject.newInstance, so a build with no direction fails
        // before any object is created.
        if (!getTo && !getFrom)
            throw new Exception("GetRelatedObjectsBuilder.build error! getTo and getFrom can`t be false at the same time!");
        // getTo is passed before getFrom, matching the parameter order of getRelatedObjects.
        // Swapping them would reverse the direction of the traversal.
        return DomainObject
                .newInstance(context, id)
                .getRelatedObjects(context, relationshipPattern, typePattern, obSelects,
                        relSelects, getTo, getFrom, recurseToLevel, objectWhere, relWhere, limit);
    }
}
