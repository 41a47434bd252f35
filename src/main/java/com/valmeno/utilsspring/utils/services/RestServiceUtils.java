/*
 * Static helpers that turn comma-separated select strings and a raw where clause into the
 * arguments of DomainObject queries. findObjects searches by type and vault, the get*Objects
 * methods fix the direction flags and delegate to getRelatedObjects, and getInfo reads selected
 * values of one object. Every select string passes through splitSelects, which supplies the
 * default id select when the string is empty.
 */
package com.valmeno.utilsspring.utils.services;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.StringList;

public class RestServiceUtils {

    public static List<Map> findObjects (Context context, String typePattern, String where, String vault, String selects) throws FrameworkException {
        StringList obSelects = splitSelects(selects);
        String whereExpression = makeWhereExpression(where);
        return DomainObject.findObjects(context, typePattern, vault, whereExpression, obSelects);
    }

    /**
     * Passes getTo=false and getFrom=true; getToObjects and getFromToRelatedObjects differ from
     * this method only in these two flags.
     */
    public static List<Map> getFromObjects(Context context, String relPattern, String typePattern, String obSelects, String relSelects,
                                                  short recurseToLevel, String objectWhere, String relWhere, int limit, DomainObject object) throws FrameworkException {
        boolean getTo = false;
        boolean getFrom = true;
        return getRelatedObjects(context, relPattern, typePattern, obSelects, relSelects, recurseToLevel, objectWhere, relWhere, getTo, getFrom, limit, object);
    }

    public static List<Map> getToObjects(Context context, String relPattern, String typePattern, String obSelects, String relSelects,
                                                short recurseToLevel, String objectWhere, String relWhere, int limit, DomainObject object) throws FrameworkException {
        boolean getTo = true;
        boolean getFrom = false;
        return getRelatedObjects(context, relPattern, typePattern, obSelects, relSelects, recurseToLevel, objectWhere, relWhere, getTo, getFrom, limit, object);
    }

    public static List<Map> getFromToRelatedObjects(Context context, String relPattern, String typePattern, String obSelects, String relSelects,
                                                           short recurseToLevel, String objectWhere, String relWhere, int limit, DomainObject object) throws FrameworkException {
        boolean getTo = true;
        boolean getFrom = true;
        return getRelatedObjects(context, relPattern, typePattern, obSelects, relSelects, recurseToLevel, objectWhere, relWhere, getTo, getFrom, limit, object);
    }

    /**
     * Both select strings go through splitSelects, so an empty one still requests id;
     * recurseToLevel, both where clauses and limit reach DomainObject.getRelatedObjects unchanged.
     */
    public static List<Map> getRelatedObjects(Context context, String relPattern, String typePattern, String obSelects, String relSelects,
                                                     short recurseToLevel, String objectWhere, String relWhere, boolean getTo, boolean getFrom, int limit, DomainObject object) throws FrameworkException {
        StringList obSelect = splitSelects(obSelects);
        StringList relSelect = splitSelects(relSelects);
        return object.getRelatedObjects(context, relPattern, typePattern, obSelect, relSelect, getTo, getFrom, recurseToLevel, objectWhere, relWhere, limit);
    }

    public static Map<String, Object> getInfo(Context context, DomainObject object, String selects) throws FrameworkException {
        StringList obSelect = splitSelects(selects);
        return object.getInfo(context, obSelect);
    }

    /**
     * An empty string yields the single select id; otherwise empty pieces are dropped, so
     * "name,,type," gives [name, type], while "," gives an empty list because split discards
     * trailing empty strings. A null argument throws NullPointerException.
     */
    public static StringList splitSelects(String selects) {
        StringList sl;
        if (selects.isEmpty())
            sl = new StringList("id");
        else
            sl = Stream.of(selects.split(","))
                    .filter(str -> !str.isEmpty())
                    .collect(Collectors.toCollection(StringList::new));

        return sl;
    }

    /**
     * With at most one entry the join adds no separator, so a non-empty clause comes back
     * unchanged and an empty one gives the empty string; null throws NullPointerException.
     */
    public static String makeWhereExpression(String where) {
        List<String> lWhere = new LinkedList<>();
        if (!where.isEmpty()) {
            lWhere.add(where);
        }
        return String.join("&&", lWhere);

    }


}
