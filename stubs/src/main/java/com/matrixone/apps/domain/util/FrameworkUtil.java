/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package com.matrixone.apps.domain.util;

import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.Pattern;
import matrix.util.StringList;
import standin.EnoviaDatabase;
import standin.EnoviaDatabase.Bus;
import standin.EnoviaDatabase.DatabaseException;

public class FrameworkUtil {
    /** The symbolic name of an admin object: "type_NameWithoutBlanks". */
    public static String getAliasForAdmin(Context context, String adminType, String name, boolean useCache)
            throws FrameworkException {
        if (!EnoviaDatabase.get().adminNames(adminType).contains(name)) {
            throw new FrameworkException(String.format("%s '%s' does not exist", adminType, name));
        }
        // The alias is always derived from the admin type and the name, and useCache is ignored;
        // in ENOVIA, symbolic names are properties registered on the admin object and need not
        // follow this pattern.
        return adminType + "_" + name.replace(" ", "");
    }

    private static String adminName(String adminType, String alias) throws FrameworkException {
        return EnoviaDatabase.get().adminNames(adminType).stream()
                .filter(name -> alias.equals(adminType + "_" + name.replace(" ", ""))).findFirst()
                .orElseThrow(() -> new FrameworkException("no admin object for the alias " + alias));
    }

    /** Creates an object of the type with a new unique name; returns its id. */
    public static String autoName(Context context, String typeAlias, String revision, String policyAlias)
            throws FrameworkException {
        EnoviaDatabase db = EnoviaDatabase.get();
        String type = adminName("type", typeAlias);
        String policy = adminName("policy", policyAlias);
        synchronized (db) {
            String name;
            // Names come from a counter seeded with the object count, unlike ENOVIA, which takes
            // them from the object generator for the type and policy.
            int sequence = db.objects().size();
            do {
                name = String.format("%s-%07d", type.replace(" ", ""), ++sequence);
            } while (!db.find(type, "*", "name==" + name).isEmpty());
            return db.createObject(context.getUser(), type, name, revision == null ? "1" : revision, policy, null).id;
        }
    }

    /** Creates the next revision (1, 2, …) of the type and name; returns its id. */
    public static String autoRevision(Context context, String type, String name, String policy) throws FrameworkException {
        EnoviaDatabase db = EnoviaDatabase.get();
        synchronized (db) {
            int last = 0;
            for (Bus bus : db.objects()) {
                if (bus.type.equals(type) && bus.name.equals(name) && bus.revision.matches("\\d+")) {
                    last = Math.max(last, Integer.parseInt(bus.revision));
                }
            }
            return db.createObject(context.getUser(), type, name, String.valueOf(last + 1), policy, null).id;
        }
    }

    public static boolean isObjectId(Context context, String id) {
        return EnoviaDatabase.get().exists(id);
    }

    public static Map toMap(BusinessObjectWithSelect object) {
        return withLists(object.getValues());
    }

    /** A select with several values (joined with BEL in the database) comes as a StringList. */
    private static Map withLists(Map<String, String> values) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key,
                value != null && value.contains(EnoviaDatabase.BEL) ? new StringList(value.split(EnoviaDatabase.BEL, -1)) : value));
        return map;
    }

    public static MapList toMapList(BusinessObjectWithSelectList list) {
        MapList maps = new MapList();
        list.forEach(object -> maps.add(toMap(object)));
        return maps;
    }

    public static MapList toMapList(RelationshipWithSelectList list, Pattern includeType, Pattern includeRelationship,
            Map includeMap, String relKeyPrefix) {
        MapList maps = new MapList();
        for (RelationshipWithSelect relationship : list) {
            maps.add(withLists(relationship.getRow().toMap(relKeyPrefix)));
        }
        return maps;
    }
}
