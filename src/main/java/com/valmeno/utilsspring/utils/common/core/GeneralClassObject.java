/*
 * General Class kind of DBObject: it gives setInfo the General Class type and Classification
 * policy as defaults and rejects any other type not listed in derivatives.
 */
package com.valmeno.utilsspring.utils.common.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class GeneralClassObject extends DBObject {
    public static String MQL_TYPE = "General Class";

    public static List<String> derivatives = new ArrayList<>();

    protected GeneralClassObject() {
    }


    protected GeneralClassObject(final String id) {
        super(id);
    }

    @Override
    protected String getDefaultType() {
        return "General Class";
    }

    @Override
    protected String getDefaultPolicy() {
        return "Classification";
    }

    @Override
    protected void throwIfTypeNotCorrect(final String type) {
        if ("General Class".equals(type)) {
            return;
        }
        // derivatives is static and shared by every instance; while it is empty, only the exact
        // string General Class is accepted.
        for (String derivative : derivatives) {
            if (derivative.equals(type)) {
                return;
            }
        }
        throw new IllegalArgumentException(String.format("Type for General Class object must be %s, or one of its derivatives, but found %s", "General Class", type));

    }

    /**
     * setInfo may throw IllegalArgumentException for a wrong type. This static fromMap(Map)
     * matches the signature DBObject.fromMap invokes reflectively.
     */
    public static GeneralClassObject fromMap(Map data) {
        String id = (String) data.get("id");
        GeneralClassObject generalClass = new GeneralClassObject(id);
        generalClass.setInfo(data);
        return generalClass;
    }
}
