/*
 * General Library kind of DBObject: it gives setInfo the MQL_TYPE type and POLICY_LIBRARY policy
 * as defaults and rejects types other than MQL_TYPE or a listed derivative.
 */
package com.valmeno.utilsspring.utils.common.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class LibraryObject extends DBObject {
    public static List<String> derivatives = new ArrayList<>();
    /**
     * Public and non-final: getDefaultType, throwIfTypeNotCorrect and getMQL_TYPE read it at call
     * time, so reassigning it changes all three.
     */
    public static String MQL_TYPE = "General Library";
    public static String POLICY_LIBRARY = "Libraries";

    protected LibraryObject(String id) {
        super(id);
    }

    /**
     * setInfo may throw IllegalArgumentException for a wrong type; this is the static fromMap(Map)
     * that DBObject.fromMap invokes reflectively.
     */
    public static LibraryObject fromMap(Map data) {
        String id = (String) data.get("id");
        LibraryObject libraryObject = new LibraryObject(id);
        libraryObject.setInfo(data);
        return libraryObject;
    }

    @Override
    protected String getDefaultType() {
        return MQL_TYPE;
    }

    @Override
    protected String getDefaultPolicy() {
        return POLICY_LIBRARY;
    }

    @Override
    protected void throwIfTypeNotCorrect(String type) {
        // While derivatives is empty, only the current MQL_TYPE value passes.
        if (MQL_TYPE.equals(type)) {
            return;
        }
        for (String derivative : derivatives) {
            if (derivative.equals(type)) {
                return;
            }
        }
        throw new IllegalArgumentException(String.format("Type for Library object must be %s, or one of its derivatives, but found %s", MQL_TYPE, type));
    }

    protected LibraryObject() {
    }

    public static String getMQL_TYPE() {
        return MQL_TYPE;
    }

    public static String getPOLICY_LIBRARY() {
        return POLICY_LIBRARY;
    }
}
