/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import java.util.List;
import java.util.Map;

import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.db.State;
import matrix.util.Pattern;
import matrix.util.StringList;
import standin.EnoviaDatabase;
import standin.EnoviaDatabase.Bus;
import standin.EnoviaDatabase.DatabaseException;
import standin.EnoviaDatabase.Row;

public class DomainObject {
    private String id;

    protected DomainObject(String id) {
        this.id = id;
    }

    public static DomainObject newInstance(Context context) {
        return new DomainObject(null);
    }

    public static DomainObject newInstance(Context context, String id) throws FrameworkException {
        return new DomainObject(EnoviaDatabase.get().object(id).id);
    }

    public static MapList findObjects(Context context, String type, String vault, String where, StringList selects)
            throws FrameworkException {
        EnoviaDatabase db = EnoviaDatabase.get();
        MapList maps = new MapList();
        for (Bus bus : db.find(type, vault, where)) {
            maps.add(db.select(bus, selects));
        }
        return maps;
    }

    /** One map for each id, in order. */
    public static MapList getInfo(Context context, String[] ids, StringList selects) throws FrameworkException {
        EnoviaDatabase db = EnoviaDatabase.get();
        MapList maps = new MapList();
        for (String id : ids) {
            maps.add(db.select(db.object(id), selects));
        }
        return maps;
    }

    private Bus bus() throws DatabaseException {
        return EnoviaDatabase.get().object(id);
    }

    public void createObject(Context context, String type, String name, String revision, String policy, String vault)
            throws FrameworkException {
        id = EnoviaDatabase.get().createObject(context.getUser(), type, name, revision, policy, vault).id;
    }

    public String getId(Context context) {
        return id;
    }

    public String getInfo(Context context, String select) throws FrameworkException {
        return EnoviaDatabase.get().select(bus(), new StringList(select)).getOrDefault(select, "");
    }

    public Map getInfo(Context context, StringList selects) throws FrameworkException {
        return EnoviaDatabase.get().select(bus(), selects);
    }

    public StringList getInfoList(Context context, String select) throws FrameworkException {
        StringList values = new StringList();
        List<String> found = EnoviaDatabase.get().values(bus(), select);
        if (found != null) {
            values.addAll(found);
        }
        return values;
    }

    public MapList getRelatedObjects(Context context, String relPattern, String typePattern, StringList objectSelects,
            StringList relSelects, boolean getTo, boolean getFrom, short recurseToLevel, String objWhere,
            String relWhere, int limit) throws FrameworkException {
        return getRelatedObjects(context, relPattern, typePattern, objectSelects, relSelects, getTo, getFrom,
                recurseToLevel, objWhere, relWhere, (short) limit, true, true, (short) 0, null, null, null, null);
    }

    public MapList getRelatedObjects(Context context, String relPattern, String typePattern, StringList objectSelects,
            StringList relSelects, boolean getTo, boolean getFrom, short recurseToLevel, String objWhere,
            String relWhere, short limit, boolean checkHidden, boolean preventDuplicates, short pageSize,
            Pattern includeType, Pattern includeRelationship, Map includeMap, String relKeyPrefix)
            throws FrameworkException {
        MapList maps = new MapList();
        for (Row row : EnoviaDatabase.get().expand(bus(), relPattern, typePattern, objectSelects, relSelects, getTo,
                getFrom, recurseToLevel, objWhere, relWhere, limit)) {
            maps.add(row.toMap(relKeyPrefix));
        }
        return maps;
    }

    public ExpansionIterator getExpansionIterator(Context context, String relPattern, String typePattern,
            StringList objectSelects, StringList relSelects, boolean getTo, boolean getFrom, short recurseToLevel,
            String objWhere, String relWhere, short limit, boolean checkHidden, boolean preventDuplicates,
            short pageSize) throws FrameworkException {
        RelationshipWithSelectList rows = new RelationshipWithSelectList();
        // The whole expansion is read into a list at once, whereas ENOVIA's iterator fetches rows
        // in pages of pageSize; checkHidden and preventDuplicates are ignored here too.
        for (Row row : EnoviaDatabase.get().expand(bus(), relPattern, typePattern, objectSelects, relSelects, getTo,
                getFrom, recurseToLevel, objWhere, relWhere, limit)) {
            rows.add(new RelationshipWithSelect(row));
        }
        return new ExpansionIterator(rows);
    }

    /** Sets the values of the attributes (names to values) of the object. */
    public void setAttributeValues(Context context, Map attributes) throws FrameworkException {
        EnoviaDatabase db = EnoviaDatabase.get();
        Bus bus = bus();
        for (Object entry : attributes.entrySet()) {
            Map.Entry attribute = (Map.Entry) entry;
            db.setAttribute(bus, (String) attribute.getKey(), (String) attribute.getValue());
        }
    }

    public void setName(Context context, String name) throws FrameworkException {
        EnoviaDatabase db = EnoviaDatabase.get();
        synchronized (db) {
            Bus bus = bus();
            if (!bus.name.equals(name) && db.objects().stream().anyMatch(o -> o.type.equals(bus.type)
                    && o.name.equals(name) && o.revision.equals(bus.revision))) {
                throw new FrameworkException(String.format("Business object '%s' '%s' '%s' already exists", bus.type,
                        name, bus.revision));
            }
            bus.name = name;
            db.touch(bus);
        }
    }

    public void setDescription(Context context, String description) throws FrameworkException {
        Bus bus = bus();
        bus.description = description;
        EnoviaDatabase.get().touch(bus);
    }

    public void setOwner(Context context, String owner) throws FrameworkException {
        Bus bus = bus();
        bus.owner = owner;
        EnoviaDatabase.get().touch(bus);
    }

    /** A new policy keeps the state when it has it, else starts at its first state. */
    public void setPolicy(Context context, String policy) throws FrameworkException {
        Bus bus = bus();
        List<String> states = EnoviaDatabase.get().states(policy);
        bus.policy = policy;
        if (!states.contains(bus.current)) {
            bus.current = states.isEmpty() ? "" : states.get(0);
        }
        EnoviaDatabase.get().touch(bus);
    }

    public void setState(Context context, String state) throws FrameworkException {
        Bus bus = bus();
        if (!EnoviaDatabase.get().states(bus.policy).contains(state)) {
            throw new FrameworkException(String.format("state '%s' is not in policy '%s'", state, bus.policy));
        }
        bus.current = state;
        EnoviaDatabase.get().touch(bus);
    }

    public void deleteObject(Context context) throws FrameworkException {
        EnoviaDatabase.get().deleteObject(id);
    }

    public matrix.util.List<State> getStates(Context context) throws FrameworkException {
        matrix.util.List<State> states = new matrix.util.List<>();
        EnoviaDatabase.get().states(bus().policy).forEach(state -> states.add(new State(state)));
        return states;
    }

    public BusinessInterfaceList getBusinessInterfaces(Context context) throws FrameworkException {
        BusinessInterfaceList interfaces = new BusinessInterfaceList();
        bus().interfaces.forEach(name -> interfaces.add(new BusinessInterface(name)));
        return interfaces;
    }
}
