/*
 * Department kind of DBObject: it gives setInfo the Department type and Organization policy as
 * defaults and accepts only Department or a type listed in derivatives.
 */
package com.valmeno.utilsspring.utils.common.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class Department extends DBObject {
    public static String MQL_TYPE = "Department";

    public static List<String> derivatives = new ArrayList<>();

    protected Department() {
    }


    protected Department(final String id) {
        super(id);
    }

    @Override
    protected String getDefaultType() {
        return "Department";
    }

    @Override
    protected String getDefaultPolicy() {
        return "Organization";
    }

    @Override
    protected void throwIfTypeNotCorrect(final String type) {
        if ("Department".equals(type)) {
            return;
        }
        // derivatives is static and starts empty, so it is shared by every Department, and until
        // entries are added only Department passes.
        for (String derivative : derivatives) {
            if (derivative.equals(type)) {
                return;
            }
        }
        throw new IllegalArgumentException(String.format("Type for department object must be %s, or one of its derivatives, but found %s", "Department", type));

    }

    /**
     * Passes the id to the constructor and then lets setInfo check the type, which may throw
     * IllegalArgumentException. It has the static fromMap(Map) signature that DBObject.fromMap
     * invokes reflectively.
     */
    public static Department fromMap(Map data) {
        String id = (String) data.get("id");
        Department department = new Department(id);
        department.setInfo(data);
        return department;
    }
}
