/*
 * DBObject bean for the MQL type "Company", created anew on each lookup because of its prototype
 * scope, that rejects any other type unless it is listed in derivatives.
 */
package com.valmeno.utilsspring.utils.common.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class Company extends DBObject {
    public static String MQL_TYPE = "Company";
    /**
     * Replaced by SubTypeCache through reflection with the names of Company's MQL subtypes; stays
     * empty until that cache has loaded.
     */
    public static List<String> derivatives = new ArrayList<>();

    protected Company() {
        super();
    }

    protected Company(String id) {
        super(id);
    }

    @Override
    protected String getDefaultPolicy() {
        return "Organization";
    }

    @Override
    protected String getDefaultType() {
        return "Company";
    }

    /**
     * Accepts subtypes only once SubTypeCache has filled derivatives.
     */
    @Override
    protected void throwIfTypeNotCorrect(String type) {
        if ("Company".equals(type)) {
            return;
        }
        for (String derivative : derivatives) {
            if (derivative.equals(type)) {
                return;
            }
        }

        throw new IllegalArgumentException(String.format("Type for company object must be %s, or one of its derivatives, but found %s",
                "Company", type));
    }

    /**
     * The "id" entry must be a String or absent; the whole map, id included, goes to setInfo.
     */
    public static Company fromMap(Map data) {
        String id = (String) data.get("id");
        Company company = new Company(id);
        company.setInfo(data);
        return company;
    }
}
