/*
 * Person kind of DBObject: it gives setInfo Person as both default type and default policy,
 * accepts Person or a listed derivative, and adds name attributes to the base select list.
 */
package com.valmeno.utilsspring.utils.common.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class Person extends DBObject {
    public static String MQL_TYPE = "Person";
    /**
     * Evaluates to to[RMSSupplierManager].from.
     */
    public static final String SUPPLIER_MANAGER_FORMAT = String.format("to[%s].from", "RMSSupplierManager");

    public static List<String> derivatives = new ArrayList<>();

    protected Person() {
    }


    protected Person(final String id) {
        super(id);
    }

    @Override
    protected String getDefaultPolicy() {
        return "Person";
    }

    @Override
    protected String getDefaultType() {
        return "Person";
    }

    @Override
    protected void throwIfTypeNotCorrect(final String type) {
        if ("Person".equals(type)) {
            return;
        }
        for (String derivative : derivatives) {
            if (derivative.equals(type)) {
                return;
            }
        }
        // Reached only when the type is neither Person nor in the shared static derivatives list.
        throw new IllegalArgumentException(String.format("Type for person object must be %s, or one of its derivatives, but found %s", "Person", type));
    }

    /**
     * Hides DBObject.makeSelectsList and returns the five base selects plus the first and last
     * name attribute selects, seven in all. setInfo turns attribute[...] keys of this form into
     * attributes.
     */
    public static StringList makeSelectsList() {
        StringList personSelects = DBObject.makeSelectsList();
        personSelects.add("attribute[First Name]");
        personSelects.add("attribute[Last Name]");
        return personSelects;
    }

    /**
     * The static fromMap(Map) that DBObject.fromMap invokes reflectively; setInfo may throw
     * IllegalArgumentException for a wrong type.
     */
    public static Person fromMap(Map data) {
        String id = (String) data.get("id");
        Person person = new Person(id);
        person.setInfo(data);
        return person;
    }
}
